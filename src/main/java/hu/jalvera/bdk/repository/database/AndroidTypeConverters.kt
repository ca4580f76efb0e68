/*
 * Lets Room keep a list of theme categories in one text column, joining the enum names with commas
 * when writing and splitting them again when reading.
 */
package hu.jalvera.bdk.repository.database

import androidx.room.TypeConverter
import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory

/**
 * Stores the user's theme categories as their names joined by commas.
 */
class AndroidTypeConverters {

    @TypeConverter
    fun themeCategoriesToString(themeCategories: ArrayList<ThemeCategory>?): String? =
        themeCategories?.joinToString(",") { it.name }

    /**
     * Empty pieces are filtered out before valueOf, which throws for a name that is no
     * ThemeCategory constant; null stays null in both directions.
     */
    @TypeConverter
    fun stringToThemeCategories(value: String?): ArrayList<ThemeCategory>? =
        value?.split(",")?.filter { it.isNotEmpty() }?.mapTo(ArrayList()) { ThemeCategory.valueOf(it) }
}
