/*
 * Keeps the access token and FCM token in SharedPreferences; getters read the stored value on
 * every access.
 */
package hu.jalvera.bdk

import android.content.SharedPreferences

class BDKPreferences(private val sharedPreferences: SharedPreferences) {

    var accessToken: String?
        get() = sharedPreferences.getString(ACCESS_TOKEN_KEY, null)
        set(value) {
            // apply() writes to disk asynchronously, but the new value is readable at once;
            // passing null removes the key.
            sharedPreferences.edit().putString(ACCESS_TOKEN_KEY, value).apply()
        }


    var FCMToken: String?
        get() = sharedPreferences.getString(FCM_TOKEN_KEY, null)
        set(value) {
            sharedPreferences.edit().putString(FCM_TOKEN_KEY, value).apply()
        }

    private companion object {
        @Deprecated("") private const val ACCESS_TOKEN_KEY = "ACCESS_TOKEN_KEY"
        @Deprecated("") private const val FCM_TOKEN_KEY = "FCM_TOKEN_KEY"
    }

}
