/*
 * Drives the account screens end to end under Robolectric against the harness's local server. Each
 * test builds the state it needs, usually an account registered on the server and then a launched
 * activity. It then checks the outcome through visible texts, dialog messages, the current
 * navigation destination, stored preferences and what the server recorded. tearDown closes the
 * harness after every test.
 */
package hu.jalvera.bdk

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.facebook.login.FacebookLoginResults
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own harness
     * with a freshly started server.
     */
    private val app = AppHarness().startServer()
    private val email = "teszt@example.com"

    @After
    fun tearDown() = app.close()

    private fun drawer() = app.activity.findViewById<DrawerLayout>(R.id.drawerLayout)

    /**
     * The drawer opens from the end side and stays locked closed until a stored user exists, so
     * these tests treat this lock as the sign of being logged out.
     */
    private fun drawerLocked() = drawer().getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED

    private fun string(id: Int) = app.activity.getString(id)

    @Test
    fun startRoutesByStoredUser() {
        // With no stored user the splash routes to authentication, which shows both buttons and
        // both sign-in images, with the drawer locked and the menu button gone.
        app.launch()
        app.awaitDestination(R.id.authenticationFragment)
        assertTrue(app.visibleTexts().containsAll(listOf("Bejelentkezés", "Regisztráció",
            "[kép: Bejelentkezés Google-fiókkal]", "[kép: Bejelentkezés Facebookkal]")))
        assertTrue(drawerLocked())
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.navigationButton).visibility)

        // Registering and logging in stores the user, so the next launch routes straight to home
        // with the drawer unlocked.
        app.registerAccount(email)
        app.logIn(email)
        app.launch()
        app.awaitDestination(R.id.homeFragment)
        assertFalse(drawerLocked())
    }

    @Test
    fun emailLoginStoresTokenOpensHomeAndSendsFcmToken() {
        app.registerAccount(email)
        app.launch()
        // The FCM token is stored before logging in; the check then polls until the server holds
        // this token for the account, because it arrives asynchronously after login.
        app.get<BDKPreferences>().FCMToken = "fcm-token-1"
        app.logIn(email)
        assertTrue(app.get<BDKPreferences>().accessToken != null)
        assertTrue(app.waitUntil { app.server.fcmTokenOf(email) == "fcm-token-1" })
    }

    @Test
    fun loginValidationAndRejectedCredentials() {
        app.registerAccount(email)
        app.launch()
        app.awaitDestination(R.id.authenticationFragment)
        // The first click opens the login screen and the second submits the empty form, which is
        // refused with focus moved to the email field.
        app.click(R.id.loginButton)
        app.click(R.id.loginButton)
        assertEquals(string(R.string.invalid_email_or_password), app.takeDialogMessage())
        assertTrue(app.view<EditText>(R.id.emailEditText).isFocused)
        // With only the email filled in, the same message comes back and focus moves to the
        // password field.
        app.type(R.id.emailEditText, email)
        app.click(R.id.loginButton)
        assertEquals(string(R.string.invalid_email_or_password), app.takeDialogMessage())
        assertTrue(app.view<EditText>(R.id.passwordEditText).isFocused)
        // An unknown address and a wrong password both get user_not_exists, and the app stays on
        // the login screen.
        for ((address, password) in listOf("nincs@example.com" to AppHarness.PASSWORD, email to "rossz1234")) {
            app.type(R.id.emailEditText, address)
            app.type(R.id.passwordEditText, password)
            app.click(R.id.loginButton)
            assertEquals(string(R.string.user_not_exists), app.takeDialogMessage())
            assertEquals(R.id.loginFragment, app.destination())
        }
    }

    /**
     * Sets every field and the privacy checkbox before submitting, so each loop case below states
     * the whole form.
     */
    private fun fillRegistration(name: String, address: String, password: String, confirmation: String, accept: Boolean) {
        app.type(R.id.nameEditText, name)
        app.type(R.id.emailEditText, address)
        app.type(R.id.passwordEditText, password)
        app.type(R.id.confirmPasswordEditText, confirmation)
        app.view<android.widget.CheckBox>(R.id.privacyPolicyCheckBox).isChecked = accept
        app.click(R.id.registrationButton)
    }

    @Test
    fun registrationOpensThanksWhichLogsTheNewUserIn() {
        val console = System.out
        val log = ByteArrayOutputStream()
        // System.out is captured so the request log can be searched afterwards; the finally block
        // restores the console even when an assertion fails.
        System.setOut(PrintStream(log, true))
        try {
            app.launch()
            app.awaitDestination(R.id.authenticationFragment)
            app.click(R.id.registrationButton)
            fillRegistration("Új Felhasználó", email, AppHarness.PASSWORD, AppHarness.PASSWORD, true)
            app.awaitDestination(R.id.thanksForRegistrationFragment)
            assertTrue(app.server.userExists(email))
            // The thanks screen's next button logs the new user in, which leads to home with the
            // drawer unlocked.
            app.click(R.id.nextButton)
            app.awaitDestination(R.id.homeFragment)
            assertTrue(app.waitUntil { !drawerLocked() })
        } finally {
            System.setOut(console)
        }
        // The requests are logged, but not the password that registration and login send.
        assertTrue(log.toString().contains("/api/login?email="))
        assertFalse(log.toString().contains(AppHarness.PASSWORD))
    }

    @Test
    fun registrationValidationAndServerRejections() {
        app.registerAccount(email)
        app.launch()
        app.awaitDestination(R.id.authenticationFragment)
        app.click(R.id.registrationButton)
        val good = AppHarness.PASSWORD
        // Each case blanks or breaks exactly one input: name, email, password, confirmation, a
        // confirmation that differs, or the unticked privacy box.
        val missingOrBad = listOf(
            arrayOf("", "uj@example.com", good, good, true), arrayOf("Név", "", good, good, true),
            arrayOf("Név", "uj@example.com", "", good, true), arrayOf("Név", "uj@example.com", good, "", true),
            arrayOf("Név", "uj@example.com", good, "masik1234", true), arrayOf("Név", "uj@example.com", good, good, false))
        for (case in missingOrBad) {
            fillRegistration(case[0] as String, case[1] as String, case[2] as String, case[3] as String, case[4] as Boolean)
            // The case's values serve as the assertion message, so a failure names the case that
            // broke.
            assertEquals(case.joinToString(), string(R.string.missing_or_bad_data), app.takeDialogMessage())
        }
        // The server rejects these forms: a malformed email shows the HTTP reason "Bad Request" as
        // is, and a weak password and the already registered email each get their own message,
        // while the app stays on registration.
        val serverAnswers = listOf(
            arrayOf("nem-email", good, "Bad Request"),
            arrayOf("uj@example.com", "abcdefgh", string(R.string.password_difficulty_error)),
            arrayOf(email, good, string(R.string.user_already_exists)))
        for ((address, password, message) in serverAnswers) {
            fillRegistration("Név", address, password, password, true)
            assertEquals(message, app.takeDialogMessage())
            assertEquals(R.id.registrationFragment, app.destination())
        }
    }

    @Test
    fun privacyDocumentsAreDownloadedAndPaged() {
        app.launch()
        app.awaitDestination(R.id.authenticationFragment)
        app.click(R.id.registrationButton)
        // Leaving a document that could not be fetched.
        app.server.stop()
        // With the server stopped, each link shows network_error, and back returns to
        // registration.
        for (link in listOf(R.id.privacyPolicyLink, R.id.privacyNoticeLink)) {
            app.click(link)
            assertEquals(string(R.string.network_error), app.takeDialogMessage())
            app.activity.onBackPressed()
            app.awaitDestination(R.id.registrationFragment)
        }
        app.startServer()
        // Each document is saved into the cache directory and paged one at a time. The indicator
        // first reads "1 / pages", a drag from 500 to 100 turns to page 2, and the reverse drag
        // returns to page 1.
        for ((link, file, pages) in listOf(Triple(R.id.privacyPolicyLink, "privacy_policy.pdf", 2),
                Triple(R.id.privacyNoticeLink, "privacy_notice.pdf", 3))) {
            app.click(link)
            val indicator = { app.view<TextView>(R.id.pageIndicatorTextView).text.toString() }
            // waitUntil allows for the download; the page count of 2 or 3 comes from the file the
            // server serves.
            assertTrue(app.waitUntil { indicator() == "1 / $pages" })
            assertTrue(java.io.File(app.activity.cacheDir, file).length() > 0)
            val content = app.activity.findViewById<View>(R.id.mainNavHostFragment)
            app.drag(content, 500f, 100f)
            assertEquals("2 / $pages", indicator())
            app.drag(content, 100f, 500f)
            assertEquals("1 / $pages", indicator())
            app.activity.onBackPressed()
            app.awaitDestination(R.id.registrationFragment)
        }
    }

    /**
     * Hands a result to the activity that the sign-in click started for a result, then lets the
     * app settle.
     */
    private fun deliverSignInResult(resultCode: Int, data: Intent) {
        val started = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(started.intent, resultCode, data)
        app.settle(300)
    }

    @Test
    fun googleAndFacebookSignInLogInOnTheStandIn() {
        app.launch()
        app.awaitDestination(R.id.authenticationFragment)
        app.click(R.id.googleSignInLabel)
        // A cancelled Google result shows "GoogleSignIn failed" and a cancelled Facebook result
        // shows "FB: Cancelled".
        deliverSignInResult(Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(12501)))
        assertEquals("GoogleSignIn failed", app.takeDialogMessage())
        app.click(R.id.facebookSignInLabel)
        deliverSignInResult(Activity.RESULT_CANCELED, FacebookLoginResults.cancel())
        assertEquals("FB: Cancelled", app.takeDialogMessage())

        app.click(R.id.googleSignInLabel)
        // The expiration time is now plus 3600, in epoch seconds, so the account is not yet
        // expired when it is delivered.
        val account = GoogleSignInAccount.zaa("""{"id":"4711","tokenId":"google-id-token","email":"g@example.com",
            "displayName":"G","expirationTime":"${System.currentTimeMillis() / 1000 + 3600}","grantedScopes":["email"],
            "obfuscatedIdentifier":"x"}""")
        deliverSignInResult(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        app.awaitDestination(R.id.homeFragment)
        assertTrue(app.waitUntil { !drawerLocked() })

        // After logging out from the profile row, a Facebook token logs in the same way and
        // reaches home again.
        app.openMenuRow(PROFILE_ROW)
        app.click(R.id.logoutButton)
        app.awaitDestination(R.id.authenticationFragment)
        app.click(R.id.facebookSignInLabel)
        deliverSignInResult(Activity.RESULT_OK, FacebookLoginResults.success("facebook-access-token"))
        app.awaitDestination(R.id.homeFragment)
        assertTrue(app.waitUntil { !drawerLocked() })
    }

    @Test
    fun drawerOpensEveryScreenAndLogoReturnsHome() {
        app.registerAccount(email)
        app.launch()
        app.logIn(email)
        // These are the menu rows in order, with the list position equal to the row index; each
        // must open its screen without showing any dialog.
        val rows = listOf(R.id.typeSelectorFragment, R.id.reportItemListFragment, R.id.actualitiesFragment,
            R.id.themesFragment, R.id.guideFragment, R.id.webViewFragment, R.id.profileFragment)
        for ((position, destination) in rows.withIndex()) {
            app.openMenuRow(position)
            app.awaitDestination(destination)
            app.settle(300)
            assertNull(app.takeDialogMessage())
        }
        app.click(R.id.logo)
        app.awaitDestination(R.id.homeFragment)

        app.click(R.id.navigationButton)
        assertTrue(app.waitUntil { drawer().isDrawerOpen(Gravity.END) })
        // Back closes the open drawer first and stays on home.
        app.activity.onBackPressed()
        assertTrue(app.waitUntil { !drawer().isDrawerOpen(Gravity.END) })
        assertEquals(R.id.homeFragment, app.destination())
    }

    @Test
    fun logoutEndsTheSessionAndClearsTheUser() {
        app.registerAccount(email)
        app.launch()
        app.logIn(email)
        // The token is kept so the test can check afterwards that the server no longer accepts it.
        val token = app.get<BDKPreferences>().accessToken!!
        app.openMenuRow(PROFILE_ROW)
        app.awaitDestination(R.id.profileFragment)
        app.click(R.id.logoutButton)
        app.awaitDestination(R.id.authenticationFragment)
        assertNull(app.get<BDKPreferences>().accessToken)
        assertTrue(app.waitUntil { drawerLocked() })
        // A 401 for /api/me with the old token shows that logout ended the session on the server
        // as well as in the app.
        assertEquals(401, app.status("/api/me", token))
    }

    @Test
    fun unreachableServerAndUnavailableApiShowTheirDialogs() {
        // A 503 from the ping shows its HTTP reason as the dialog message, while a stopped server
        // shows network_error instead.
        app.server.pingStatus = 503
        app.launch()
        assertEquals("Service Unavailable", app.takeDialogMessage())
        app.server.stop()
        app.launch()
        assertEquals(string(R.string.network_error), app.takeDialogMessage())
    }

    @Test
    fun staleTokenReturnsToAuthentication() {
        app.registerAccount(email)
        app.launch()
        app.logIn(email)
        // Going home by the logo makes a request with this unknown token, and its rejection clears
        // the stored token, locks the drawer and returns to authentication.
        app.get<BDKPreferences>().accessToken = "a-token-the-server-does-not-know"
        app.click(R.id.logo)
        app.awaitDestination(R.id.authenticationFragment)
        assertTrue(app.waitUntil { drawerLocked() })
        assertNull(app.get<BDKPreferences>().accessToken)
    }

    private companion object {
        /**
         * Position of the profile row in the drawer menu, the last of the seven rows that
         * drawerOpensEveryScreenAndLogoReturnsHome opens.
         */
        const val PROFILE_ROW = 6
    }
}
