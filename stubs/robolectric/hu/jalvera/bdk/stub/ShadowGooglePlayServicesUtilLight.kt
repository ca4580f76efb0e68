// Stand-in for the Google Play services app, a host program of the device that this machine does
// not have: under Robolectric every availability check (the app's own and the SDKs') is answered
// as on a device with the app installed at the version the app's Play services libraries are
// built for (GOOGLE_PLAY_SERVICES_VERSION_CODE); a check that asks for a later version, as the
// maps SDK does for its module, gets "update required", so the maps SDK leaves the map empty. The
// app's services themselves stay absent, so SDK calls that need them fail as "API unavailable".
// Registered in src/test/resources/robolectric.properties for the tests and the start run.
package hu.jalvera.bdk.stub

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GooglePlayServicesUtilLight::class)
class ShadowGooglePlayServicesUtilLight {
    companion object {
        @JvmStatic
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int =
            if (minApkVersion <= GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) ConnectionResult.SUCCESS
            else ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
    }
}
