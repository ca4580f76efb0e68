/*
 * Helpers that reset the navigation back stack and log analytics events keyed by enum names.
 */
package hu.jalvera.bdk.extension

import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import hu.jalvera.bdk.R
import hu.jalvera.bdk.enums.analytics.EventName
import hu.jalvera.bdk.enums.analytics.PropertyName
import hu.jalvera.bdk.enums.analytics.PropertyValue

fun NavController.clearStackToDestination(@IdRes destination: Int) {
    // The inclusive pop-up to the graph root empties the back stack first, so the destination
    // becomes its only entry.
    this.navigate(destination, null, NavOptions.Builder().setPopUpTo(R.id.main_nav_graph, true).build())
}

fun FirebaseAnalytics.logEvent(event: EventName, vararg params: Pair<out PropertyName, out PropertyValue>) =
    this.logEvent(event.value, ParametersBuilder().apply {
        // Each pair becomes one parameter built from its enum values; a repeated property name
        // overwrites the earlier value in the bundle.
        params.forEach { param(it.first.value, it.second.value) }
    }.bundle)
