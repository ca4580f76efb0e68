/*
 * Reads and writes the UserItem row and can also clear every user-related table together.
 */
package hu.jalvera.bdk.repository.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import hu.jalvera.bdk.repository.model.UserItem

@Dao
interface UserItemDao {
	@Query("SELECT * FROM UserItem")
	fun getUserItem(): LiveData<UserItem>

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertUserItem(userItem: UserItem)

	@Query("DELETE FROM UserItem")
	fun deleteUserItem()

	@Query("DELETE FROM ReportItem")
	fun deleteAllReportItem()

	@Query("DELETE FROM ImageFile")
	fun deleteImageFile()

	@Query("DELETE FROM LocationResult")
	fun deleteLocationResult()

	@Query("DELETE FROM ReportUploadData")
	fun deleteReportUploadData()

	/**
	 * Runs the five table clears inside one Room transaction, so either all five tables end empty
	 * or, if one delete throws, none of the deletes is kept.
	 */
	@Transaction
	fun deleteAllUserData() {
		deleteUserItem()
		deleteAllReportItem()
		deleteImageFile()
		deleteLocationResult()
		deleteReportUploadData()
	}
}
