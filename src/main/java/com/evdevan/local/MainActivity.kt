/*
 * Runs a camera screen that shows a live preview, takes photos, cycles through the device's
 * hardware lenses, and saves each shot with the chosen tags and an optional location. At creation
 * it lists the lenses into lensOptions, wires the buttons and starts the camera once permission is
 * granted. startCamera fetches ProcessCameraProvider once and caches it, and bindCameras then
 * tries camera selectors in turn until one binds. takePhoto captures on a single background
 * thread, copies the JPEG bytes, reads the newest known location and hands everything to
 * PhotoStore. Lens index, tags and the location switch are kept in fields that the UI changes and
 * capture reads.
 */
package com.evdevan.local

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.MediaActionSound
import android.os.Bundle
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.evdevan.local.databinding.ActivityMainBinding
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService

/**
 * 相机主界面：取景预览 + 快门 + 镜头切换(📷 Camera2 真镜头,无名字) + 标签勾选 + 可选坐标戳。
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var store: PhotoStore
    private lateinit var cameraExecutor: ExecutorService
    private val shutterSound = MediaActionSound()

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Set only by a successful tryBind; applyZoomFor reads it right after binding.
     */
    private var camera: Camera? = null

    /**
     * Replaced only when the tag dialog is confirmed; takePhoto reads it on the executor thread at
     * save time.
     */
    private var tags: List<String> = emptyList()

    // 镜头:Camera2 取到的后置镜头(按焦距排序)及前置镜头
    private var lensOptions: List<LensOption> = emptyList()
    /**
     * Position in lensOptions; wraps through the list in switchLens.
     */
    private var lensIndex = 0                        // 循环索引
    private var locationEnabled = true
    /**
     * Keeps the lens list toast to the first successful bind of this activity instance.
     */
    private var firstLensHintShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        store = PhotoStore(this)
        // A single thread means capture callbacks, and so saves, run one at a time.
        cameraExecutor = Executors.newSingleThreadExecutor()
        shutterSound.load(MediaActionSound.SHUTTER_CLICK)
        // Must run before updateLensButton, which reads lensOptions.
        enumerateLenses()
        updateLensButton()

        binding.btnCapture.setOnClickListener {
            shutterSound.play(MediaActionSound.SHUTTER_CLICK)
            takePhoto()
        }
        binding.btnGallery.setOnClickListener {
            startActivity(Intent(this, GalleryActivity::class.java))
        }
        // 镜头按钮(📷 Camera2 真镜头,无名字):点一下绑下一颗硬件镜头
        binding.btnLens.setOnClickListener { switchLens() }
        // 标签编辑
        binding.btnTag.setOnClickListener { editTag() }
        // 位置开关
        binding.btnLocation.setOnClickListener { toggleLocation() }
        updateLocationButton()

        if (hasCameraPermission()) startCamera() else requestPermissions()
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun requestPermissions() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION),
            REQ_PERMS,
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The location switch asks for location alone under the same code; that answer says
        // nothing of the camera.
        if (requestCode != REQ_PERMS || Manifest.permission.CAMERA !in permissions) return
        // The first result is the camera's, because CAMERA is listed first in the array passed by
        // requestPermissions.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
        else Toast.makeText(this, R.string.grant_camera, Toast.LENGTH_LONG).show()
        updateLocationButton()
    }

    /**
     * 枚举 Camera2 所有后置镜头,每颗拿自己的 cameraId 和焦距。UI 只显示排序后的镜头快捷,
     * 主镜头(焦距 2.6–6.5mm)放前面。
     */
    private fun enumerateLenses() {
        val manager = getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        val out = mutableListOf<LensOption>()
        try {
            // Each back camera becomes a (first focal length, id) pair; a camera that reports no
            // focal length gets 999 so it sorts last.
            val sorted = manager.cameraIdList
                .mapNotNull { id ->
                    val ch = manager.getCameraCharacteristics(id)
                    val facing = ch.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
                    if (facing != android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK) return@mapNotNull null
                    val avail = ch.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    val f = avail?.firstOrNull() ?: 999f
                    f to id
                }
                .sortedBy { it.first }

            // 找主镜头位置并置顶
            val mainIdx = sorted.indexOfFirst { it.first in 2.6f..6.5f }
            // Rotates the sorted list so the main lens comes first while the others keep their
            // order, e.g. focal lengths [1.5, 4.3, 9.0] give mainIdx 1 and become [4.3, 9.0, 1.5];
            // an index of 0 or -1 leaves the list as it is.
            val ordered = if (mainIdx > 0) {
                sorted.subList(mainIdx, sorted.size) + sorted.subList(0, mainIdx)
            } else sorted

            for ((f, id) in ordered) {
                // The label is chosen by the same focal bands used to find the main lens.
                val label = when {
                    f < 2.6f -> ""
                    f < 6.5f -> ""
                    else -> ""
                }
                out += LensOption(id, label)
            }
            // 有前置镜头时追加一项
            for (id in manager.cameraIdList) {
                // At most one front entry is added, with a null id, because the loop breaks at the
                // first front camera.
                val ch = manager.getCameraCharacteristics(id)
                if (ch.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) ==
                    android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT) {
                    out += LensOption(null, "")
                    break
                }
            }
        } catch (_: Throwable) {
            // Camera2 枚举失败 → 保留已收集的镜头
        }
        // Guarantees at least one option, so the modulo in switchLens never divides by zero and a
        // null-id entry falls back to the default front camera.
        if (out.isEmpty()) out += LensOption(null, "")
        lensOptions = out
    }

    /** 按 cameraId 构建 CameraSelector：官方 Camera2Interop。 */
    private fun selectorById(cameraId: String): CameraSelector =
        CameraSelector.Builder()
            .addCameraFilter { list ->
                list.filter { Camera2CameraInfo.from(it).cameraId == cameraId }
            }
            .build()

    /** 切到下一颗镜头（按固定列表循环）。 */
    private fun switchLens() {
        if (lensOptions.isEmpty()) return
        // Wraps around, e.g. with 3 options index 2 becomes 0.
        lensIndex = (lensIndex + 1) % lensOptions.size
        updateLensButton()
        // Rebinds at once using the new index.
        startCamera()
        Toast.makeText(this, "" + lensOptions[lensIndex].label, Toast.LENGTH_SHORT).show()
    }

    private fun updateLensButton() {
        val option = lensOptions.getOrNull(lensIndex)
        binding.btnLens.text = option?.label ?: ""
    }

    private fun startCamera() {
        val provider = cameraProvider
        // After the first call the cached provider is bound straight away; only the first call
        // waits on the future.
        if (provider != null) { bindCameras(provider); return }
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and toasts happen on the UI thread.
        future.addListener(
            {
                runCatching { future.get() }
                    .onSuccess {
                        cameraProvider = it
                        bindCameras(it)
                    }
                    .onFailure {
                        Toast.makeText(this, "" + it.message, Toast.LENGTH_LONG).show()
                    }
            },
            ContextCompat.getMainExecutor(this),
        )
    }

    private fun bindCameras(provider: ProcessCameraProvider) {
        // A new Preview and ImageCapture are built on every bind, so a photo taken after a lens
        // switch uses the new capture use case.
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(binding.viewFinder.surfaceProvider)
        }
        // Must be assigned before tryBind, which binds the field rather than a local value.
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

        // Same default as an empty list, so binding goes to the front camera.
        val option = lensOptions.getOrNull(lensIndex) ?: LensOption(null, "")

        // 主路：按 cameraId 真镜头
        val bound = if (option.cameraId == null) {
            // 前置或没拿到镜头列表 → 系统默认前置
            tryBind(provider, preview, CameraSelector.DEFAULT_FRONT_CAMERA)
        } else if (tryBind(provider, preview, selectorById(option.cameraId))) {
            // The hardware lens bound by its id; no zoom change is needed.
            true
        } else if (tryBind(provider, preview, CameraSelector.DEFAULT_BACK_CAMERA)) {
            // fallback：绑定失败 → 系统默认后置 + 焦段变焦模拟
            applyZoomFor(option)
            // The default back camera was bound instead of the wanted lens, so zoom stands in for
            // it.
            true
        } else {
            false
        }
        // When every selector fails, imageCapture stays set but is not bound, and the camera stays
        // unbound.
        if (!bound) {
            Toast.makeText(this, "相机启动失败，请重启应用", Toast.LENGTH_LONG).show()
            return
        }
        if (!firstLensHintShown) {
            firstLensHintShown = true
            // Lists every option as its label followed by its camera id, or nothing for a null id.
            val list = lensOptions.joinToString(" / ") { "${it.label}${it.cameraId ?: ""})" }
            Toast.makeText(this, "" + list, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * unbindAll runs before each attempt, so a failed attempt leaves nothing bound; camera changes
     * only on success, and any exception gives false.
     */
    private fun tryBind(provider: ProcessCameraProvider, preview: Preview, selector: CameraSelector): Boolean = runCatching {
        provider.unbindAll()
        camera = provider.bindToLifecycle(this, selector, preview, imageCapture)
        true
    }.getOrElse { false }

    /** fallback 变焦模拟（系统默认后置进不到特定物理镜头时）。 */
    private fun applyZoomFor(option: LensOption) {
        // Without a bound camera or a known zoom state nothing changes.
        val cam = camera ?: return
        val zs = cam.cameraInfo.zoomState.value ?: return
        // The ratio picked from the label is clamped to the range the camera reports.
        val ratio = when {
            option.label.contains("") -> zs.minZoomRatio
            option.label.contains("") -> zs.maxZoomRatio
            else -> 1f
        }.coerceIn(zs.minZoomRatio, zs.maxZoomRatio)
        cam.cameraControl.setZoomRatio(ratio)
        Toast.makeText(this, "${option.label} 用变焦模拟（${"".format(zs.minZoomRatio)}${"".format(zs.maxZoomRatio)}", Toast.LENGTH_SHORT).show()
    }

    private fun takePhoto() {
        // Null before the first bind, so a tap then plays the sound but takes no photo.
        val capture = imageCapture ?: return
        capture.takePicture(cameraExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // Bytes are copied before close, because the buffer is not valid after the proxy
                // is closed.
                val jpeg = imageProxyToJpeg(image)
                image.close()
                // Location is read at save time, so it reflects the switch and permissions at that
                // moment.
                val (lat, lng) = lastLocationOrNull()
                // A save failure is reported on the UI thread, since this callback runs on
                // cameraExecutor.
                runCatching { store.save(jpeg, tags, lat, lng) }
                    .onFailure { runOnUiThread { Toast.makeText(this@MainActivity, "" + it.message, Toast.LENGTH_LONG).show() } }
            }
            override fun onError(exception: ImageCaptureException) {
                runOnUiThread { Toast.makeText(this@MainActivity, "" + exception.message, Toast.LENGTH_LONG).show() }
            }
        })
    }

    private fun imageProxyToJpeg(image: ImageProxy): ByteArray {
        // Only the first plane is read, and its bytes are used as the JPEG as they are.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        // Reads the remaining bytes, which moves the buffer position to its end.
        buffer.get(bytes)
        return bytes
    }

    // ── 位置 ──
    private fun lastLocationOrNull(): Pair<Double?, Double?> {
        // Both values are null together whenever no location can be given.
        if (!locationEnabled) return null to null
        // Either fine or coarse permission is enough; only when both are missing does it return
        // nulls.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return null to null
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val loc = runCatching {
            // Asks each enabled provider for its last fix, skips providers that throw or have
            // none, and keeps the newest by time.
            lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
        }.getOrNull()
        return loc?.latitude to loc?.longitude
    }

    // ── 标签编辑 ──
    private fun editTag() {
        // Prefilled with the current tags separated by spaces.
        val input = EditText(this).apply {
            setText(tags.joinToString(" "))
            hint = getString(R.string.tag_hint)
        }
        // chip 快捷(横向滚动)
        val chipsLayout = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Offers at most the first 20 entries from store.allTags; the second value of each pair is
        // ignored.
        for ((name, _) in store.allTags().take(20)) {
            val chip = Chip(this).apply {
                text = name
                isCheckable = true
                isChecked = tags.contains(name)
                chipBackgroundColor = ContextCompat.getColorStateList(context, R.color.chip_tag_bg)
                setTextColor(ContextCompat.getColorStateList(context, R.color.chip_tag_text))
                // A chip edits only the text field; tags changes only when the dialog is
                // confirmed.
                setOnClickListener {
                    val current = parseTags(input.text.toString()).toMutableList()
                    if (name in current) current.remove(name) else current.add(name)
                    input.setText(current.joinToString(" "))
                    // Keeps the cursor at the end after the text is replaced.
                    input.setSelection(input.text.length)
                }
            }
            chipsLayout.addView(chip)
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 20 dp to pixels for this screen's density.
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)
            addView(input)
            // The scroll row is added only when there is at least one chip.
            if (chipsLayout.childCount > 0) {
                addView(HorizontalScrollView(this@MainActivity).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(chipsLayout)
                })
            }
        }
        AlertDialog.Builder(this)
            .setTitle("")
            .setView(content)
            .setPositiveButton("") { _, _ ->
                tags = parseTags(input.text.toString())
                binding.btnTag.text =
                    if (tags.isEmpty()) getString(R.string.tag_hint) else "" + tags.joinToString(" ")
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Splits, trims, drops blank pieces and removes duplicates while keeping the first
     * occurrence's order.
     */
    private fun parseTags(raw: String): List<String> =
        raw.split(*charArrayOf()).map { it.trim().trim(*charArrayOf()) }.filter { it.isNotBlank() }.distinct()

    // ── 位置开关 ──
    private fun toggleLocation() {
        // Turning the switch off never cancels a permission request; it only stops
        // lastLocationOrNull from reading a location.
        locationEnabled = !locationEnabled
        updateLocationButton()
        if (locationEnabled &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // Uses the shared request code, and the CAMERA check in onRequestPermissionsResult
            // makes this answer skip camera start.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_PERMS)
        }
    }

    private fun updateLocationButton() {
        binding.btnLocation.text = getString(if (locationEnabled) R.string.location_on else R.string.location_off)
        binding.btnLocation.setTextColor(
            ContextCompat.getColor(this, if (locationEnabled) R.color.accent else R.color.text_secondary)
        )
    }

    /**
     * Stops the capture thread and frees the shutter sound when the activity is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); cameraExecutor.shutdown(); shutterSound.release() }

    /**
     * A null cameraId means binding the default front camera instead of a specific lens.
     */
    private data class LensOption(val cameraId: String?, val label: String)

    /**
     * Shared by the start-up request and the location switch request.
     */
    companion object { private const val REQ_PERMS = 10 }
}
