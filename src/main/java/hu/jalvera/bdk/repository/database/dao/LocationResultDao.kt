/*
 * Caches LocationResult rows by place id, replacing on key conflict, and clears the whole table at
 * once.
 */
package hu.jalvera.bdk.repository.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import hu.jalvera.bdk.repository.model.googlemaps.LocationResult

@Dao
interface LocationResultDao {
	/**
	 * The LiveData re-emits whenever the table changes, and emits null while no row matches
	 * placeId.
	 */
	@Query("SELECT * FROM LocationResult WHERE placeId == :placeId")
	fun getLocationResultByPlaceId(placeId: String): LiveData<LocationResult>

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insert(locationResult: LocationResult)

	@Query("DELETE FROM LocationResult")
	fun deleteAll()
}
