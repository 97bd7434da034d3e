/*
 * Room table row for one entry in a playlist: a video address with its MIME type, display text,
 * optional request headers and a position. The foreign key ties each row to a Playlist id, and
 * deleting that playlist also deletes its rows. Identity is the pair of playlist id and row id,
 * not the content, and added and updated default to the construction time.
 */
package unnamed

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(
        foreignKeys = [ForeignKey(
                entity = Playlist::class,
                parentColumns = ["id"],
                childColumns = ["playlistID"],
                onDelete = ForeignKey.CASCADE,
        )])
class PlaylistItem(
    val playlistID: Long,
    var title: String,
    var position: Int,
    var videoAddress: String,
    var mimeType: String?,
    var secureURI: Boolean,
    var poster: String? = null,
    var headers: Map<String, String>? = null,
    var pageTitle: String? = null,
    var webPageAddress: String? = null,
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var added: Long = System.currentTimeMillis(),
    var updated: Long = System.currentTimeMillis(),
) {
    /**
     * Equal only when both objects are exactly PlaylistItem, not subclasses, with the same
     * playlistID and id. For example, two unsaved items in playlist 5 both have id 0 and compare
     * equal even with different titles.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (PlaylistItem::class.java != other?.javaClass) {
            return false
        }
        other as PlaylistItem
        return if (playlistID != other.playlistID) {
            false
        } else id == other.id
    }

    /**
     * Uses the same two fields as equals, so equal items share a hash. For example, playlistID 5
     * and id 7 give 31*5 + 7 = 162.
     */
    override fun hashCode(): Int {
        var result = playlistID.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }

    override fun toString(): String = "PlaylistItem(playlistID=$playlistID, title=$title, " +
            "position=$position, videoAddress=$videoAddress, mimeType=$mimeType, " +
            "secureURI=$secureURI, poster=$poster, headers=$headers, pageTitle=$pageTitle, " +
            "webPageAddress=$webPageAddress, id=$id, added=$added, updated=$updated)"
}
