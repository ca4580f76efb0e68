/*
 * Shows prediction item models in a RecyclerView, one PredictionItemView per row bound to the
 * model at its position; row creation, counting and taps come from the base adapter.
 */
package hu.jalvera.bdk.view.adapters

import android.view.ViewGroup
import hu.jalvera.bdk.itemmodel.PredictionItemModel
import hu.jalvera.bdk.view.itemView.PredictionItemView

class PredictionsAdapter(private val items: ArrayList<PredictionItemModel>) :
    BaseAdapter<PredictionItemView, PredictionItemModel>(items) {

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): PredictionItemView {
        return PredictionItemView(parent.context)
    }

    override fun onBindViewHolder(holder: BaseAdapter.BaseViewHolder<PredictionItemView>, position: Int) {
        holder.view.bind(items[position])
    }
}
