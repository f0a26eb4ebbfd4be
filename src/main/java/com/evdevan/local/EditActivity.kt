/*
 * Shows one stored photo so its address, note and tags can be edited and saved, and lets the user
 * rotate or crop it. onCreate finds the photo by the path passed in the intent, then loads the
 * image and fills the form. Saving, rotating and a successful crop all set RESULT_OK, so the
 * caller knows the photo changed. Saving replaces the held photo with the store's returned copy
 * and refills the form. Rotating only rewrites the file's EXIF orientation tag, then reloads the
 * image.
 */
package com.evdevan.local

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.chip.Chip
import com.evdevan.local.databinding.ActivityEditBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 编辑页 = 图片 + 填写/修改 备注、标签、地址（拍摄时间只显示，不可编辑）；提供旋转与裁剪。
 * 旋转只改写 EXIF 方向标志。
 */
class EditActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEditBinding
    private lateinit var store: PhotoStore
    /**
     * Stays null until onCreate finds a matching photo; every action returns early while it is
     * null.
     */
    private var photo: PhotoStore.Photo? = null
    /**
     * Bitmap now shown in the view; it is recycled when a different one replaces it.
     */
    private var bitmap: Bitmap? = null

    companion object {
        const val EXTRA_PATH = "photo_path"
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the result API requires. A cancelled crop changes nothing.
     */
    private val cropLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            loadImage()           // 裁剪完成，刷新显示
            setResult(RESULT_OK)
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = PhotoStore(this)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        val path = intent.getStringExtra(EXTRA_PATH)
        // A missing extra leaves path null, which matches no file, so the activity closes.
        photo = store.allPhotos().firstOrNull { it.file.absolutePath == path }
        if (photo == null) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            finish()
            // The return stops loadImage and bindPanel from running without a photo.
            return
        }

        loadImage()
        bindPanel()

        binding.btnSaveMeta.setOnClickListener { saveMeta() }
        binding.btnRotate.setOnClickListener { rotateCurrent() }
        binding.btnCrop.setOnClickListener { cropCurrent() }
    }

    private fun cropCurrent() {
        val p = photo ?: return
        cropLauncher.launch(
            Intent(this, CropActivity::class.java).putExtra(EXTRA_PATH, p.file.absolutePath)
        )
    }

    private fun loadImage() {
        val p = photo ?: return
        // Decoding runs on a worker thread; only the view update is posted back to the UI thread.
        // A null decode leaves the old image in place.
        Thread {
            val bmp = store.decodeForViewer(p) ?: return@Thread
            runOnUiThread {
                val prev = bitmap
                // Skips recycling when the decoder hands back the same instance, which is still
                // being displayed.
                if (prev != bmp && prev != null) prev.recycle()
                bitmap = bmp
                binding.editImage.setImageBitmap(bmp)
            }
        }.start()
    }

    private fun bindPanel() {
        val p = photo ?: return
        binding.editAddr.setText(p.address)
        binding.editNote.setText(p.note)
        binding.editTags.setText(p.tags.joinToString(" "))
        // Built after editTags is filled, so each chip's checked state reflects the saved tags.
        buildTagSuggestions()

        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(p.timeMillis))
        val sb = StringBuilder()
            .append("").append(time)
        // The address takes precedence; coordinates are shown only when there is no address and
        // both latitude and longitude are present.
        if (p.address.isNotBlank()) {
            sb.append("").append(p.address)
        } else if (p.latitude != null && p.longitude != null) {
            sb.append("")
                .append(String.format("", p.latitude)).append(", ")
                .append(String.format("", p.longitude))
        }
        if (p.tags.isNotEmpty()) {
            sb.append("").append(p.tags.joinToString(" "))
        }
        binding.fullInfo.setText(sb.toString())
    }

    /** 曾用过的标签作为快捷建议，勾选即加入输入框，取消即移除。 */
    private fun buildTagSuggestions() {
        // Clearing first stops chips from doubling up when bindPanel runs again after a save.
        binding.tagSuggest.removeAllViews()
        // Keeps at most the first 20 tags, in the order allTags returns them.
        val suggestions = store.allTags().map { it.first }.take(20)
        if (suggestions.isEmpty()) return
        suggestions.forEach { tag ->
            val chip = Chip(this).apply {
                text = tag
                isCheckable = true
                // Set before the listener is attached, so the initial state does not rewrite the
                // input.
                isChecked = currentTags().contains(tag)
                chipBackgroundColor = ContextCompat.getColorStateList(
                    this@EditActivity, R.color.chip_tag_bg
                )
                setTextColor(
                    ContextCompat.getColorStateList(
                        this@EditActivity, R.color.chip_tag_text
                    )
                )
                setOnCheckedChangeListener { _, checked -> toggleTagInInput(tag, checked) }
            }
            binding.tagSuggest.addView(chip)
        }
    }

    private fun currentTags(): List<String> =
        binding.editTags.text.toString().split(Regex(""))
            .map { it.trim() }.filter { it.isNotBlank() }

    private fun toggleTagInInput(tag: String, add: Boolean) {
        val tags = currentTags().toMutableList()
        // Adding skips tags already present; removing drops only the first match.
        if (add) { if (!tags.contains(tag)) tags.add(tag) } else tags.remove(tag)
        binding.editTags.setText(tags.joinToString(" "))
        // setText moves the caret to the start, so it is placed back at the end.
        binding.editTags.setSelection(binding.editTags.text?.length ?: 0)
    }

    private fun saveMeta() {
        val p = photo ?: return
        val note = binding.editNote.text.toString().trim()
        val addr = binding.editAddr.text.toString().trim()
        val tags = binding.editTags.text.toString()
            .split(Regex("")).map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // Holds the returned photo, so the next save or rotation works from the updated data.
        photo = store.updateNoteAndTags(p, note, tags, addr)
        setResult(RESULT_OK)
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        bindPanel()
    }

    /** 顺时针旋转 90°（改写 EXIF 方向）。 */
    private fun rotateCurrent() {
        val p = photo ?: return
        runCatching {
            val exif = ExifInterface(p.file)
            val cur = currentDegrees(exif)
            // Steps through 0, 90, 180, 270; for example 270 + 90 = 360, and 360 % 360 = 0, which
            // writes ORIENTATION_NORMAL.
            val next = (cur + 90) % 360
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, degreesTag(next))
            // Writes the tag to the file; if this throws, runCatching sends the exception to
            // onFailure.
            exif.saveAttributes()
        }.onSuccess {
            loadImage()
            setResult(RESULT_OK)
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, "" + it.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Any value other than the three rotations, including flip and transpose values, counts as 0,
     * so the next rotation writes 90.
     */
    private fun currentDegrees(exif: ExifInterface): Int =
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

    /**
     * Maps degrees back to the tag value, the reverse of currentDegrees; any other input gives
     * NORMAL.
     */
    private fun degreesTag(degrees: Int): String = when (degrees) {
        90 -> ExifInterface.ORIENTATION_ROTATE_90.toString()
        180 -> ExifInterface.ORIENTATION_ROTATE_180.toString()
        270 -> ExifInterface.ORIENTATION_ROTATE_270.toString()
        else -> ExifInterface.ORIENTATION_NORMAL.toString()
    }
}
