/*
 * Lists every tag with its photo count and lets the user open, rename or delete a tag. PhotoStore
 * supplies the rows, and onResume calls reload so counts are refreshed whenever the screen comes
 * back to the foreground. Each rename or delete writes through the store and then reloads again. A
 * tap opens PhotoViewActivity filtered to that tag, while a long press opens an options dialog
 * that leads to a rename prompt or a delete confirmation.
 */
package com.evdevan.local

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdevan.local.databinding.ActivityTagsBinding
import com.evdevan.local.databinding.ItemTagBinding

class TagManagerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTagsBinding
    private lateinit var store: PhotoStore
    /**
     * Built during construction, before onCreate runs. The long-press lambda returns true so the
     * press is consumed and is not also handled as a tap.
     */
    private val adapter = TagAdapter({ browseTag(it.name) }, { showTagOps(it); true })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTagsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = PhotoStore(this)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.tagList.layoutManager = LinearLayoutManager(this)
        binding.tagList.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun reload() {
        // Each pair from allTags becomes a row, with first as the tag name and second as its photo
        // count.
        val rows = store.allTags().map { TagRow(it.first, it.second) }
        adapter.submit(rows)
        // Shown only when the store returned no tags.
        binding.emptyView.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun browseTag(tag: String) {
        startActivity(
            Intent(this, PhotoViewActivity::class.java)
                .putExtra(PhotoViewActivity.EXTRA_TAG, tag)
        )
    }

    private fun showTagOps(row: TagRow) {
        AlertDialog.Builder(this)
            .setTitle(row.name)
            .setItems(arrayOf("重命名（批量生效）", "删除标签（从所有照片移除）")) { _, which ->
                when (which) {
                    // Indexes 0 and 1 follow the order of the two items in the array passed to
                    // setItems.
                    0 -> renameTag(row)
                    1 -> confirmDeleteTag(row)
                }
            }
            .show()
    }

    private fun renameTag(row: TagRow) {
        val input = EditText(this).apply {
            setText(row.name)
            hint = "新标签名"
        }
        AlertDialog.Builder(this)
            .setTitle("重命名标签")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val newName = input.text.toString().trim().trim('/')
                // Whitespace is trimmed first, then slashes at either end, so " /trip/ " becomes
                // "trip". A slash left inside, as in "a/b", an empty result or the unchanged name
                // is rejected with only a toast, and nothing is written.
                if (newName.isEmpty() || newName == row.name || newName.contains("/")) {
                    Toast.makeText(this, "标签名无效（不能包含 /）", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The store applies the new name in bulk and returns a count, which the toast
                // reports before the list is rebuilt.
                val n = store.renameTag(row.name, newName)
                Toast.makeText(this, "已更新 $n 张照片的标签", Toast.LENGTH_SHORT).show()
                reload()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmDeleteTag(row: TagRow) {
        AlertDialog.Builder(this)
            .setMessage("删除标签「${row.name}」？将从所有照片中移除，照片本身保留。")
            .setPositiveButton(R.string.delete) { _, _ ->
                val n = store.deleteTag(row.name)
                // Reports the count returned by deleteTag, then rebuilds the list from the store.
                Toast.makeText(this, "已从 $n 张照片移除该标签", Toast.LENGTH_SHORT).show()
                reload()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    data class TagRow(val name: String, val count: Int)

    /**
     * Holds a snapshot list that submit replaces wholesale. notifyDataSetChanged then redraws
     * every row rather than diffing old against new.
     */
    inner class TagAdapter(
        private val onClick: (TagRow) -> Unit,
        private val onLongClick: (TagRow) -> Boolean
    ) : RecyclerView.Adapter<TagAdapter.Holder>() {

        private var items: List<TagRow> = emptyList()

        fun submit(list: List<TagRow>) {
            items = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemTagBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = items[position]
            // Every bind rewrites the arrow view's text, padding and click listener, so a recycled
            // row keeps nothing from the row it showed before.
            holder.b.tagArrow.text = "#"
            holder.b.tagArrow.setPadding(0, 0, 0, 0)
            holder.b.tagArrow.setOnClickListener(null)
            holder.b.tagName.text = row.name
            holder.b.tagCount.text = "${row.count} 张"
            // The listeners capture this row's data, so rebinding a recycled holder replaces them
            // with ones for the new row.
            holder.b.root.setOnClickListener { onClick(row) }
            holder.b.root.setOnLongClickListener { onLongClick(row) }
        }

        inner class Holder(val b: ItemTagBinding) : RecyclerView.ViewHolder(b.root)
    }
}
