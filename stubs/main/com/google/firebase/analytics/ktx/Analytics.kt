// Stand-in for the two members of firebase-analytics-ktx that the app uses (Firebase.analytics and
// ParametersBuilder): no registry serves that library at a version that fits firebase-analytics
// 17.4.0. Both hand on to the real FirebaseAnalytics.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.app

/**
 * The FirebaseAnalytics instance of the default FirebaseApp.
 */
val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(Firebase.app.applicationContext)

/**
 * Collects event parameters into the bundle that FirebaseAnalytics.logEvent takes.
 */
class ParametersBuilder {
    val bundle = Bundle()

    // Only String values here; the library's builder also takes Long, Double and Bundle values.
    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
