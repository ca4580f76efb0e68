/*
 * Selectable event type entry; isSelected is the only var, so selection can be toggled in place.
 */
package hu.jalvera.bdk.itemmodel

import hu.jalvera.bdk.repository.model.enumeration.EventType

data class EventTypeItemModel(val labelId: Int,
                              val imageId: Int,
                              val eventType: EventType,
                              var isSelected: Boolean)
