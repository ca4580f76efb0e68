/*
 * Shows actuality item models in a RecyclerView, creating one ActualityItemView per row and
 * binding it to the model at the row's position, while taps are handled by the base adapter.
 */
package hu.jalvera.bdk.view.adapters

import android.view.ViewGroup
import hu.jalvera.bdk.itemmodel.ActualityItemModel
import hu.jalvera.bdk.view.itemView.ActualityItemView

class ActualitiesAdapter(private val actualityItemModels: ArrayList<ActualityItemModel>) : BaseAdapter<ActualityItemView, ActualityItemModel>(actualityItemModels) {

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): ActualityItemView {
        return ActualityItemView(parent.context)
    }

    override fun onBindViewHolder(holder: BaseAdapter.BaseViewHolder<ActualityItemView>, position: Int) {
        holder.view.bind(actualityItemModels[position])
    }
}
