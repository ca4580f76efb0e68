/*
 * Activity helpers that show a themed error dialog, fetch an activity-scoped ViewModel and look up
 * the input method service. Both showError forms build the same dialog and differ only in where
 * the message text comes from.
 */
package hu.jalvera.bdk.extension

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import hu.jalvera.bdk.R

fun Activity.showError(message: String?) {
    AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
        .setTitle(R.string.error_alert_title)
        .setIcon(R.drawable.ic_baseline_error_outline_24)
        .setMessage(message)
        .create()
        .show()
}

fun Activity.showError(@StringRes stringRes: Int) {
    AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
        .setTitle(R.string.error_alert_title)
        .setIcon(R.drawable.ic_baseline_error_outline_24)
        .setMessage(getString(stringRes))
        .create()
        .show()
}

/**
 * ViewModelProvider(this) uses the activity's store, so each call with the same VM class returns
 * the same instance until the activity finishes.
 */
inline fun <reified VM : ViewModel> FragmentActivity.getViewModel(): VM {
    val viewModelProvider = ViewModelProvider(this)
    return viewModelProvider.get(VM::class.java)
}

fun Activity.getInputMethodManager() =
    this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
