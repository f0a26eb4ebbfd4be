/*
 * Shows trashed photos in a three-column grid. Each photo opens a fullscreen viewer that can
 * restore it or delete it permanently, and a menu entry purges the whole trash. The photos field
 * holds the latest list read from PhotoStore. reload refreshes it on every resume and after each
 * restore or purge, and both the adapter and the empty-trash action read from it. Thumbnails are
 * decoded on a shared three-thread pool and handed back to the UI thread, where a per-holder key
 * guards against rows that were recycled in the meantime.
 */
package com.evdevan.local

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdevan.local.databinding.ActivityTrashBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class TrashActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTrashBinding
    private lateinit var store: PhotoStore

    /**
     * Last result of trashedPhotos. The empty-trash action purges whatever this holds when
     * confirmed, so it has to be reloaded after every change.
     */
    private var photos: List<PhotoStore.Photo> = emptyList()
    private val adapter = TrashAdapter { showPhoto(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTrashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = PhotoStore(this)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.trashGrid.layoutManager = GridLayoutManager(this, 3)
        binding.trashGrid.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun reload() {
        photos = store.trashedPhotos()
        adapter.submit(photos)
        binding.emptyView.visibility = if (photos.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showPhoto(photo: PhotoStore.Photo) {
        // May be null, in which case the viewer shows no image and the dismiss listener has
        // nothing to recycle.
        val bitmap = store.decodeForViewer(photo)
        val imageView = ImageView(this).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val timeText = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            .format(Date(photo.timeMillis))
        val info = TextView(this).apply {
            text = "删除时间起保留 30 天\n拍摄时间：$timeText"
            setTextColor(0xFFF2F5F7.toInt())
            setPadding(32, 24, 32, 8)
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000000.toInt())
            // A height of 0 with weight 1 lets the image take all the height left over after the
            // info text below it.
            addView(
                imageView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                )
            )
            addView(info)
        }
        val dialog = AlertDialog.Builder(
            this, android.R.style.Theme_Black_NoTitleBar_Fullscreen
        ).setView(content).create()
        // The bitmap is recycled only when the dialog is dismissed, which both buttons trigger, so
        // it is never freed while still on screen.
        dialog.setOnDismissListener { bitmap?.recycle() }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "恢复") { _, _ ->
            if (store.restore(photo)) Toast.makeText(this, "已恢复到相册", Toast.LENGTH_SHORT).show()
            // Reloads whether or not restore reported success, so the grid always matches the
            // store.
            reload()
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "彻底删除") { _, _ ->
            store.purge(photo)
            Toast.makeText(this, "已彻底删除", Toast.LENGTH_SHORT).show()
            // The toast is shown without checking any result from purge.
            reload()
        }
        dialog.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_EMPTY, 0, getString(R.string.empty_trash_now))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_EMPTY) {
            // With an empty trash the item is consumed and no dialog opens.
            if (photos.isEmpty()) return true
            AlertDialog.Builder(this)
                .setMessage("清空回收站？${photos.size} 张照片将被彻底删除，不可恢复。")
                .setPositiveButton(R.string.empty_trash_now) { _, _ ->
                    photos.forEach { store.purge(it) }
                    // Reached only after every photo in the current photos list has been purged,
                    // one call at a time on the UI thread.
                    Toast.makeText(this, R.string.trash_cleared, Toast.LENGTH_SHORT).show()
                    reload()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    inner class TrashAdapter(
        private val onClick: (PhotoStore.Photo) -> Unit
    ) : RecyclerView.Adapter<TrashAdapter.Holder>() {

        private var items: List<PhotoStore.Photo> = emptyList()

        fun submit(list: List<PhotoStore.Photo>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_photo, parent, false)
            return Holder(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val photo = items[position]
            // The key is stored on the holder before any background work starts, so a late result
            // can be checked against whatever photo the holder shows by then.
            val key = store.thumbKey(photo)
            holder.currentKey = key
            // Clears the previous photo's thumbnail at once, because the new one arrives
            // asynchronously.
            holder.thumb.setImageDrawable(null)
            EXECUTOR.execute {
                // A null thumbnail leaves the cell blank, and no retry is made.
                val bmp = store.thumb(photo) ?: return@execute
                // Skip if the holder was rebound to another photo meanwhile
                holder.thumb.post {
                    if (holder.currentKey == key) holder.thumb.setImageBitmap(bmp)
                }
            }
            // The grid label shows month, day and time only; the year is left out.
            val time = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(photo.timeMillis))
            holder.label.text = time
            holder.itemView.setOnClickListener { onClick(photo) }
        }

        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val thumb: ImageView = v.findViewById(R.id.photoThumb)
            val label: TextView = v.findViewById(R.id.photoLabel)
            /**
             * Key of the photo last bound to this holder. It is written in onBindViewHolder and
             * compared inside post, so both happen on the UI thread.
             */
            var currentKey: String? = null
        }
    }

    companion object {
        private const val MENU_EMPTY = 1
        /**
         * One pool shared by every TrashActivity instance, which caps concurrent thumbnail loads
         * at three.
         */
        private val EXECUTOR = Executors.newFixedThreadPool(3)
    }
}
