/*
 * Holds ReportUploadData rows: insert overwrites a row with the same key, get reads synchronously
 * off the main thread, and delete clears the table.
 */
package hu.jalvera.bdk.repository.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import hu.jalvera.bdk.repository.model.ReportUploadData

@Dao
interface ReportUploadDataDao {
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insert(reportUploadData: ReportUploadData)

	@Query("SELECT * FROM ReportUploadData")
	fun get(): ReportUploadData

	@Query("DELETE FROM ReportUploadData")
	fun delete()
}
