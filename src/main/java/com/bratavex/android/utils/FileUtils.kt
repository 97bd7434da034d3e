/*
 * File and stream helpers: copying files and streams, deriving names, extensions and base names
 * from paths, URLs and content URIs, finding a document's parent URI, and listing a storage-access
 * tree as SafFile entries. The object keeps no state between calls apart from its log tag. Name
 * lookups chain into each other: getDocumentFileName falls back to getFilenameFromContentURI, and
 * getFileExtension goes through getFilenameFromString, getFilenameFromURL and getNameFromPath.
 * Methods that query a ContentResolver are marked for worker threads, and the suspend variants
 * move blocking I/O onto Dispatchers.IO.
 */
package com.bratavex.android.utils

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.AppUtils
import unnamed.SafFile

object FileUtils {

    private val TAG = FileUtils::class.java.name

    /**
     * A null argument is ignored; runtime exceptions from close propagate, while checked
     * exceptions are swallowed.
     */
    private fun closeQuietly(closeable: AutoCloseable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (rethrown: RuntimeException) {
                throw rethrown
            } catch (e: Exception) { //NOSONAR
            }

        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        // Returning early on an identical absolute path matters, because the delete below would
        // otherwise destroy the source before it is read.
        if (src.absolutePath == dst.absolutePath) return
        // An existing destination is replaced by a fresh empty file; otherwise missing parent
        // directories are created first, and the !! throws if dst has no parent path.
        if (dst.exists()) {
            dst.delete()
            dst.createNewFile()
        } else {
            dst.parentFile!!.mkdirs()
            dst.createNewFile()
        }
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        try {
            inChannel = FileInputStream(src).channel
            outChannel = FileOutputStream(dst).channel
            // The copy starts at destination position 0 and requests the whole source size in a
            // single transferFrom call.
            outChannel.transferFrom(inChannel, 0, inChannel.size())
        } catch (e: IOException) {
            // The failure is logged and then rethrown, so the caller still sees it; the finally
            // block closes whichever channels were opened.
            AppUtils.logException(e)
            Log.w(TAG, e)
            throw e
        } finally {
            inChannel?.close()
            outChannel?.close()
        }

    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream) {
        // Both streams are closed by use when the copy ends, even on failure, so callers must not
        // reuse them afterwards.
        input.use { inp ->
            output.use { out ->
                val buffer = ByteArray(1024 * 32)
                var pos: Int
                // The read count is assigned inside the condition, and the loop ends at the first
                // non-positive count, such as -1 at end of stream.
                while (inp.read(buffer).let { pos = it; pos } > 0) {
                    out.write(buffer, 0, pos)
                }
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    suspend fun copyFileStreamOnSuspend(input: InputStream, output: OutputStream) = withContext(Dispatchers.IO) {
        copyStream(input, output)
    }

    suspend fun fileStillExists(path: String): Boolean = withContext(Dispatchers.IO) {
        File(path).exists()
    }

    /**
     * Falls back to the content resolver and then to the last path segment when the document has no name.
     */
    @JvmStatic
    @WorkerThread
    fun getDocumentFileName(file: DocumentFile): String {
        // The chain ends in getFileName, which never returns null, so a name is always produced;
        // the middle step may query the content resolver.
        return file.name ?: getFilenameFromContentURI(file.uri) ?: getFileName(file.uri)
    }

    @JvmStatic
    fun getFileExtension(url: String?): String? {
        if (url == null) return null
        var filename: String?
        filename = if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("content://"))
            getFilenameFromString(url) else url

        if (filename == null) return null
        val extensionPosition = filename.lastIndexOf(".")
        // A dot at index 0, as in ".nomedia", or no dot at all yields null.
        if (extensionPosition > 0) {
            try {
                val ext = filename.substring(extensionPosition, filename.length)
                var ret = ext.replace(".", "")
                // A long extension with a pipe at index 2 or later is cut at the pipe, e.g.
                // "jpg|abcdefgh" becomes "jpg"; any extension containing "~" is rejected.
                if (ret.length > 10 && ret.indexOf("|") >= 2) {
                    ret = ret.substring(0, ret.indexOf("|"))
                }
                if (!ret.contains("~")) {
                    return ret
                }
            } catch (e: IndexOutOfBoundsException) {
                Log.w(TAG, "Error getting extension for $filename")
                AppUtils.logException(e)
            }

        }
        return null
    }

    @JvmStatic
    fun getFileName(uri: Uri): String {
        var result = uri.toString()
        val cut = uri.pathSegments
        if (cut.size > 0) {
            result = cut[cut.size - 1]
        }
        return result
    }

    @JvmStatic
    fun getFilenameFromString(url: String?): String? {
        if (url == null) return null
        // Absolute file paths skip URI parsing.
        if (url.startsWith("/")) return File(url).name
        var fileName: String = url
        try {
            val u = URI(fileName)
            // An opaque URI such as "mailto:x" has no path and is sent to the URL fallback below.
            val path = u.path ?: throw URISyntaxException(fileName, "No path on uri")
            val nameFromPath = getNameFromPath(path)
            if (nameFromPath != null) {
                fileName = nameFromPath
            }
            // When a dot comes before the last "&", the name is cut at that dot: "v.mp4&x=1"
            // becomes "v". After one cut, no "&" remains beyond the dot, so the loop runs at most
            // once.
            if (fileName.contains("&")) {
                val extLoc = fileName.lastIndexOf(".")
                if (extLoc >= 0 && extLoc < fileName.lastIndexOf("&")) {
                    while (fileName.lastIndexOf("&") > extLoc) {
                        fileName = fileName.substring(0, extLoc)
                    }
                }
            }
            return fileName
        } catch (e: URISyntaxException) {
            Log.w(TAG, "Unable to parse, trying again for $url", e)
        }

        // This is reached only when URI parsing failed; if URL parsing fails too, the input string
        // is returned unchanged.
        try {
            val u = URL(fileName)
            val fn = getFilenameFromURL(u)
            if (fn != null) {
                fileName = fn
            }
        } catch (e: MalformedURLException) {
            Log.w(TAG, "Video src unparsable ", e)
            AppUtils.logException(e)
        }

        return fileName
    }

    @JvmStatic
    fun getFilenameFromURL(url: URL): String? {
        val path = url.path
        return getNameFromPath(path)
    }

    /**
     * Get file name from content URI connected to the media store.
     */
    @JvmStatic
    @WorkerThread
    fun getFilenameFromContentURI(uri: Uri): String? {
        val df = DocumentFile.fromSingleUri(AppUtils.appUtilsApplication.getApplication(), uri)
        // A DocumentFile name is preferred; the resolver is queried only when fromSingleUri
        // returns null, and uri.path!! throws for URIs without a path.
        if (df != null) return df.name
        val path = File(uri.path!!).absolutePath
        return if (path != null) {
            try {
                val cursor = AppUtils.appUtilsApplication.getApplication().contentResolver.query(uri, null, null, null, null)
                // A null cursor yields the raw URI path; otherwise DISPLAY_NAME is read from the
                // first row.
                if (cursor == null) return uri.path
                cursor.moveToFirst()
                val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)
                val filename = cursor.getString(idx)
                cursor.close()
                filename
            } catch (se: SecurityException) {
                Log.w(TAG, se)
                null
            } catch (ie: IllegalArgumentException) {
                Log.w(TAG, ie)
                null
            }

        } else {
            null
        }
    }

    @JvmStatic
    fun getBaseName(url: String?): String? {
        if (url == null) return null
        // Everything from the last dot on is removed, e.g. "dir/file.tar.gz" becomes
        // "dir/file.tar"; strings with no dot or a leading dot come back unchanged.
        val extensionPosition = url.lastIndexOf(".")
        if (extensionPosition > 0) {
            try {
                return url.substring(
                        0, extensionPosition)
            } catch (e: IndexOutOfBoundsException) {
                Log.w(TAG, "Error getting name for $url")
                AppUtils.logException(e)
                return url
            }
        }

        return url
    }

    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Throws(FileNotFoundException::class)
    fun getParentUri(resolver: ContentResolver, rawUri: String): String? {
        try {
            // Strings without a scheme are treated as file paths.
            if (!rawUri.contains("://")) return File(rawUri).parent
            var path: DocumentsContract.Path? = null
            try {
                val uri = Uri.parse(rawUri)
                // A provider that throws here leaves path null, so the method returns null.
                path = DocumentsContract.findDocumentPath(resolver, uri)
            } catch (e: NullPointerException) {
                Log.w(TAG, e)
            } catch (e: UnsupportedOperationException) {
                Log.w(TAG, e)
            }

            if (path == null) return null
            val segs = path.path
            if (segs.size > 0) {
                var parentName: String? = null
                // With several path segments, the parent is the second-to-last document ID,
                // URI-encoded.
                if (segs.size > 1) {
                    parentName = Uri.encode(segs[segs.size - 2])
                } else if (segs.size == 1) {
                    val firstName = segs[0]
                    // A single ID is cut at its last '/' or just after its last ':', e.g.
                    // "primary:Music/a.mp3" gives "primary:Music".
                    val end = Math.max(firstName.lastIndexOf('/'), firstName.lastIndexOf(':') + 1)
                    if (end > 0) {
                        parentName = Uri.encode(firstName.substring(0, end))
                    }
                }
                if (parentName != null && parentName.isNotEmpty()) {
                    // The part after rawUri's last '/' is replaced by the encoded parent ID; a
                    // result equal to rawUri, meaning no higher parent, returns null.
                    val end = rawUri.lastIndexOf('/') + 1
                    if (end > 0) {
                        val s = rawUri.substring(0, end) + parentName
                        if (s != rawUri) return s
                    }
                }
            }
        } catch (tree: IllegalArgumentException) {
            // Tree URIs and URIs without permission end here and return null.
            Log.w(TAG, "Must not be a tree uri", tree)
        } catch (security: SecurityException) {
            Log.w(TAG, "Must not have permission for $rawUri", security)
        }

        return null
    }

    @JvmStatic
    @WorkerThread
    fun listDocuments(context: Context, rootUri: DocumentFile, parentRef: SafFile?, text: String?): List<SafFile> {
        val rootId = DocumentsContract.getDocumentId(rootUri.uri)
        val resolver = context.contentResolver
        val uri = rootUri.uri
        // Only the direct children of the document behind rootUri are queried, not a recursive
        // tree.
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, rootId)
        val results = ArrayList<SafFile>()
        var cursor: Cursor? = null
        try {
            var selection: String? = null
            var selectionArgs: Array<String>? = null
            // Non-blank text becomes a LIKE substring selection, which the provider may apply or
            // ignore.
            if (text != null && !text.isBlank()) {
                selection = "${DocumentsContract.Document.COLUMN_DISPLAY_NAME} LIKE ?"
                selectionArgs = arrayOf("%$text%")
            }

            cursor = resolver.query(childUri,
                    arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE,
                            DocumentsContract.Document.COLUMN_FLAGS), selection, selectionArgs, null)
            // Rows are then kept only on an exact, case-insensitive name match, so substring hits
            // from the selection are dropped.
            val matchAll = text == null || text.isBlank()
            while (cursor != null && cursor.moveToNext()) {
                // Cursor indices follow the projection order: 0 id, 1 name, 2 MIME type, 3 last
                // modified, 4 size, 5 flags.
                val displayName = cursor.getString(1)
                if (matchAll || displayName.equals(text, ignoreCase = true)) {
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                            cursor.getString(0))
                    val flags = cursor.getInt(5)
                    val mimeType = cursor.getString(2)
                    val isDir = mimeType == DocumentsContract.Document.MIME_TYPE_DIR
                    // Readability is checked against the tree URI, so it is the same for every
                    // row; writability comes from the FLAG_SUPPORTS_WRITE bit.
                    results.add(SafFile(docUri, displayName, parentRef,
                            !isDir, isDir, mimeType,
                            cursor.getLong(3), cursor.getLong(4),
                            context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED,
                            (flags and DocumentsContract.Document.FLAG_SUPPORTS_WRITE) == DocumentsContract.Document.FLAG_SUPPORTS_WRITE))
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and the rows collected so far are returned, possibly none.
            Log.w(TAG, "Failed query: $e")
        } finally {
            closeQuietly(cursor)
        }
        return results
    }

    /**
     * Returns the last element of the path as parsed by File; a null path gives null.
     */
    fun getNameFromPath(path: String?): String? {
        if (path == null) return null
        return File(path).name
    }

}
