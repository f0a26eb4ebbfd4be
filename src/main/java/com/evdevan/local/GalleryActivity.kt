/*
 * Shows the stored photos as a three-column grid grouped by calendar day, newest day first, beside
 * a half-screen side panel that lists only the photos carrying a note, both narrowed by the same
 * optional tag filter. `reload` pulls the full list from `PhotoStore`, rebuilds the tag chips, and
 * pushes the filtered list into `TimelineAdapter` and `NoteAdapter`. Most actions that change data
 * end by calling `reload` or `submit` again. Multi-select keeps a set of `File`s that is handed to
 * the grid adapter by reference and drives export, share and delete. Import, backup, restore,
 * export and delete run store calls on plain background threads and return through `runOnUiThread`
 * to show a toast and refresh.
 */
package com.evdevan.local

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdevan.local.databinding.ActivityGalleryBinding
import com.evdevan.local.databinding.ItemHeaderBinding
import com.evdevan.local.databinding.ItemNoteBinding
import com.evdevan.local.databinding.ItemPhotoBinding

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs

/** 时间线（按天分组）+ 照片的分享/导出/删除 + 标签筛选 + 备注侧滑面板 + 导入/备份/恢复。 */
class GalleryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGalleryBinding
    private lateinit var store: PhotoStore
    private lateinit var adapter: TimelineAdapter
    private lateinit var noteAdapter: NoteAdapter
    /**
     * Null means no tag filter. `currentPhotos`, the note timeline and the viewer intent all read
     * it, so one assignment changes every view.
     */
    private var activeTag: String? = null
    /**
     * Unfiltered list from the last `reload`. Filtering is redone in `currentPhotos` on each use,
     * so switching tags needs no new store query.
     */
    private var photos: List<PhotoStore.Photo> = emptyList()

    // 侧滑备注面板
    private var panelOpen = false
    /**
     * Measured width of the note panel. It stays 0 until the posted callback in `onCreate` runs
     * after the first layout. The drag clamp, the close target and the snap threshold all derive
     * from it.
     */
    private var panelWidth = 0
    /**
     * Platform minimum distance a finger must move before the note-list listener treats it as a
     * panel drag.
     */
    private val touchSlop: Int by lazy { ViewConfiguration.get(this).scaledTouchSlop }

    // 多选
    private var selectionMode = false
    /**
     * Selection is keyed by `File`, not by `Photo` object. The same mutable set is passed to
     * `TimelineAdapter.submit`, which keeps the reference, so clearing or filling it here changes
     * what the grid draws on the next bind.
     */
    private val selected = mutableSetOf<File>()
    /**
     * Export targets parked while the storage permission request is out.
     * `onRequestPermissionsResult` exports and clears them when the request is granted.
     */
    private var pendingExport: List<PhotoStore.Photo>? = null  // 等存储权限（Android ≤9）后再导出

    /**
     * The two grid view types are compared only inside `TimelineAdapter` and the span lookup, and
     * the two note types only inside `NoteAdapter`. `thumbExecutor` lives in the companion, so
     * every instance of this activity shares the same three decode threads.
     */
    companion object {
        /**
         * Request code that `onRequestPermissionsResult` matches to resume a parked export.
         */
        private const val REQ_WRITE = 20
        private const val TYPE_HEADER = 0
        private const val TYPE_ENTRY = 1
        private const val TYPE_NOTE_HEADER = 2
        private const val TYPE_NOTE_ENTRY = 3

        /** 缩略图后台解码线程池（3 线程）。 */
        private val thumbExecutor = Executors.newFixedThreadPool(3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The store must exist before the adapters bind, because thumbnail binding calls it.
        store = PhotoStore(this)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Toolbar up arrow works in priority order: an open panel closes first, then selection
        // mode is left, and only then does the activity finish.
        binding.toolbar.setNavigationOnClickListener {
            when {
                panelOpen -> closePanel()
                selectionMode -> exitSelection()
                else -> finish()
            }
        }

        // 侧滑面板：宽度 = 半屏，默认藏到屏幕右侧外
        binding.notePanel.layoutParams.width = resources.displayMetrics.widthPixels / 2
        // The width was just changed in the layout params, so a new layout pass is requested for
        // it to take effect.
        binding.notePanel.requestLayout()
        // Posting defers the read until after layout, so `width` is the measured value. Setting
        // translationX equal to the width pushes the panel fully off the right edge, e.g. 1080 px
        // screen → width 540 → translationX 540.
        binding.notePanel.post {
            panelWidth = binding.notePanel.width
            binding.notePanel.translationX = panelWidth.toFloat()
        }
        binding.edgeHandle.setOnClickListener { openPanel() }

        // 备注时间线（侧滑面板内）
        noteAdapter = NoteAdapter { openViewer(it) }
        binding.noteList.layoutManager = LinearLayoutManager(this)
        binding.noteList.adapter = noteAdapter

        // 打开态：在侧滑面板上向右拖动关闭（水平 > 垂直 才拦截，纵向仍能滚列表）
        var downX = 0f; var downY = 0f; var dragging = false
        // Lets the user drag the open panel back to the right. Once a drag starts, MOVE and UP
        // return true, which consumes them so the list does not scroll during the drag.
        binding.noteList.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                // Returning false on DOWN lets the list still receive the gesture, so vertical
                // scrolling keeps working. X is read on the screen, as the panel moves under the
                // finger.
                MotionEvent.ACTION_DOWN -> { downX = ev.rawX; downY = ev.y; dragging = false; false }
                // dx is positive only for rightward motion. dy uses the list-local y because the
                // panel never moves vertically. A drag starts only while open and only when
                // rightward travel beats both the slop and the vertical travel, e.g. slop 24, dx
                // 30, dy 10 → drag; dx 30, dy 40 → the list scrolls.
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downX; val dy = abs(ev.y - downY)
                    if (!dragging && panelOpen && dx > touchSlop && dx > dy) dragging = true
                    if (dragging) {
                        // Stops any running open or close animation, so the finger and the
                        // animator do not both set translationX.
                        binding.notePanel.animate().cancel()
                        // The clamp keeps the panel between fully open (0) and fully hidden
                        // (panelWidth). Moving back left of the starting point pins it at 0.
                        binding.notePanel.translationX = dx.coerceIn(0f, panelWidth.toFloat())
                        true
                    } else false
                }
                // CANCEL is treated like UP so an interrupted drag still snaps. The snap threshold
                // is a quarter of the width: width 540 → 135, so a release at 200 closes and a
                // release at 100 reopens.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        dragging = false
                        if (binding.notePanel.translationX > panelWidth / 4f) closePanel() else openPanel()
                        true
                    } else false
                }
                else -> false
            }
        }

        // Back closes the panel if it is open. Otherwise the callback disables itself before
        // re-dispatching, so the re-dispatched event skips this callback and reaches the default
        // back handling.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (panelOpen) closePanel()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })

        // In selection mode a tap toggles the photo; otherwise it opens the viewer. The long-press
        // handler returns true so the long press is consumed. Header taps receive that day's whole
        // photo group.
        adapter = TimelineAdapter(
            onClick = { p -> if (selectionMode) toggleSelect(p) else openViewer(p) },
            onLongClick = { p -> if (!selectionMode) enterSelection(p) else toggleSelect(p); true },
            onHeaderClick = { group -> showGroupActions(group) }
        )
        // The grid has three spans. Headers take all 3 spans, so each day starts on a fresh row,
        // and each photo takes one cell.
        val lm = GridLayoutManager(this, 3)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                if (adapter.getItemViewType(position) == TYPE_HEADER) 3 else 1
        }
        binding.photoGrid.layoutManager = lm
        binding.photoGrid.adapter = adapter

        // 网格中在图片间横划手势打开侧滑面板（按 X 位移，与纵向滚动区分）
        val swipeDetector = androidx.core.view.GestureDetectorCompat(this,
            object : GestureDetector.SimpleOnGestureListener() {
                // Opens the panel on a quick leftward fling, ignored while the panel is open or
                // selecting. dx is start x minus end x, so it is positive for leftward motion. The
                // swipe must exceed 72 dp, be 1.5× more horizontal than vertical, and have an
                // x-velocity below −300 px/s, e.g. density 3 → 216 px minimum; 250 px left with
                // 100 px vertical passes since 250 > 150.
                override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                    if (panelOpen || selectionMode || e1 == null) return false
                    val dx = e1.x - e2.x; val dy = abs(e2.y - e1.y)
                    if (dx > 72 * resources.displayMetrics.density && dx > dy * 1.5f && vx < -300) {
                        openPanel(); return true
                    }
                    return false
                }
            })
        // Intercept returns the detector's verdict, so the grid gives up the gesture only when a
        // qualifying fling is recognised; all other touches scroll and click normally. The
        // detector reports flings when the finger lifts, so nothing remains for `onTouchEvent` to
        // handle.
        binding.photoGrid.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, ev: MotionEvent) = swipeDetector.onTouchEvent(ev)
            override fun onTouchEvent(rv: RecyclerView, ev: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallow: Boolean) {}
        })

        // All selection-bar actions go through `selectedTargets`, which keeps only selected files
        // that are visible under the current tag filter.
        binding.btnSelExport.setOnClickListener { exportTargets(selectedTargets()) }
        binding.btnSelShare.setOnClickListener { shareTargets(selectedTargets()) }
        binding.btnSelDelete.setOnClickListener { deleteSelected() }
        // Select-all adds every file in the filtered list to the shared set, then resubmits so the
        // check overlays redraw and the title shows the new count.
        binding.btnSelAll.setOnClickListener { selected.addAll(currentPhotos().map { it.file }); adapter.submit(currentPhotos(), selected); updateSelectionTitle() }
        binding.btnSelCancel.setOnClickListener { exitSelection() }
    }

    // ============ 导入相册图片 ============
    private val importLauncher =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(50)) { uris ->
            if (uris.isEmpty()) return@registerForActivityResult
            Toast.makeText(this, "正在导入 ${uris.size} 张…", Toast.LENGTH_SHORT).show()
            // Copies each picked image on a worker thread. Each uri has its own runCatching, so
            // one failing image is skipped without stopping the rest. `n` rises only after
            // `importFromStream` returns without throwing; a uri whose stream opens as null is
            // skipped and not counted.
            Thread {
                var n = 0
                uris.forEach { uri ->
                    runCatching {
                        contentResolver.openInputStream(uri)?.use { ins ->
                            val name = runCatching {
                                // The display-name lookup is best effort. Any failure, a missing
                                // column or an empty cursor yields null, which is passed on as the
                                // name.
                                contentResolver.query(uri, null, null, null, null)?.use { c ->
                                    val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                    if (c.moveToFirst() && i >= 0) c.getString(i) else null
                                }
                            }.getOrNull()
                            store.importFromStream(ins, name); n++
                        }
                    }
                }
                // The toast and `reload` touch views, so they go back to the main thread.
                runOnUiThread { Toast.makeText(this, "已导入 $n 张到工作相机", Toast.LENGTH_SHORT).show(); reload() }
            }.start()
        }

    // ============ 本地备份 / 恢复（zip） ============
    private val backupLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
            if (uri == null) return@registerForActivityResult
            Toast.makeText(this, "正在备份…", Toast.LENGTH_SHORT).show()
            Thread {
                // A null output stream is turned into an exception so it lands in the same failure
                // toast. On success `r` carries the value returned by `backupToStream`, which is
                // shown as the photo count.
                val r = runCatching {
                    val out = contentResolver.openOutputStream(uri)
                        ?: throw IllegalStateException("无法写入所选位置")
                    out.use { store.backupToStream(it) }
                }
                runOnUiThread {
                    r.onSuccess { n -> Toast.makeText(this, "已备份 $n 张照片（含备注、标签、位置）", Toast.LENGTH_LONG).show() }
                    r.onFailure { e -> Toast.makeText(this, "备份失败：${e.message}", Toast.LENGTH_LONG).show() }
                }
            }.start()
        }

    /**
     * Restore treats a null result from `restoreFromStream` like an unreadable file. A success is
     * destructured into restored and skipped counts, and only success triggers `reload`.
     */
    private val restoreLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult
            Toast.makeText(this, "正在恢复…", Toast.LENGTH_SHORT).show()
            Thread {
                val r = runCatching {
                    val ins = contentResolver.openInputStream(uri)
                        ?: throw IllegalStateException("无法读取所选文件")
                    ins.use { store.restoreFromStream(it) } ?: throw IllegalStateException("无法读取所选文件")
                }
                runOnUiThread {
                    r.onSuccess { (restored, skipped) ->
                        Toast.makeText(this, "已恢复 $restored 张，跳过 $skipped 张重复（本机已有）", Toast.LENGTH_LONG).show()
                        reload()
                    }
                    r.onFailure { e -> Toast.makeText(this, "恢复失败：${e.message}", Toast.LENGTH_LONG).show() }
                }
            }.start()
        }

    // ============ 侧滑面板 open / close ============
    private fun openPanel() {
        // The flag flips before the 200 ms animation starts, so the touch and back handlers see
        // the new state at once.
        panelOpen = true
        binding.notePanel.animate().translationX(0f).setDuration(200).start()
    }

    private fun closePanel() {
        // The closed position is the measured width, the same off-screen offset set after the
        // first layout.
        panelOpen = false
        binding.notePanel.animate().translationX(panelWidth.toFloat()).setDuration(200).start()
    }

    /**
     * Reloading on every resume means data changed while the activity was in the background
     * appears when it returns.
     */
    override fun onResume() { super.onResume(); reload() }

    /** 当前标签筛选下的照片列表 */
    private fun currentPhotos(): List<PhotoStore.Photo> =
        activeTag?.let { t -> photos.filter { t in it.tags } } ?: photos

    private fun reload() {
        // `photos` must be refreshed first, because the chips, the grid and the note panel all
        // derive from it. The empty view checks the unfiltered list, so a filter that matches
        // nothing shows an empty grid without the empty message.
        photos = store.allPhotos()
        rebuildTagChips()
        adapter.submit(currentPhotos(), selected)
        refreshNoteTimeline()
        binding.emptyView.visibility = if (photos.isEmpty()) View.VISIBLE else View.GONE
    }

    /** 侧滑面板内的备注时间线：按天分栏，今天/昨天友好，遵循当前标签筛选。 */
    private fun refreshNoteTimeline() {
        // Photos with a blank note are excluded. Sorting newest-first before `NoteAdapter` groups
        // them keeps entries inside each day newest-first, because groupBy preserves input order.
        val pool = currentPhotos().filter { it.note.isNotBlank() }.sortedByDescending { it.timeMillis }
        noteAdapter.submit(pool)
        binding.emptyNotes.visibility = if (pool.isEmpty()) View.VISIBLE else View.GONE
    }

    /** 标签筛选芯片：全部 + 各标签（带数量），长按标签芯片可改名/删除 */
    private fun rebuildTagChips() {
        // The chip row is rebuilt from scratch each time. The "all" chip is checked when no tag is
        // active. `allTags` yields tag/count pairs, and only tag chips get the long-press
        // rename/delete menu.
        binding.tagChips.removeAllViews()
        addChip("全部", activeTag == null) { setTagFilter(null) }
        val counts = store.allTags()
        counts.forEach { (tag, n) ->
            val chip = addChip("$tag($n)", activeTag == tag) { setTagFilter(tag) }
            chip.setOnLongClickListener { showChipTagOps(tag); true }
        }
    }

    /** 筛选芯片长按：改名 / 删除标签 */
    private fun showChipTagOps(tag: String) {
        // Item index 0 opens rename and index 1 opens delete confirmation.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(tag)
            .setItems(arrayOf("重命名（批量生效）", "删除标签（从所有照片移除）")) { _, w ->
                when (w) {
                    0 -> renameTagDialog(tag)
                    1 -> confirmDeleteTagDialog(tag)
                }
            }.show()
    }

    private fun renameTagDialog(old: String) {
        val input = android.widget.EditText(this).apply { setText(old); hint = "新标签名" }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("重命名标签").setView(input)
            .setPositiveButton("确定") { _, _ ->
                val new = input.text.toString().trim().trim('/')
                // The new name is trimmed of whitespace and of slashes at both ends, then silently
                // dropped if it is empty, unchanged, or still contains a slash, e.g. " /work/ " →
                // "work" is accepted, "a/b" is rejected.
                if (new.isNotEmpty() && new != old && "/" !in new) {
                    val n = store.renameTag(old, new)
                    Toast.makeText(this, "已更新 $n 张照片的标签", Toast.LENGTH_SHORT).show()
                    reload()
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun confirmDeleteTagDialog(tag: String) {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setMessage("删除标签「$tag」？将从所有照片中移除，照片本身保留。")
            .setPositiveButton(R.string.delete) { _, _ ->
                val n = store.deleteTag(tag)
                Toast.makeText(this, "已从 $n 张照片移除该标签", Toast.LENGTH_SHORT).show()
                // Clears the filter if it pointed at the deleted tag, so the grid does not keep
                // filtering by a tag that is gone.
                if (activeTag == tag) activeTag = null
                reload()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun addChip(text: String, isCheck: Boolean, click: () -> Unit): com.google.android.material.chip.Chip {
        val chip = com.google.android.material.chip.Chip(this)
        chip.text = text; chip.isCheckable = true; chip.isChecked = isCheck
        // The action runs only when a chip becomes checked; unchecking a chip does nothing.
        chip.setOnCheckedChangeListener { _, c -> if (c) click() }
        binding.tagChips.addView(chip)
        return chip
    }

    private fun setTagFilter(tag: String?) {
        activeTag = tag
        // Changing the filter drops any selection before resubmitting the grid and the note panel
        // with the new filtered list.
        if (selectionMode) exitSelection()
        adapter.submit(currentPhotos(), selected)
        refreshNoteTimeline()
    }

    // ----------------- 多选 / 导出 / 删除 -----------------
    private fun selectedTargets(): List<PhotoStore.Photo> = currentPhotos().filter { it.file in selected }

    private fun enterSelection(p: PhotoStore.Photo) {
        // The long-pressed photo becomes the first selected item, and the selection bar appears.
        selectionMode = true; selected.add(p.file)
        adapter.submit(currentPhotos(), selected); updateSelectionTitle()
        binding.selectionBar.visibility = View.VISIBLE
    }

    private fun toggleSelect(p: PhotoStore.Photo) {
        // `remove` returns false when the file was absent, so that case adds it, flipping
        // membership in one step. Emptying the set leaves selection mode entirely.
        if (!selected.remove(p.file)) selected.add(p.file)
        if (selected.isEmpty()) { exitSelection(); return }
        adapter.submit(currentPhotos(), selected); updateSelectionTitle()
    }

    private fun exitSelection() {
        // Clears the same set instance the adapter holds, so the resubmit draws no checks, hides
        // the overlays and restores the normal title.
        selectionMode = false; selected.clear()
        adapter.submit(currentPhotos(), selected)
        supportActionBar?.setTitle(R.string.gallery)
        binding.selectionBar.visibility = View.GONE
    }

    private fun updateSelectionTitle() { supportActionBar?.title = "已选 ${selected.size} 张" }

    /** 导出到系统相册 DCIM/工作相机。 */
    private fun exportTargets(targets: List<PhotoStore.Photo>) {
        // On API 28 and below, without the permission, the targets are parked and a request is
        // made; the export resumes in `onRequestPermissionsResult`. On newer versions no
        // permission is requested.
        if (targets.isEmpty()) return
        // Android 9 及以下写系统相册需 WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            pendingExport = targets
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_WRITE)
            return
        }
        doExport(targets)
    }

    private fun doExport(targets: List<PhotoStore.Photo>) {
        Toast.makeText(this, "正在导出 ${targets.size} 张到系统相册…", Toast.LENGTH_SHORT).show()
        Thread {
            // The store returns how many photos it exported, shown against the requested count.
            // Selection is left only if active, because group exports from a day header start
            // outside selection mode.
            val n = store.exportToSystemGallery(this, targets)
            runOnUiThread {
                Toast.makeText(this, "已导出 $n/${targets.size} 张到 系统相册/DCIM/工作相机", Toast.LENGTH_LONG).show()
                if (selectionMode) exitSelection()
            }
        }.start()
    }

    private fun deleteSelected() {
        val targets = selectedTargets()
        if (targets.isEmpty()) return
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setMessage("删除选中的 ${targets.size} 张照片？将先移入回收站，30 天内可恢复。")
            .setPositiveButton(R.string.delete) { _, _ ->
                Thread {
                    // `ok` counts only photos for which `store.delete` returned true. After all
                    // are tried, selection mode is left and the lists are reloaded.
                    var ok = 0; targets.forEach { if (store.delete(it)) ok++ }
                    runOnUiThread { Toast.makeText(this, "已删除 $ok/${targets.size} 张", Toast.LENGTH_SHORT).show(); exitSelection(); reload() }
                }.start()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun shareTargets(targets: List<PhotoStore.Photo>) {
        if (targets.isEmpty()) return
        runCatching {
            // The authority is the package name plus ".fileprovider", which must match the
            // provider declared for the app. `getUriForFile` throws for files outside its
            // configured paths, and runCatching turns that into the failure toast.
            val uris = targets.map { FileProvider.getUriForFile(this, "$packageName.fileprovider", it.file) }
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "image/jpeg"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                // Grants the receiving app read access to the content uris for this share.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "分享工作照片"))
        }.onFailure { Toast.makeText(this, "分享失败：${it.message}", Toast.LENGTH_SHORT).show() }
    }

    /** 点日期栏：整组导出 / 分享。 */
    private fun showGroupActions(group: List<PhotoStore.Photo>) {
        // The title uses the first photo's date, since every photo in a header's group shares the
        // same day key. Index 0 exports and any other choice shares.
        if (group.isEmpty()) return
        val items = arrayOf("导出 ${group.size} 张", "分享 ${group.size} 张")
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(group.first().timeMillis)))
            .setItems(items) { _, w -> if (w == 0) exportTargets(group) else shareTargets(group) }
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a granted first result runs the parked export, and then the parked list is cleared.
        if (requestCode == REQ_WRITE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            pendingExport?.let { doExport(it) }
            pendingExport = null
        }
    }

    private fun openViewer(photo: PhotoStore.Photo) {
        // The viewer gets the photo's absolute path and, when a filter is active, the tag as well.
        val intent = Intent(this, PhotoViewActivity::class.java)
            .putExtra(PhotoViewActivity.EXTRA_PATH, photo.file.absolutePath)
        activeTag?.let { intent.putExtra(PhotoViewActivity.EXTRA_TAG, it) }
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.gallery_menu, menu); return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_import -> {
            // The picker is limited to images; the contract caps the pick at 50.
            importLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            true
        }
        R.id.action_backup -> {
            // The suggested file name carries the current year, month and day plus hour and
            // minute, so backups made at different minutes get distinct default names.
            val name = "工作相机备份-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA).format(Date())}.zip"
            backupLauncher.launch(name)
            true
        }
        R.id.action_restore -> {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage("从备份文件合并恢复照片（含备注、标签、位置）？\n与本机同名的照片会跳过，不会覆盖现有数据。")
                .setPositiveButton("选择备份文件") { _, _ -> restoreLauncher.launch(arrayOf("application/zip", "application/octet-stream", "image/*")) }
                .setNegativeButton(R.string.cancel, null).show()
            true
        }
        R.id.action_about -> {
            // Falls back to an empty version string if the lookup throws or returns null.
            val v = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("工作相机 V$v")
                .setMessage("本地离线 · 工作与生活照片分开存\n\nApp 备案号：ICP备00000000号-1A")
                .setPositiveButton("知道了", null).show()
            true
        }
        R.id.action_tags -> { startActivity(Intent(this, TagManagerActivity::class.java)); true }
        R.id.action_trash -> { startActivity(Intent(this, TrashActivity::class.java)); true }
        else -> super.onOptionsItemSelected(item)
    }

    /** 备注时间线行：日期栏 + 时间·备注正文 + 标签。 */
    private sealed class NoteRow {
        data class DayHeader(val label: String) : NoteRow()
        data class NoteEntry(val photo: PhotoStore.Photo) : NoteRow()
    }

    /**
     * Builds the panel rows as one flat list: a header per day followed by that day's notes.
     */
    inner class NoteAdapter(private val onClick: (PhotoStore.Photo) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var rows: List<NoteRow> = emptyList()
        fun submit(noted: List<PhotoStore.Photo>) {
            val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            val cal = Calendar.getInstance()
            val todayKey = dayFmt.format(cal.time); cal.add(Calendar.DAY_OF_YEAR, -1); val yesterdayKey = dayFmt.format(cal.time)
            val out = mutableListOf<NoteRow>()
            // Day keys are zero-padded yyyy-MM-dd, so sorting the strings descending gives newest
            // day first. Today and yesterday are computed once per submit from the device clock,
            // e.g. 3 notes today and 1 yesterday → [今天（3 条备注）, 3 entries, 昨天（1 条备注）, 1 entry].
            noted.groupBy { dayFmt.format(Date(it.timeMillis)) }
                .toSortedMap(compareByDescending { it })
                .forEach { (key, list) ->
                    val label = when (key) { todayKey -> "今天"; yesterdayKey -> "昨天"; else -> key }
                    out.add(NoteRow.DayHeader("$label（${list.size} 条备注）"))
                    list.forEach { out.add(NoteRow.NoteEntry(it)) }
                }
            // Every submit replaces all rows, so the whole list is redrawn.
            rows = out; notifyDataSetChanged()
        }
        override fun getItemViewType(position: Int) =
            if (rows[position] is NoteRow.DayHeader) TYPE_NOTE_HEADER else TYPE_NOTE_ENTRY
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_NOTE_HEADER) NoteHeaderHolder(ItemHeaderBinding.inflate(inflater, parent, false))
            else NoteEntryHolder(ItemNoteBinding.inflate(inflater, parent, false))
        }
        override fun getItemCount() = rows.size
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            when {
                // Each branch needs both the row type and the holder type to agree; a mismatched
                // pair binds nothing.
                row is NoteRow.DayHeader && h is NoteHeaderHolder ->
                    h.b.headerText.text = row.label
                row is NoteRow.NoteEntry && h is NoteEntryHolder -> {
                    val p = row.photo
                    h.b.noteTime.text = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(p.timeMillis))
                    h.b.noteText.text = p.note
                    // Each tag gets a # prefix and is joined with two spaces; a photo with no tags
                    // shows empty text.
                    h.b.noteTags.text = if (p.tags.isNotEmpty()) p.tags.joinToString("  ") { "#$it" } else ""
                    h.b.root.setOnClickListener { onClick(p) }
                }
            }
        }
    }

    class NoteHeaderHolder(val b: ItemHeaderBinding) : RecyclerView.ViewHolder(b.root)
    inner class NoteEntryHolder(val b: ItemNoteBinding) : RecyclerView.ViewHolder(b.root)

    // ----------------- 时间线适配器（缩略图先查缓存，未命中后台解码） -----------------
    private sealed class Row {
        /**
         * The header keeps its day's photos so a header tap can export or share the whole group.
         */
        data class Header(val label: String, val group: List<PhotoStore.Photo>) : Row()
        data class Entry(val photo: PhotoStore.Photo) : Row()
    }

    inner class TimelineAdapter(
        private val onClick: (PhotoStore.Photo) -> Unit,
        private val onLongClick: (PhotoStore.Photo) -> Boolean,
        private val onHeaderClick: (List<PhotoStore.Photo>) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var rows: List<Row> = emptyList()
        private var selectedFiles: Set<File> = emptySet()

        fun submit(photos: List<PhotoStore.Photo>, selected: Set<File>) {
            // Stores the caller's set by reference, not a copy, so later changes to the activity's
            // `selected` set show up on the next bind.
            selectedFiles = selected
            val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
            val cal = Calendar.getInstance()
            val todayKey = dayFmt.format(cal.time)
            cal.add(Calendar.DAY_OF_YEAR, -1)
            val yesterdayKey = dayFmt.format(cal.time)
            // Same day grouping as the note panel, e.g. four photos taken today and one from an
            // earlier day → header 今天（4 张）▾ with four entries, then that day's dated header with
            // one entry.
            val grouped = photos.groupBy { dayFmt.format(Date(it.timeMillis)) }
                .toSortedMap(compareByDescending { it })
            val out = mutableListOf<Row>()
            for ((key, group) in grouped) {
                val label = when (key) { todayKey -> "今天"; yesterdayKey -> "昨天"; else -> key }
                out.add(Row.Header("$label（${group.size} 张）▾", group))
                group.forEach { out.add(Row.Entry(it)) }
            }
            rows = out
            notifyDataSetChanged()
        }

        /**
         * The span lookup calls this too, so a header row is what makes a cell span the full grid
         * width.
         */
        override fun getItemViewType(position: Int) =
            if (rows[position] is Row.Header) TYPE_HEADER else TYPE_ENTRY

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_HEADER)
                HeaderHolder(ItemHeaderBinding.inflate(inflater, parent, false))
            else
                EntryHolder(ItemPhotoBinding.inflate(inflater, parent, false))
        }

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            when {
                h is HeaderHolder && row is Row.Header -> {
                    h.b.headerText.text = row.label
                    h.b.root.setOnClickListener { onHeaderClick(row.group) }
                }
                h is EntryHolder && row is Row.Entry -> {
                    val photo = row.photo
                    // 缓存命中（已滚动看过）→ 主线程直接显示；未命中 → 后台线程解码，完成后回填
                    val key = store.thumbKey(photo)
                    // The key is recorded on the holder before any async work, so a later result
                    // can check whether the holder still shows this photo.
                    h.currentKey = key
                    val cached = store.cachedThumb(key)
                    if (cached != null) {
                        h.b.photoThumb.setImageBitmap(cached)
                    } else {
                        // Clearing the image keeps a recycled holder from showing its previous
                        // photo while the new one decodes.
                        h.b.photoThumb.setImageDrawable(null)
                        thumbExecutor.execute {
                            // A null decode leaves the cell blank. The result is posted to the
                            // view so the bitmap is set on the main thread.
                            val bmp = store.thumb(photo) ?: return@execute
                            h.b.root.post { if (h.currentKey == key) h.b.photoThumb.setImageBitmap(bmp) }
                        }
                    }
                    val t = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(photo.timeMillis))
                    // The label shows the time plus only the first tag, e.g. "09:30 #site" for a
                    // photo with several tags.
                    val tag = if (photo.tags.isNotEmpty()) " #${photo.tags.first()}" else ""
                    h.b.photoLabel.text = "$t$tag"

                    val selected = photo.file in selectedFiles
                    // Overlays show on every cell in selection mode and are hidden otherwise; the
                    // icon reflects whether this photo's file is in the set.
                    h.b.checkOverlay.visibility = if (selectionMode) View.VISIBLE else View.GONE
                    h.b.checkOverlay.setImageResource(
                        if (selected) R.drawable.ic_check_circle else R.drawable.ic_uncheck_circle)

                    h.b.root.setOnClickListener { onClick(photo) }
                    h.b.root.setOnLongClickListener { onLongClick(photo) }
                }
            }
        }
    }

    class HeaderHolder(val b: ItemHeaderBinding) : RecyclerView.ViewHolder(b.root)
    inner class EntryHolder(val b: ItemPhotoBinding) : RecyclerView.ViewHolder(b.root) {
        var currentKey: String? = null   // 防复用错格：只把"还对应本 holder"的异步结果写回
    }
}
