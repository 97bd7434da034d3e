/*
 * Holds a fixed snapshot of one storage-access-framework document: its uri, name, kind, type,
 * timestamps, size and access flags, plus a link to a parent entry so entries can form a tree.
 * Only parent can change after construction, and equality, hashing and printing all use every
 * field, including the parent.
 */
package unnamed

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.bratavex.android.utils.FileUtils

class SafFile(val uri: Uri, val name: String, var parent: SafFile?, val isFile: Boolean, val isDirectory: Boolean, val type: String?, val lastModified: Long, val length: Long, val canRead: Boolean, val canWrite: Boolean) {

    /**
     * Reads each property from the DocumentFile once, so the entry keeps these values even if the
     * document changes later.
     */
    constructor(file: DocumentFile, parent: SafFile?) : this(file.getUri(), FileUtils.getDocumentFileName(file), parent, file.isFile(), file.isDirectory(), file.getType(), file.lastModified(), file.length(), file.canRead(), file.canWrite())

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is SafFile -> return false
            uri != other.uri -> return false
            this.name != other.name -> return false
            // Parents are compared with their own equals, so two entries are equal only when their
            // whole ancestor chains match field by field.
            parent != other.parent -> return false
            isFile != other.isFile -> return false
            isDirectory != other.isDirectory -> return false
            type != other.type -> return false
            lastModified != other.lastModified -> return false
            length != other.length -> return false
            canRead != other.canRead -> return false
            canWrite != other.canWrite -> return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + name.hashCode()
        // The parent is hashed recursively, so reassigning parent while the entry sits in a hash
        // set or map changes its hash.
        result = 31 * result + if (parent != null) parent.hashCode() else 0
        result = 31 * result + if (this.isFile) 1 else 0
        result = 31 * result + if (this.isDirectory) 1 else 0
        result = 31 * result + if (type != null) type.hashCode() else 0
        result = 31 * result + lastModified.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + if (this.canRead) 1 else 0
        result = 31 * result + if (canWrite) 1 else 0
        return result
    }

    override fun toString(): String {
        return "SAFFile(uri=$uri, name=$name, parent=$parent, isFile=$isFile, isDirectory=$isDirectory, type=$type, lastModified=$lastModified, length=$length, canRead=$canRead, canWrite=$canWrite)"
    }
}
