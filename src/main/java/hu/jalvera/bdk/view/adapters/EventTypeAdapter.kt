/*
 * Lists event types as selectable rows; setSelectedEventType marks the row matching a type and
 * redraws every row.
 */
package hu.jalvera.bdk.view.adapters

import android.view.ViewGroup
import hu.jalvera.bdk.itemmodel.EventTypeItemModel
import hu.jalvera.bdk.repository.model.enumeration.EventType
import hu.jalvera.bdk.view.itemView.EventTypeItemView

class EventTypeAdapter(private val items: ArrayList<EventTypeItemModel>) : BaseAdapter<EventTypeItemView, EventTypeItemModel>(items) {

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): EventTypeItemView {
        return EventTypeItemView(parent.context)
    }

    override fun onBindViewHolder(holder: BaseAdapter.BaseViewHolder<EventTypeItemView>, position: Int) {
        holder.view.bind(items[position])
    }
    
    fun setSelectedEventType(eventType: EventType) {
        // Only items equal to the given type end up selected and all others are cleared; with no
        // match, none stays selected.
        items.forEach { it.isSelected = it.eventType == eventType }
        notifyDataSetChanged()
    }
}
