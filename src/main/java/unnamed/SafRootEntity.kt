package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A folder the user picked through the storage access framework, kept as a shortcut: its title
 * and the tree uri it was granted.
 */
@Entity(tableName = "SAF_Root")
data class SafRootEntity(
    val title: String,
    val uri: String,
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val added: Long = System.currentTimeMillis(),
    val updated: Long = System.currentTimeMillis()
)
