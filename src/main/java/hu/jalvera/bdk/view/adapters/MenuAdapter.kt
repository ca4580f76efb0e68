/*
 * Shows menu item models in a RecyclerView, one MenuItemView per row bound to the model at its
 * position, with taps reported through the base adapter's listener.
 */
package hu.jalvera.bdk.view.adapters

import android.view.ViewGroup
import hu.jalvera.bdk.itemmodel.MenuItemModel
import hu.jalvera.bdk.view.itemView.MenuItemView

class MenuAdapter(private val items: ArrayList<MenuItemModel>) : BaseAdapter<MenuItemView, MenuItemModel>(items) {

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): MenuItemView {
        return MenuItemView(parent.context)
    }

    override fun onBindViewHolder(holder: BaseAdapter.BaseViewHolder<MenuItemView>, position: Int) {
        holder.view.bind(items[position])
    }
}
