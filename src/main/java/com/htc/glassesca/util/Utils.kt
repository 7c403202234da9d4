/*
 * Copies local files into shared media storage under the relative folder in targetDir, sending
 * video MIME types to the video collection and everything else to the images collection. Both copy
 * paths insert a row marked pending, stream the file's bytes into it, and then clear the pending
 * flag so the item becomes visible. The remaining helpers stand alone: zipping files into app
 * storage, building shareable content URIs, hex-encoding a SHA-256 digest, classifying the device
 * from system properties and Build fields, and logging heap sizes. No mutable state is shared; the
 * object holds only constants.
 */
package com.htc.glassesca.util

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.htc.viveglass.sdk.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Utils {
    private const val LOG_TAG = "Utils"
    private const val TAG = "EagleCA"
    /**
     * Used as RELATIVE_PATH by both MediaStore inserts; getMediaFolderPath builds a different
     * folder under Pictures and does not use this value.
     */
    private val targetDir = "DCIM/VIVE Connect"

    /**
     * Returns the string form of the row's URI. A copy failure is rethrown, so the caller never
     * receives the URI of a half-written row.
     */
    private fun addVideoToMediaStore(context: Context, filePath: String, fileName: String, mimeType: String) : String {
        val contentValues = ContentValues()
        val resolver = context.contentResolver
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, targetDir)
        contentValues.put(MediaStore.MediaColumns.TITLE, fileName)
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so a clock value of 5,250 ms is
        // stored as 5 and 5250.
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        // IS_PENDING = 1 keeps the new row hidden from other apps while its bytes are written. It
        // is reset to 0 once the copy succeeds.
        contentValues.put(MediaStore.Video.Media.IS_PENDING, 1)

        // Targets the video table on the primary external volume rather than the images table used
        // by saveFileToMediaStore.
        val collection = MediaStore.Video.Media.getContentUri("external_primary")
        val uriSavedVideo = resolver.insert(collection, contentValues)

        uriSavedVideo?.let {
            try {
                // Opened in write mode. A null descriptor fails at the !! below, which the catch
                // rethrows.
                val pfd = resolver.openFileDescriptor(uriSavedVideo, "w")

                // use closes the descriptor, which the output stream writes through, and the input
                // stream also when the copy fails.
                pfd.use { fileDescriptor ->
                    val outputStream = FileOutputStream(fileDescriptor!!.fileDescriptor)

                    FileInputStream(File(filePath)).use { inputStream ->
                        val buf = ByteArray(8192)
                        // Copies in 8 KB chunks. read returns -1 at end of file, and the size
                        // check ends the loop.
                        while (true) {
                            val sz = inputStream.read(buf)
                            if (sz <= 0) break
                            outputStream.write(buf, 0, sz)
                        }
                    }
                    outputStream.close()
                    fileDescriptor.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed copy is not published: the row stays pending and the caller gets the
                // error, as in saveFileToMediaStore.
                throw e
            }

            // Clearing first means the update changes only IS_PENDING and leaves the other columns
            // as inserted.
            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uriSavedVideo, contentValues, null, null)
        }
        return uriSavedVideo.toString()
    }

    @Throws(IOException::class)
    fun saveFileToMediaStore(context: Context, filePath: String, fileName: String): String? {
        // The MIME type comes from the path's extension: "/x/clip.mp4" gives "mp4" and then
        // "video/mp4", which takes the video branch. An unknown extension gives "", which goes to
        // the images collection with an empty MIME type.
        val extension = MimeTypeMap.getFileExtensionFromUrl(filePath)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
        if (mimeType.startsWith("video")) {
            return addVideoToMediaStore(context, filePath, fileName, mimeType)
        }
        val resolver  = context.contentResolver
        val contentValues = ContentValues()
        val timeStamp: Long = System.currentTimeMillis()

        Log.d(LOG_TAG, "mimeType: "+ mimeType);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, timeStamp / 1000)
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, timeStamp)
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, targetDir)
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
        // Returns null when the insert fails, and then nothing is copied.
        var uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        if (uri != null) {
            // If no stream is returned, the copy is skipped but the row is still updated below.
            val outputStream = resolver.openOutputStream(uri)
            if (outputStream != null) {
                outputStream.use { out ->
                    FileInputStream(filePath).use { input ->
                        val buffer = ByteArray(1024)
                        var length: Int
                        // read returns -1 at end of file, so the loop stops there. An IOException
                        // propagates before the update, leaving the row pending.
                        while (input.read(buffer).also { length = it } > 0) {
                            out.write(buffer, 0, length)
                        }
                    }
                }
            }
            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)
        }
        // Null only when the insert returned no URI.
        return uri?.toString()
    }

    @Throws(IOException::class)
    fun getMediaFolderPath(context: Context): File {
        val externalStorageState = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED != externalStorageState) {
            throw IOException("External storage is not mounted")
        }

        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        val mediaFolder = File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), appName
        )

        if (!mediaFolder.exists()) {
            if (!mediaFolder.mkdirs()) {
                throw IOException("Failed to create directory")
            }
        }

        return mediaFolder
    }

    /**
     * The authority packageName + ".provider" must match a FileProvider declared for the app. A
     * path outside its configured roots throws, and the fallback returns Uri.parse of the raw
     * path, which has no scheme for a plain file path.
     */
    fun getContentUri(context: Context, filePath: String): Uri {
        try {
            val file = File(filePath)
            return FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to get content URI for path: $filePath")
            return Uri.parse(filePath)
        }
    }

    /**
     * Writes to filesDir/zipFileName, replacing any earlier file of that name. Missing files are
     * skipped. Entries use only file.name, so two inputs with the same name make putNextEntry
     * throw a duplicate-entry error. That error is caught, and null is returned.
     */
    fun zipFile(context: Context, filesToZip: List<File>, zipFileName: String = "attachment.zip"): File? {
        var ret: File? = null;
        val zipFile = File(context.filesDir, zipFileName)
        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
                for (file in filesToZip) {
                    if (file.exists()) {
                        BufferedInputStream(FileInputStream(file)).use { bis ->
                            val zipEntry = ZipEntry(file.name)
                            zos.putNextEntry(zipEntry)
                            val buffer = ByteArray(1024)
                            var count: Int
                            while (bis.read(buffer).also { count = it } != -1) {
                                zos.write(buffer, 0, count)
                            }
                            zos.closeEntry()
                        }
                    }
                }
            }
            // Set only after use has closed the stream, so a non-null result means the archive was
            // fully finished.
            ret = zipFile;
        } catch (e: Exception) {
            Log.d(LOG_TAG, "cannot zip files "+ e.message)
        }
        return ret;
    }

    fun getCacheDirectory(context: Context) : File {
        return context.cacheDir
    }

    @Throws(NoSuchAlgorithmException::class)
    fun hash(text: String): String {
        // Kotlin's toByteArray encodes as UTF-8 by default, so equal text always gives the same
        // digest.
        val bytes = text.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. A
        // signed byte of -1 is formatted as "ff" because Formatter treats a Byte as unsigned for
        // %x.
        return digest.fold("") { hex, byte -> hex + "%02x".format(byte) }
    }

    fun isMtkDevice(): Boolean {
        // Either source is enough. The property check runs first, and the Build check runs only
        // when it returns false.
        return isMediatekBySystemProperty() || isMediatekByBuildInfo()
    }

    fun isSamsungDevice(): Boolean {
        return isSamsungBySystemProperty() || isSamsungByBuildInfo()
    }

    /**
     * Reads Android system properties reflectively.
     * Uses android.os.SystemProperties.get(key, defaultValue) via reflection
     * and falls back to defaultValue on any failure.
     */
    @SuppressLint("PrivateApi")
    private fun getSystemProperty(key: String, defaultValue: String = ""): String {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java, String::class.java)
            method.invoke(null, key, defaultValue) as String
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * Checks platform-related system properties for a name
     * starting with "mt", such as "mt8195" or "mt6893".
     */
    private fun isMediatekBySystemProperty(): Boolean {
        val platformProps = listOf(
            getSystemProperty("ro.vendor.mediatek.platform"),
            getSystemProperty("ro.mediatek.platform"),
            getSystemProperty("ro.board.platform"),
            getSystemProperty("ro.hardware")
        )
        // Case-insensitive prefix test. A property that could not be read comes back as "" and
        // never matches.
        return platformProps.any { it.lowercase().startsWith("mt") }
    }

    /**
     * Complementary check on android.os.Build fields
     * for a value starting with "mt".
     */
    private fun isMediatekByBuildInfo(): Boolean {
        val hardwareFields = listOf(
            Build.HARDWARE,
            Build.BOARD,
            Build.BRAND,
            Build.MANUFACTURER
        )
        // Null fields count as no match through the == true test. Because BRAND and MANUFACTURER
        // are included, any brand or maker whose name begins with those two letters also counts.
        return hardwareFields.any { it?.lowercase()?.startsWith("mt") == true }
    }

    private fun isSamsungBySystemProperty(): Boolean {
        val manufacturerProps = listOf(
            getSystemProperty("ro.product.manufacturer"),
            getSystemProperty("ro.product.brand"),
            getSystemProperty("ro.product.vendor.manufacturer"),
            getSystemProperty("ro.product.vendor.brand"),
            getSystemProperty("ro.product.system.manufacturer"),
            getSystemProperty("ro.product.system.brand"),
            getSystemProperty("ro.vendor.product.manufacturer"),
            getSystemProperty("ro.vendor.product.brand")
        )
        // Requires an exact match after lowercasing, which is stricter than the substring and
        // prefix tests in isSamsungByBuildInfo.
        return manufacturerProps.any { it.lowercase() == "samsung" }
    }

    private fun isSamsungByBuildInfo(): Boolean {
        val samsungFields = listOf(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.PRODUCT,
            Build.MODEL,
            Build.DEVICE
        )

        // A field matches when it contains the name or starts with "sm-". For example, a MODEL of
        // "SM-1234" lowercases to "sm-1234" and matches.
        return samsungFields.any { field ->
            field?.lowercase()?.contains("samsung") == true ||
                field?.lowercase()?.startsWith("sm-") == true
        }
    }

    fun printMemory() {
        val rt = Runtime.getRuntime()
        val vmHeap = rt.totalMemory()
        // Used VM memory is the heap currently reserved minus its free part. Total allocated adds
        // this to the native allocated size.
        val vmAlloc = vmHeap - rt.freeMemory()
        val nativeAlloc = Debug.getNativeHeapAllocatedSize()
        val nativeHeap = Debug.getNativeHeapSize()

        Log.i(TAG, "VM heap: ${formatMemoryText(vmHeap)}")
        Log.i(TAG, "VM allocated: ${formatMemoryText(vmAlloc)}")
        Log.i(TAG, "Native allocated: ${formatMemoryText(nativeAlloc)}")
        Log.i(TAG, "Total allocated: ${formatMemoryText(nativeAlloc+vmAlloc)}")
        Log.i(TAG, "Native heap: ${formatMemoryText(nativeHeap)}")
    }

    private fun formatMemoryText(memory: Long): String {
        val f = 1024F
        // Divides bytes by 1024 twice: 3,670,016 bytes gives 3.5, which is logged as "3.5 MB".
        // String.format uses the default locale, so the decimal separator can be a comma.
        val memoryInMB = memory*1.0F/f/f
        return String.format("%.1f MB", memoryInMB)
    }
}
