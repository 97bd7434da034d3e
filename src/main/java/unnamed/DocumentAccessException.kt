package unnamed

import android.net.Uri

/** A document tree the app can no longer open (its access grant is gone); uri names it. */
class DocumentAccessException(val uri: Uri, message: String) : Exception(message)
