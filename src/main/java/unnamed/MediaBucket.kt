package unnamed

/**
 * One MediaStore bucket (a folder holding media): its BUCKET_ID and BUCKET_DISPLAY_NAME.
 */
data class MediaBucket(val id: Int, val name: String)

/** Told the bucket the user picked in a folder list; null means all folders. */
interface BucketSelectionListener {
    fun onBucketSelected(bucket: MediaBucket?)
}
