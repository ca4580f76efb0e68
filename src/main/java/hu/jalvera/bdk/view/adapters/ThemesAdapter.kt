/*
 * Shows theme item models in a RecyclerView, one ThemeItemView per row bound to the model at its
 * position, with taps reported through the base adapter's listener.
 */
package hu.jalvera.bdk.view.adapters

import android.view.ViewGroup
import hu.jalvera.bdk.itemmodel.ThemeItemModel
import hu.jalvera.bdk.view.itemView.ThemeItemView

class ThemesAdapter(private val items: ArrayList<ThemeItemModel>) : BaseAdapter<ThemeItemView, ThemeItemModel>(items) {

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): ThemeItemView {
        return ThemeItemView(parent.context)
    }

    override fun onBindViewHolder(holder: BaseAdapter.BaseViewHolder<ThemeItemView>, position: Int) {
        holder.view.bind(items[position])
    }
}
