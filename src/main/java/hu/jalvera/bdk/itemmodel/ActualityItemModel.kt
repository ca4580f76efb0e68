/*
 * Immutable holder for one news item's title, description, image address, content, date and link,
 * all stored as strings.
 */
package hu.jalvera.bdk.itemmodel

data class ActualityItemModel(val title: String,
                              val description: String,
                              val imageUrl: String,
                              val content: String,
                              val date: String,
                              val link: String)
