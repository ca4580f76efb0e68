// Stand-in for the Google Play services app, a host program of the device that this machine does
// not have: under Robolectric the availability checks (the app's own and the SDKs') are answered
// as on a device with the app installed at the version that this build's SDKs ask for
// (GOOGLE_PLAY_SERVICES_VERSION_CODE); a check for a newer version, such as the maps SDK's, is
// answered "update required". The app's services themselves stay absent, so SDK calls that need
// them fail as "API unavailable", and map views show no map. Registered in
// src/test/resources/robolectric.properties for the tests and the start run.
package hu.jalvera.bdk.stub

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GooglePlayServicesUtilLight::class)
class ShadowGooglePlayServicesUtilLight {
    companion object {
        /**
         * The context is ignored; no installed package or signature is looked up.
         */
        @JvmStatic
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int =
            if (minApkVersion <= GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) ConnectionResult.SUCCESS
            else ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
    }
}
