/*
 * Finds the photo whose absolute path matches the intent extra, decodes it through the store and
 * shows it beneath a crop overlay. Rotate swaps in a 90° rotated copy of the working bitmap and
 * reattaches the overlay, which resets the crop rectangle. Crop cuts the overlay's bitmap-pixel
 * rectangle from that working bitmap, so any rotation is kept. It then calls backupOriginal,
 * writes the result as JPEG over the photo's own file and finishes with RESULT_OK.
 */
package com.evdevan.local

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evdevan.local.databinding.ActivityCropBinding

/** Full-screen crop. Applies the crop to the REAL file; backs up the original first. */
class CropActivity : AppCompatActivity() {

    companion object { const val EXTRA_PATH = "photo_path" }

    private lateinit var binding: ActivityCropBinding
    private lateinit var store: PhotoStore
    private var photo: PhotoStore.Photo? = null
    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCropBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = PhotoStore(this)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        val path = intent.getStringExtra(EXTRA_PATH)
        // Matched by exact absolute path; a missing extra or unknown path leaves photo null, and
        // the check below closes the activity.
        photo = store.allPhotos().firstOrNull { it.file.absolutePath == path }
        bitmap = photo?.let { store.decodeForViewer(it, 2400) }
        if (photo == null || bitmap == null) {
            Toast.makeText(this, "无法打开照片", Toast.LENGTH_SHORT).show(); finish(); return
        }

        val bmp = bitmap!!
        binding.cropImage.setImageBitmap(bmp)
        // Deferred until the ImageView has laid out, because attach maps the bitmap bounds through
        // the view's image matrix.
        binding.cropImage.post {
            binding.cropOverlay.attach(binding.cropImage, bmp.width, bmp.height)
        }
        binding.btnCancel.setOnClickListener { finish() }
        binding.btnRotate.setOnClickListener { rotateBitmap() }
        binding.btnCrop.setOnClickListener { doCrop() }
    }

    private fun rotateBitmap() {
        val src = bitmap ?: return
        val m = android.graphics.Matrix().apply { postRotate(90f) }
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        // createBitmap can hand back the source itself, so the old bitmap is recycled only when a
        // new one was made. A 90° turn swaps the sides, e.g. 2400x1600 becomes 1600x2400.
        if (out !== src) src.recycle()
        bitmap = out
        binding.cropImage.setImageBitmap(out)
        binding.cropImage.post {
            binding.cropOverlay.attach(binding.cropImage, out.width, out.height)
        }
    }

    private fun doCrop() {
        val p = photo ?: return
        val full = bitmap ?: return
        val r = binding.cropOverlay.bitmapRect() ?: return
        runCatching {
            // The overlay clamps r inside the bitmap with a width and height of at least 1, so
            // this cut stays in range.
            val cropped = Bitmap.createBitmap(full, r.left, r.top, r.width(), r.height())
            // keep an untouched original so it can always be restored
            store.backupOriginal(p)
            // overwrite the working file with the cropped version (real file)
            java.io.FileOutputStream(p.file).use {
                cropped.compress(Bitmap.CompressFormat.JPEG, 95, it)
            }
            cropped.recycle()
            setResult(RESULT_OK); finish()
        }.onFailure {
            // A failure in cutting, backup or writing keeps the activity open and shows the
            // exception message.
            Toast.makeText(this, "裁剪失败：${it.message}", Toast.LENGTH_LONG).show()
        }
    }
}
