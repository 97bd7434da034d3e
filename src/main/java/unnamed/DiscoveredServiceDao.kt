/*
 * Room access to remembered services: an insert overwrites the row with the same uuid, and reads
 * list the most recently updated first.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DiscoveredServiceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertServices(vararg services: DiscoveredService)

    @Query("SELECT * FROM DiscoveredService ORDER BY updated DESC")
    fun getServices(): List<DiscoveredService>
}
