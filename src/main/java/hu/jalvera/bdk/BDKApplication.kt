/*
 * Sets up the app process: Koin is started with the three modules, Firebase Analytics is created,
 * and Fresco is set to load images through an OkHttp client whose authenticator adds a bearer
 * token. The authenticator reads preferences only when a request runs, after onCreate has started
 * Koin.
 */
package hu.jalvera.bdk

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.google.firebase.analytics.FirebaseAnalytics
import hu.jalvera.bdk.di.appModule
import hu.jalvera.bdk.di.networkModule
import hu.jalvera.bdk.di.repositoryModule
import java.net.HttpURLConnection
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.Route
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinComponent
import org.koin.core.context.startKoin

class BDKApplication : Application(), KoinComponent {

    /**
     * Resolved lazily on first access, which happens inside the image authenticator; reading it
     * before startKoin runs would find no Koin context to resolve from.
     */
    private val preferences: BDKPreferences by inject()

    override fun onCreate() {
        super.onCreate()

        // Must run before anything injected through Koin is touched, including preferences above.
        startKoin {
            androidContext(this@BDKApplication.applicationContext)
            modules(appModule, networkModule, repositoryModule)
        }

        // Obtains the analytics instance so it is created at startup.
        FirebaseAnalytics.getInstance(this)

        // Image requests answered with 401 are retried once with the stored access token; a retry
        // that already carried it is answered 401 again and given up
        Fresco.initialize(applicationContext, OkHttpImagePipelineConfigFactory.newBuilder(
                applicationContext,
                OkHttpClient.Builder().authenticator { _: Route?, response: Response ->
                    if ((response.code == HttpURLConnection.HTTP_UNAUTHORIZED) && response.request.header("Authorization") == null) {
                        // The token is read on each retry, so a token stored later is used on the
                        // next 401; with no stored token a fixed fallback string is sent instead.
                        response.request
                                .newBuilder()
                                .addHeader("Authorization", "Bearer ${preferences.accessToken
                                        ?: "YOUR_DEFAULT_API_TOKEN"}")
                                .build()
                    } else null
                }.build()
        ).build())
    }
}
