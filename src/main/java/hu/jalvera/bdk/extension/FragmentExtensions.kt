/*
 * Fragment helpers for ViewModel lookup, alert dialogs, colours and hiding the keyboard.
 * ViewModels come either from the fragment's own store or from the host activity's, and every
 * dialog helper uses one theme. The dialog and ViewModel helpers call requireContext or
 * requireActivity, so they throw if the fragment is not attached.
 */
package hu.jalvera.bdk.extension

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import hu.jalvera.bdk.R

inline fun <reified VM : ViewModel> Fragment.getViewModel(): VM {
    val viewModelProvider = ViewModelProvider(this)
    return viewModelProvider.get(VM::class.java)
}

/**
 * Scoped to the host activity, so all fragments of that activity, and the activity's own
 * getViewModel, get the same instance for a given class.
 */
inline fun <reified VM : ViewModel> Fragment.getSharedViewModel(): VM {
    val viewModelProvider = ViewModelProvider(requireActivity())
    return viewModelProvider.get(VM::class.java)
}

fun Fragment.showError(message: String?) {
    AlertDialog.Builder(this.requireContext(), R.style.Theme_AppCompat_Light_Dialog_Alert)
        .setTitle(R.string.error_alert_title)
        .setIcon(R.drawable.ic_baseline_error_outline_24)
        .setMessage(message)
        .create()
        .show()
}

fun Fragment.showError(@StringRes stringRes: Int) {
    AlertDialog.Builder(this.requireContext(), R.style.Theme_AppCompat_Light_Dialog_Alert)
        .setTitle(R.string.error_alert_title)
        .setIcon(R.drawable.ic_baseline_error_outline_24)
        .setMessage(getString(stringRes))
        .create()
        .show()
}

/**
 * Unlike showError, this sets no title or icon, only the message.
 */
fun Fragment.showMessage(message: String?) {
    AlertDialog.Builder(this.requireContext(), R.style.Theme_AppCompat_Light_Dialog_Alert)
        .setMessage(message)
        .create()
        .show()
}

fun Fragment.showMessage(@StringRes stringRes: Int) {
    AlertDialog.Builder(this.requireContext(), R.style.Theme_AppCompat_Light_Dialog_Alert)
        .setMessage(getString(stringRes))
        .create()
        .show()
}

fun Fragment.getColor(@ColorRes colorResourceId: Int) =
    ResourcesCompat.getColor(resources, colorResourceId, null)

fun Fragment.hideKeyboard() {
    activity?.let { activity ->
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.let {
            // With nothing focused, a new View's window token is used instead; the flag 0 asks for
            // no special hide conditions.
            it.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
        }
    }
}
