/*
 * Stores ImageFile rows: insert overwrites a row with the same primary key, get reads
 * synchronously, and delete clears the table.
 */
package hu.jalvera.bdk.repository.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import hu.jalvera.bdk.repository.model.ImageFile

@Dao
interface ImageFileDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insert(imageFile: ImageFile)

	@Query("SELECT * FROM ImageFile")
	fun get(): ImageFile

	@Query("DELETE FROM ImageFile")
	fun delete()
}
