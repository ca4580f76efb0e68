/*
 * Row data for one report; every field except status is nullable, so consumers must handle a
 * missing drawable, image, date or address.
 */
package hu.jalvera.bdk.itemmodel

import android.graphics.drawable.Drawable
import hu.jalvera.bdk.repository.model.enumeration.Status

data class ReportItemItemModel(val typeImageDrawable: Drawable?,
                               val reportImageUrl: String?,
                               val date: String?,
                               val address: String?,
                               val status: Status)
