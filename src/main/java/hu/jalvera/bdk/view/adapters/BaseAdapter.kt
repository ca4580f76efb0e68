/*
 * Shared RecyclerView adapter base: subclasses supply the row view and its binding, while this
 * class counts rows from the given list and wires an optional selection callback onto each new
 * row.
 */
package hu.jalvera.bdk.view.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<V : View, VM>(private val itemList: ArrayList<VM>) : RecyclerView.Adapter<BaseAdapter.BaseViewHolder<V>>() {

    var onItemSelectedListener: ((Int, VM) -> Unit)? = null

    abstract fun onCreateItemView(parent: ViewGroup, viewType: Int): V

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<V> {
        val holder = BaseViewHolder(onCreateItemView(parent, viewType))

        // The listener is read only when a row is created, so it must be set before the list is
        // shown; rows already created keep the old listener or none.
        onItemSelectedListener?.apply {
            holder.view.setOnClickListener {
                // A tap while the row has no position (right after a data change, or while it is
                // removed) is ignored.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                holder.view.isSelected = !holder.view.isSelected
                invoke(holder.adapterPosition, itemList[holder.adapterPosition])
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    class BaseViewHolder<V : View>(val view: V) : RecyclerView.ViewHolder(view)
}
