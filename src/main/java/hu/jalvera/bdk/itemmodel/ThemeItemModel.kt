/*
 * Immutable theme choice; changing isSelected requires a new instance, for example through copy.
 */
package hu.jalvera.bdk.itemmodel

import hu.jalvera.bdk.repository.model.enumeration.ThemeCategory

data class ThemeItemModel(val themeCategory: ThemeCategory,
                          val title: String,
                          val isSelected: Boolean)
