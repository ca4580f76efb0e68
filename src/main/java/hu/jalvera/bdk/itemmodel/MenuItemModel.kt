/*
 * Holds the title text that MenuItemView shows for one drawer menu row.
 */
package hu.jalvera.bdk.itemmodel

data class MenuItemModel(val title: String)
