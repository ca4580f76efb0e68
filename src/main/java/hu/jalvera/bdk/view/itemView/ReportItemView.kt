/*
 * Builds a report row from item_report. bind fills in its type picture, photo, date and address,
 * and chooses the status wording and colour from the model's Status.
 */
package hu.jalvera.bdk.view.itemView

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import hu.jalvera.bdk.R
import hu.jalvera.bdk.extension.dpToPixel
import hu.jalvera.bdk.extension.getColor
import hu.jalvera.bdk.extension.inflate
import hu.jalvera.bdk.itemmodel.ReportItemItemModel
import hu.jalvera.bdk.repository.model.enumeration.Status

/**
 * A report of the user's list: type picture, photo, date, address and status.
 */
class ReportItemView(context: Context) : LinearLayout(context) {

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = dpToPixel(12f).toInt()
        setPadding(padding, padding, padding, padding)
        inflate(R.layout.item_report)
    }

    fun bind(itemModel: ReportItemItemModel) {
        // The type picture arrives as a ready drawable, while the photo comes as a URL that
        // SimpleDraweeView loads.
        findViewById<ImageView>(R.id.reportTypeImage).setImageDrawable(itemModel.typeImageDrawable)
        findViewById<SimpleDraweeView>(R.id.reportImage).setImageURI(itemModel.reportImageUrl)
        findViewById<TextView>(R.id.reportDate).text = itemModel.date
        findViewById<TextView>(R.id.reportAddress).text = itemModel.address
        findViewById<TextView>(R.id.reportStatus).apply {
            // Same wording and colours as the report's detail screen
            if (itemModel.status == Status.FAULTY) {
                // Text and colour are set together in each branch, so a recycled row never keeps
                // the colour left by the previous report.
                setText(R.string.status_work_in_progress)
                setTextColor(getColor(R.color.colorStatusWorkInProgress))
            } else {
                setText(R.string.status_eliminated)
                setTextColor(getColor(R.color.colorStatusEliminated))
            }
        }
    }
}
