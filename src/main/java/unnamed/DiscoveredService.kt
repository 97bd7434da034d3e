package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A cast device service found on the network (or added by hand), remembered between runs so it
 * can be offered before discovery finds it again.
 */
@Entity
data class DiscoveredService(
    @PrimaryKey
    val uuid: String,
    val serviceFilter: String?,
    val ipAddress: String?,
    val port: Int,
    val location: String?,
    val added: Long = System.currentTimeMillis(),
    var updated: Long = System.currentTimeMillis(),
    val addedManually: Boolean = false
)
