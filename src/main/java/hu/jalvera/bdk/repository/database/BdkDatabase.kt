/*
 * Defines the Room database that holds the five entity tables and exposes one DAO per table;
 * AndroidTypeConverters supplies the column conversions for entity field types.
 */
package hu.jalvera.bdk.repository.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import hu.jalvera.bdk.repository.database.dao.ImageFileDao
import hu.jalvera.bdk.repository.database.dao.LocationResultDao
import hu.jalvera.bdk.repository.database.dao.ReportItemDao
import hu.jalvera.bdk.repository.database.dao.ReportUploadDataDao
import hu.jalvera.bdk.repository.database.dao.UserItemDao
import hu.jalvera.bdk.repository.model.ImageFile
import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.repository.model.UserItem
import hu.jalvera.bdk.repository.model.googlemaps.LocationResult
import hu.jalvera.bdk.repository.model.reports.ReportItem

/**
 * Version stays at 1 with schema export off, so changing any listed entity needs a version bump
 * and a migration, otherwise Room fails when opening an existing database.
 */
@Database(entities = [UserItem::class, LocationResult::class, ReportItem::class, ImageFile::class,
	ReportUploadData::class], version = 1, exportSchema = false)
@TypeConverters(AndroidTypeConverters::class)
abstract class BdkDatabase : RoomDatabase() {
	abstract fun userItemDao(): UserItemDao
	abstract fun locationResultDao(): LocationResultDao
	abstract fun reportItemDao(): ReportItemDao
	abstract fun imageFileDao(): ImageFileDao
	abstract fun reportUploadDataDao(): ReportUploadDataDao
}
