package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id defaults to 0 so Room assigns one on insert; added and updated default to the time the object
 * is constructed.
 */
@Entity
class Playlist(
    val title: String,

    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    var autoRemovePlayed: Boolean = false,
    val added: Long = System.currentTimeMillis(),
    val updated: Long = System.currentTimeMillis()
    ) {

    /**
     * Two instances with the same id but a different title, flag or timestamp are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Playlist

        if (title != other.title) return false
        if (id != other.id) return false
        if (autoRemovePlayed != other.autoRemovePlayed) return false
        if (added != other.added) return false
        return updated == other.updated
    }

    /**
     * The hash combines the same fields that equals compares, so equal playlists always hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + autoRemovePlayed.hashCode()
        result = 31 * result + added.hashCode()
        result = 31 * result + updated.hashCode()
        return result
    }

    override fun toString(): String {
        return "Playlist(title=$title, id=$id, autoRemovePlayed=$autoRemovePlayed, added=$added, updated=$updated)"
    }
}
