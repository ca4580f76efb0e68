/*
 * Shows report item models in a RecyclerView, one ReportItemView per row bound to the model at its
 * position; row creation, counting and taps come from the base adapter.
 */
package hu.jalvera.bdk.view.adapters

import android.view.ViewGroup
import hu.jalvera.bdk.itemmodel.ReportItemItemModel
import hu.jalvera.bdk.view.itemView.ReportItemView

class ReportItemAdapter(private val reportItems: ArrayList<ReportItemItemModel>) : BaseAdapter<ReportItemView, ReportItemItemModel>(reportItems) {

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): ReportItemView {
        return ReportItemView(parent.context)
    }

    override fun onBindViewHolder(holder: BaseAdapter.BaseViewHolder<ReportItemView>, position: Int) {
        holder.view.bind(reportItems[position])
    }
}
