/*
 * Keeps a photo album on disk as pairs of files: each image in photos/ has a sibling "<name>.json"
 * holding its metadata, which readMeta and toPhoto turn into Photo values and toJson and writeMeta
 * write back. Deleting moves the pair to trash/ and stamps deletedAt, restore moves it back, and
 * trashedPhotos purges entries older than the retention window each time it is listed. Thumbnails
 * come from decodeForViewer and are shared through one process-wide LruCache keyed by path,
 * modification time and size. Backup writes a zip of meta.json plus the images; restore unpacks
 * into a cache folder and moves in only names not already present.
 */
package com.evdevan.local

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 相册存储：照片是应用私有目录 photos/ 下的 JPEG 文件，每张旁边一个同名 .json 记录时间、标签、备注、地址、坐标。
 * 回收站 trash/ 同样结构（多记删除时间），originals/ 存裁剪前的原图。
 */
class PhotoStore(context: Context) {

    /**
     * Immutable snapshot of one photo and its metadata; updates go through copy() plus writeMeta,
     * and file locates both the image and its .json sidecar.
     */
    data class Photo(
        val file: File,
        val timeMillis: Long,
        val tags: List<String>,
        val note: String,
        val address: String,
        val latitude: Double?,
        val longitude: Double?,
    )

    /**
     * Created eagerly at construction, so listing and naming can assume the folder exists.
     */
    private val photoDir = File(context.filesDir, "photos").apply { mkdirs() }
    private val trashDir = File(context.filesDir, "trash").apply { mkdirs() }
    /**
     * Not created here; backupOriginal creates it on first use, and purge's delete simply returns
     * false when it is absent.
     */
    private val originalDir = File(context.filesDir, "originals")
    /**
     * Scratch folder for restoreFromStream, wiped before and after each restore.
     */
    private val tempDir = File(context.cacheDir, "restore")

    // ── 读写 ──
    private fun metaFile(file: File) = File(file.parentFile, file.name + ".json")

    /**
     * A missing or malformed sidecar yields an empty object, so toPhoto falls back to defaults
     * such as the file's modification time.
     */
    private fun readMeta(file: File): JSONObject =
        runCatching { JSONObject(metaFile(file).readText()) }.getOrElse { JSONObject() }

    /**
     * Tags are copied out of the JSON array into a plain list; lat and lng become null when their
     * keys are absent.
     */
    private fun toPhoto(file: File, m: JSONObject): Photo {
        val tags = m.optJSONArray("tags")
        return Photo(
            file = file,
            timeMillis = m.optLong("time", file.lastModified()),
            tags = List(tags?.length() ?: 0) { tags!!.getString(it) },
            note = m.optString("note"),
            address = m.optString("address"),
            latitude = if (m.has("lat")) m.getDouble("lat") else null,
            longitude = if (m.has("lng")) m.getDouble("lng") else null,
        )
    }

    /**
     * Putting a null latitude or longitude removes that key from the org.json object, which is
     * what lets toPhoto read it back as null through has().
     */
    private fun toJson(p: Photo): JSONObject = JSONObject()
        .put("time", p.timeMillis)
        .put("tags", JSONArray(p.tags))
        .put("note", p.note)
        .put("address", p.address)
        .put("lat", p.latitude)
        .put("lng", p.longitude)

    /**
     * The extra block runs on the JSON before it is written, letting delete add deletedAt without
     * making it part of Photo.
     */
    private fun writeMeta(p: Photo, extra: JSONObject.() -> Unit = {}) =
        metaFile(p.file).writeText(toJson(p).apply(extra).toString())

    /**
     * Sidecar .json files and subfolders are excluded, so each returned file is one image; an
     * unreadable folder gives an empty list.
     */
    private fun listDir(dir: File): List<File> =
        dir.listFiles { f -> f.isFile && !f.name.endsWith(".json") }?.toList() ?: emptyList()

    /** 目录里没有的名字：重名时加 _1、_2… */
    private fun freeName(dir: File, name: String): File {
        // For "a.b.jpg" base is "a.b" and ext is "jpg"; a name with no dot keeps ext empty and
        // gets no trailing dot.
        val base = name.substringBeforeLast('.'); val ext = name.substringAfterLast('.', "")
        var f = File(dir, name); var i = 1
        // Example: if IMG_1.jpg and IMG_1_1.jpg exist, the loop tries IMG_1_1.jpg, then
        // IMG_1_2.jpg, and returns the latter.
        while (f.exists()) f = File(dir, if (ext.isEmpty()) "${base}_${i++}" else "${base}_${i++}.$ext")
        return f
    }

    /**
     * Milliseconds are included so two captures in the same second still get distinct names before
     * freeName has to add a suffix.
     */
    private fun newName(time: Long) =
        "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(time) + ".jpg"

    /**
     * Renames the image into dir under a free name and drops the old sidecar; the caller must
     * write the sidecar at the returned location. A failed rename throws IllegalStateException
     * before anything is deleted.
     */
    private fun move(p: Photo, dir: File): File {
        val target = freeName(dir, p.file.name)
        check(p.file.renameTo(target)) { "cannot move ${p.file.name}" }
        metaFile(p.file).delete()
        return target
    }

    // ── 相册 ──
    fun allPhotos(): List<Photo> =
        listDir(photoDir).map { toPhoto(it, readMeta(it)) }
            .sortedWith(compareByDescending<Photo> { it.timeMillis }.thenByDescending { it.file.name })

    /**
     * Counts how many photos carry each tag, most used first and ties alphabetical; photos tagged
     * [a, b] and [a] give (a, 2), (b, 1).
     */
    fun allTags(): List<Pair<String, Int>> =
        allPhotos().flatMap { it.tags }.groupingBy { it }.eachCount().toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })

    /**
     * One timestamp serves both the file name and the stored time; note and address start empty.
     */
    fun save(jpeg: ByteArray, tags: List<String>, lat: Double?, lng: Double?): Photo {
        val now = System.currentTimeMillis()
        val file = freeName(photoDir, newName(now))
        file.writeBytes(jpeg)
        return Photo(file, now, tags, "", "", lat, lng).also { writeMeta(it) }
    }

    /**
     * Only the last path segment of the supplied name is kept; a null or blank name falls back to
     * a generated IMG_ name.
     */
    fun importFromStream(ins: InputStream, name: String?): Photo {
        val now = System.currentTimeMillis()
        val clean = name?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: newName(now)
        val file = freeName(photoDir, clean)
        file.outputStream().use { ins.copyTo(it) }
        // If ExifInterface cannot read the file there is no capture time and the import time is
        // used.
        val exif = runCatching { ExifInterface(file) }.getOrNull()
        // DateTimeOriginal is preferred over DateTime; the EXIF text is parsed in the device's
        // default time zone, and an unparsable value also falls back to now.
        val taken = (exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif?.getAttribute(ExifInterface.TAG_DATETIME))
            ?.let { runCatching { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time }.getOrNull() }
        return Photo(file, taken ?: now, emptyList(), "", "", null, null).also { writeMeta(it) }
    }

    /**
     * Rewrites the sidecar only; the image file is untouched.
     */
    fun updateNoteAndTags(photo: Photo, note: String, tags: List<String>, address: String): Photo =
        photo.copy(note = note, tags = tags, address = address).also { writeMeta(it) }

    /**
     * Applies change to each photo's tag list and rewrites only the sidecars whose list actually
     * differs, returning how many were rewritten.
     */
    private fun retag(change: (List<String>) -> List<String>): Int {
        var n = 0
        for (p in allPhotos()) {
            val next = change(p.tags)
            if (next != p.tags) { writeMeta(p.copy(tags = next)); n++ }
        }
        return n
    }

    /**
     * distinct() merges the case where a photo already has the new tag: [a, b] with a renamed to b
     * becomes [b].
     */
    fun renameTag(old: String, new: String): Int =
        retag { tags -> if (old in tags) tags.map { if (it == old) new else it }.distinct() else tags }

    /**
     * Photos without the tag produce an equal list and are not rewritten.
     */
    fun deleteTag(tag: String): Int = retag { tags -> tags - tag }

    // ── 回收站（保留 30 天） ──
    fun delete(photo: Photo): Boolean = runCatching {
        // A failure in either the move or the sidecar write is reported as false rather than
        // thrown; deletedAt is what trashedPhotos later measures age from.
        val target = move(photo, trashDir)
        writeMeta(photo.copy(file = target)) { put("deletedAt", System.currentTimeMillis()) }
    }.isSuccess

    /**
     * Trash entries lacking deletedAt age from the file's modification time instead.
     */
    private fun deletedAt(file: File, m: JSONObject) = m.optLong("deletedAt", file.lastModified())

    /** 回收站，最近删除的在前；先彻底删除超过 30 天的。 */
    fun trashedPhotos(): List<Photo> {
        // The final factor is a Long, so 30 × 24 × 3600 × 1000 = 2,592,000,000 ms is computed
        // without overflowing Int.
        val cutoff = System.currentTimeMillis() - TRASH_DAYS * 24 * 3600 * 1000L
        // Listing has a side effect: entries deleted before the cutoff are purged permanently
        // before the rest is returned.
        val (expired, kept) = listDir(trashDir).map { it to readMeta(it) }.partition { (f, m) -> deletedAt(f, m) < cutoff }
        expired.forEach { (f, m) -> purge(toPhoto(f, m)) }
        return kept.sortedByDescending { (f, m) -> deletedAt(f, m) }.map { (f, m) -> toPhoto(f, m) }
    }

    /**
     * toJson carries no deletedAt, so rewriting the sidecar after the move back drops the trash
     * stamp.
     */
    fun restore(photo: Photo): Boolean = runCatching {
        writeMeta(photo.copy(file = move(photo, photoDir)))
    }.isSuccess

    /**
     * Also removes any original kept by backupOriginal under the same file name; the results of
     * the deletes are ignored.
     */
    fun purge(photo: Photo) {
        photo.file.delete(); metaFile(photo.file).delete()
        File(originalDir, photo.file.name).delete()
    }

    /** 裁剪前保留一份未动过的原图（只保留第一次的）。 */
    fun backupOriginal(photo: Photo) {
        val copy = File(originalDir, photo.file.name)
        // The exists check is also what stops copyTo, which refuses to overwrite, from throwing on
        // a second call.
        if (!copy.exists()) { originalDir.mkdirs(); photo.file.copyTo(copy) }
    }

    // ── 解码 / 缩略图 ──
    fun decodeForViewer(photo: Photo, maxSide: Int = 2048): Bitmap? = runCatching {
        // The first pass reads only dimensions; a file that is not a decodable image leaves them
        // at zero or below, and the method returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photo.file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Sample doubles while the halved long side still reaches maxSide. With maxSide 2048, an
        // 8000 px image gives 4000 ≥ 2048, so sample 2, then 2000 stops the loop; a 4000 px image
        // stays at sample 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val raw = BitmapFactory.decodeFile(photo.file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val m = Matrix()
        val longSide = maxOf(raw.width, raw.height)
        // Scales the decoded bitmap so its long side equals maxSide, e.g. a 4000 px decode gets
        // the factor 2048 / 4000 = 0.512.
        if (longSide > maxSide) m.postScale(maxSide.toFloat() / longSide, maxSide.toFloat() / longSide)
        // EXIF rotation is applied after scaling; a missing or unreadable EXIF block counts as 0
        // degrees.
        m.postRotate(runCatching { ExifInterface(photo.file).rotationDegrees }.getOrDefault(0).toFloat())
        // With no scaling and no rotation the decoded bitmap is returned as is; otherwise the
        // source is recycled only when createBitmap produced a different object.
        if (m.isIdentity) raw
        else Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true).also { if (it !== raw) raw.recycle() }
    }.getOrNull()

    /**
     * Uses path plus modification time and length, so rewriting a photo in place yields a new key
     * and a fresh thumbnail.
     */
    fun thumbKey(photo: Photo): String = "${photo.file.path}:${photo.file.lastModified()}:${photo.file.length()}"

    /**
     * Lookup only: returns null on a miss without decoding anything.
     */
    fun cachedThumb(key: String): Bitmap? = thumbCache.get(key)

    /**
     * On a miss it decodes at THUMB_SIDE and caches the result; a failed decode returns null and
     * caches nothing. A 4000 px image is decoded with sample 8 to 500 px, then scaled by 0.72 to
     * 360 px.
     */
    fun thumb(photo: Photo): Bitmap? {
        val key = thumbKey(photo)
        return thumbCache.get(key) ?: decodeForViewer(photo, THUMB_SIDE)?.also { thumbCache.put(key, it) }
    }

    // ── 备份 / 恢复（zip：照片 + meta.json） ──
    fun backupToStream(out: OutputStream): Int {
        // The list is taken once, so meta.json and the image entries describe the same set.
        val photos = allPhotos()
        ZipOutputStream(out).apply {
            // meta.json comes first; each of its objects is the photo's sidecar JSON plus its file
            // name, which restoreFromStream uses to pair metadata with an entry.
            putNextEntry(ZipEntry(META_ENTRY))
            val meta = JSONArray(photos.map { toJson(it).put("name", it.file.name) })
            write(meta.toString().toByteArray())
            closeEntry()
            for (p in photos) {
                putNextEntry(ZipEntry(p.file.name)); p.file.inputStream().use { it.copyTo(this) }; closeEntry()
            }
            // finish() rather than close() completes the zip without closing the caller's stream.
            finish()
        }
        // The count is photos written, not including meta.json.
        return photos.size
    }

    fun restoreFromStream(ins: InputStream): Pair<Int, Int>? {
        // Starts from an empty scratch folder so leftovers from an earlier restore cannot pass as
        // entries of this archive.
        tempDir.deleteRecursively(); tempDir.mkdirs()
        try {
            val zip = ZipInputStream(ins)
            while (true) {
                val e = zip.nextEntry ?: break
                // Entry paths are reduced to their last segment, so every entry is written
                // directly into tempDir; two entries with the same last segment leave only the
                // later one.
                if (!e.isDirectory) File(tempDir, File(e.name).name).outputStream().use { zip.copyTo(it) }
            }
            // An archive without a readable meta.json array gives null; image entries not listed
            // in it are ignored.
            val meta = runCatching { JSONArray(File(tempDir, META_ENTRY).readText()) }.getOrNull() ?: return null
            var restored = 0; var skipped = 0
            for (i in 0 until meta.length()) {
                val m = meta.getJSONObject(i)
                val name = m.getString("name")
                val src = File(tempDir, name); val file = File(photoDir, name)
                // Existing names are skipped, never overwritten; a listed name whose image was not
                // in the archive fails the rename and is counted in neither total.
                if (file.exists()) skipped++
                else if (src.renameTo(file)) { writeMeta(toPhoto(file, m)); restored++ }
            }
            // Returns (restored, skipped); only ZipException becomes null, and other exceptions
            // reach the caller after the finally block has removed tempDir.
            return restored to skipped
        } catch (e: java.util.zip.ZipException) {
            return null
        } finally {
            tempDir.deleteRecursively()
        }
    }

    // ── 导出到系统相册 DCIM/工作相机 ──
    fun exportToSystemGallery(context: Context, photos: List<Photo>): Int = photos.count { p ->
        runCatching {
            // Counts the photos exported without an exception. From Android 10 each image goes
            // through MediaStore into DCIM/<ALBUM>, marked pending while bytes are copied so other
            // apps do not see a partial file, then published by clearing IS_PENDING.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, p.file.name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/$ALBUM")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                // A null uri or output stream throws inside runCatching, so this photo counts as a
                // failure.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                resolver.openOutputStream(uri)!!.use { out -> p.file.inputStream().use { it.copyTo(out) } }
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            } else {
                // Older versions copy straight into the public DCIM folder under a free name and
                // ask the media scanner to index the new file.
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ALBUM)
                dir.mkdirs()
                val target = freeName(dir, p.file.name)
                p.file.copyTo(target)
                MediaScannerConnection.scanFile(context, arrayOf(target.path), arrayOf("image/jpeg"), null)
            }
        }.isSuccess
    }

    /**
     * Shared by every PhotoStore instance, so all screens use one thumbnail cache.
     */
    companion object {
        /**
         * Trash retention in days, used for trashedPhotos' cutoff.
         */
        private const val TRASH_DAYS = 30
        private const val THUMB_SIDE = 360
        /**
         * Archive entry name for the metadata array, and the file looked up in tempDir after
         * extraction.
         */
        private const val META_ENTRY = "meta.json"
        private const val ALBUM = "工作相机"

        /** 所有界面共用的缩略图内存缓存（按字节计，占可用内存的 1/8）。 */
        private val thumbCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
            // Measuring entries by byteCount makes the cache limit a byte budget; a 256 MB heap
            // gives 32 MB, room for about 86 thumbnails of 360 × 270 at 4 bytes per pixel.
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
    }
}
