// Stand-in for the Google Play services app, a host program of the device that this machine does
// not have: under Robolectric every availability check (the app's own and the SDKs') is answered
// as on a device with the app installed. The app's services themselves stay absent, so SDK calls
// that need them fail as "API unavailable". Registered in src/test/resources/robolectric.properties
// for the tests and the start run.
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
        fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
    }
}
