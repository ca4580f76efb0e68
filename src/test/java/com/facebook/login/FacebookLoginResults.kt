package com.facebook.login

import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import java.util.UUID

/**
 * The result intents that the Facebook SDK's own login activity returns, built with the SDK's own
 * (package-private) classes; the sign-in service itself is not rebuilt.
 */
object FacebookLoginResults {
    /**
     * The token is granted only the email permission. The application id comes from the
     * initialized SDK.
     */
    fun success(token: String): Intent = intentOf(LoginClient.Result.createTokenResult(request(), AccessToken(
        token, FacebookSdk.getApplicationId(), "10001", listOf("email"), null, null,
        AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)))

    fun cancel(): Intent = intentOf(LoginClient.Result.createCancelResult(request(), "User canceled log in."))

    /**
     * Each request gets a new random id.
     */
    private fun request() = LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK, setOf("email"),
        DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), UUID.randomUUID().toString())

    /**
     * The result travels under LoginFragment.RESULT_KEY, as in the SDK's own login result.
     */
    private fun intentOf(result: LoginClient.Result) =
        Intent().putExtras(Bundle().apply { putParcelable(LoginFragment.RESULT_KEY, result) })
}
