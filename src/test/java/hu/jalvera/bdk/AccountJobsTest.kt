package hu.jalvera.bdk

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = AppHarness().startServer()

    @After
    fun tearDown() = app.close()

    private fun currentDestination() =
        (app.activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment) as NavHostFragment)
            .navController.currentDestination?.id

    @Test
    fun freshInstallShowsAuthenticationWithLockedDrawer() {
        app.launch()
        assertTrue(app.waitUntil { currentDestination() == R.id.authenticationFragment })
        assertTrue(app.visibleTexts().containsAll(listOf("Bejelentkezés", "Regisztráció",
            "[kép: Bejelentkezés Google-fiókkal]", "[kép: Bejelentkezés Facebookkal]")))
        val drawer = app.activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.END))
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.navigationButton).visibility)
    }
}
