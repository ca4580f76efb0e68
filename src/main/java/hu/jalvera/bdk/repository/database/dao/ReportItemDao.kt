/*
 * Keeps ReportItem rows: observers get the whole table as LiveData, inserts overwrite rows with
 * matching keys, and delete empties it.
 */
package hu.jalvera.bdk.repository.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import hu.jalvera.bdk.repository.model.reports.ReportItem

@Dao
interface ReportItemDao {
	@Query("SELECT * FROM ReportItem")
	fun getReportItems(): LiveData<List<ReportItem>>

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertReportItems(reportItems: List<ReportItem>?)

	@Query("DELETE FROM ReportItem")
	fun deleteReportItems()
}
