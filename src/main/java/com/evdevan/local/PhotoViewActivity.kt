/*
 * Shows stored photos in a swipeable full-screen pager, optionally limited to photos carrying one
 * tag, with an info panel for the current page and buttons to edit or delete it. onCreate loads
 * the list from PhotoStore, gives the same mutable list to ViewerAdapter and moves the pager to
 * the requested path. Page changes, edit results and deletions each end in bindInfo, which
 * rewrites the toolbar count and the info text. Each page holder decodes its bitmap on a
 * background thread and uses a bind counter to drop results that arrive after the holder has been
 * bound again.
 */
package com.evdevan.local

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evdevan.local.databinding.ActivityPhotoviewBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 照片全屏查看，支持左右滑动和缩放。
 * 支持按标签过滤列表，也可在此编辑 / 删除照片。
 */
class PhotoViewActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PATH = "photo_path"
        const val EXTRA_TAG = "filter_tag"
    }

    private lateinit var binding: ActivityPhotoviewBinding
    private lateinit var store: PhotoStore
    private lateinit var adapter: ViewerAdapter
    /**
     * ViewerAdapter holds this same list instance, so replacements and removals here change what
     * the pager shows; assigning a new list after onCreate would leave the adapter on the old one.
     */
    private var photos: MutableList<PhotoStore.Photo> = mutableListOf()

    /**
     * Only a RESULT_OK return from EditActivity reloads the current page.
     */
    private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) refreshCurrent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = PhotoStore(this)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        val startPath = intent.getStringExtra(EXTRA_PATH)
        val tagFilter = intent.getStringExtra(EXTRA_TAG)
        // With no tag extra every photo is kept; otherwise a photo is kept only if its tags
        // contain that exact string.
        photos = store.allPhotos()
            .filter { tagFilter == null || tagFilter in it.tags }
            .toMutableList()

        // A null or unmatched start path gives -1, which is raised to 0 so the pager opens on the
        // first photo.
        val startIndex = photos.indexOfFirst { it.file.absolutePath == startPath }.coerceAtLeast(0)

        adapter = ViewerAdapter(photos) { p -> store.decodeForViewer(p) }
        binding.viewer.adapter = adapter
        binding.viewer.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = bindInfo(position)
        })
        binding.viewer.setCurrentItem(startIndex, false)
        if (photos.isNotEmpty()) bindInfo(startIndex)

        binding.btnEdit.setOnClickListener { editCurrent() }
        binding.btnDelete.setOnClickListener { currentPhoto()?.let { confirmDelete(it) } }
    }

    private fun currentPhoto(): PhotoStore.Photo? = photos.getOrNull(binding.viewer.currentItem)

    private fun editCurrent() {
        val photo = currentPhoto() ?: return
        editLauncher.launch(
            Intent(this, EditActivity::class.java).putExtra(EXTRA_PATH, photo.file.absolutePath)
        )
    }

    private fun refreshCurrent() {
        val pos = binding.viewer.currentItem
        val old = photos.getOrNull(pos) ?: return
        // Reloads the whole store and matches by absolute path; if the file is no longer listed,
        // the old entry is kept unchanged.
        val refreshed = store.allPhotos().find { it.file.absolutePath == old.file.absolutePath } ?: return
        photos[pos] = refreshed
        adapter.notifyItemChanged(pos)
        bindInfo(pos)
    }

    private fun bindInfo(position: Int) {
        val p = photos.getOrNull(position) ?: return
        // position is zero-based, so the first of three photos shows "1/3".
        supportActionBar?.title = "照片 ${position + 1}/${photos.size}"
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(p.timeMillis))
        // A non-blank address takes priority over coordinates. Coordinates are shown only when
        // both are present, with five decimals: 31.2304 and 121.4737 become "31.23040, 121.47370".
        val loc = when {
            p.address.isNotBlank() -> "\n位置：${p.address}"
            p.latitude != null && p.longitude != null ->
                "\n位置：" + "%.5f, %.5f".format(p.latitude, p.longitude)
            else -> ""
        }
        val note = if (p.note.isNotBlank()) "\n备注：${p.note}" else ""
        val tags = if (p.tags.isNotEmpty()) "\n标签：${p.tags.joinToString(" ")}" else ""
        binding.fullInfo.text = "时间：$time$loc$note$tags"
    }

    private fun confirmDelete(photo: PhotoStore.Photo) {
        AlertDialog.Builder(this)
            .setMessage(R.string.delete_confirm)
            .setPositiveButton(R.string.delete) { _, _ ->
                store.delete(photo)
                val pos = binding.viewer.currentItem
                photos.removeAt(pos)
                adapter.notifyItemRemoved(pos)
                if (photos.isEmpty()) finish()
                else {
                    // Pages after the removed one shift down and are rebound. For example,
                    // deleting index 2 of 5 leaves 4 items and rebinds positions 2 and 3.
                    adapter.notifyItemRangeChanged(pos, photos.size - pos)
                    // The clamp keeps the index inside the shrunk list, so deleting the last page
                    // shows the new last page.
                    bindInfo(binding.viewer.currentItem.coerceAtMost(photos.size - 1))
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    class ViewerAdapter(
        private val photos: List<PhotoStore.Photo>,
        private val decode: (PhotoStore.Photo) -> Bitmap?
    ) : RecyclerView.Adapter<ViewerAdapter.PageHolder>() {

        inner class PageHolder(val image: ZoomImageView) : RecyclerView.ViewHolder(image) {
            private var bmp: Bitmap? = null
            /**
             * Counts calls to bind. Each decode thread captures the value current when it started,
             * and only the thread whose value still matches gets its bitmap applied.
             */
            private var binds = 0
            fun bind(photo: PhotoStore.Photo) {
                // Frees the previously shown bitmap before a new decode starts.
                recycle()
                val bound = ++binds
                // 在后台线程解码，完成后回到主线程显示
                Thread {
                    // A null decode leaves the page empty.
                    val decoded = decode(photo) ?: return@Thread
                    // post runs the block on the UI thread, the same thread where bind increments
                    // binds, so the comparison and the assignment cannot interleave with a new
                    // bind.
                    image.post {
                        // A decode that ends after the holder was bound again is dropped.
                        if (bound != binds) { decoded.recycle(); return@post }
                        bmp = decoded
                        image.setImageBitmap(decoded)
                        image.resetZoom()
                    }
                }.start()
            }

            /**
             * Called before each bind and from onViewRecycled. It recycles the held bitmap and
             * clears the view's image.
             */
            fun recycle() {
                bmp?.recycle()
                bmp = null
                image.setImageDrawable(null)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_viewer_page, parent, false) as ZoomImageView
            return PageHolder(view)
        }

        override fun getItemCount() = photos.size

        override fun onBindViewHolder(holder: PageHolder, position: Int) = holder.bind(photos[position])

        override fun onViewRecycled(holder: PageHolder) = holder.recycle()
    }
}
