/*
 * Registers app-wide singletons in a Koin module, each built by a private factory function. Koin
 * resolves every get() from earlier definitions or the Android context, so the Gson instance feeds
 * the Retrofit converter and SharedPreferences feeds BDKPreferences.
 */
package hu.jalvera.bdk.di

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.squareup.otto.Bus
import hu.jalvera.bdk.BDKPreferences
import hu.jalvera.bdk.repository.database.BdkDatabase
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.dsl.module
import retrofit2.converter.gson.GsonConverterFactory

/**
 * AppModule.kt
 *
 * A modulban "egyszerű" singleton-ok hozhatóak létre
 *
 * Pl. Gson, Room, SharedPreferences, stb
 */

val appModule = module {
    single { provideRoom(get()) }
    single { provideGson() }
    single { provideGsonConverterFactory(get()) }
    single { provideSharedPreferences(get()) }
    single { provideBDKPreferences(get()) }
    single { provideEventBus() }
    single { provideFirebaseAnalytics() }
}

private fun provideRoom(applicationContext: Context): BdkDatabase {
    // fallbackToDestructiveMigration drops and recreates the tables when no migration path exists,
    // and addMigrations() with no arguments registers none, so any schema version change wipes the
    // stored data.
    return Room.databaseBuilder(applicationContext, BdkDatabase::class.java, "Bdk.db")
        .fallbackToDestructiveMigration()
        .addMigrations()
        .build()
}

private fun provideGson(): Gson {
    return GsonBuilder().setPrettyPrinting().create()
}

private fun provideGsonConverterFactory(gson: Gson): GsonConverterFactory {
    return GsonConverterFactory.create(gson)
}

private fun provideSharedPreferences(applicationContext: Context): SharedPreferences {
    return applicationContext.getSharedPreferences(
        "BDKSharedPreferences", Context.MODE_PRIVATE
    )
}

private fun provideBDKPreferences(sharedPreferences: SharedPreferences): BDKPreferences {
    return BDKPreferences(sharedPreferences)
}

private fun provideEventBus(): Bus {
    // Az eseményeket mindig a fő szálon küldi ki
    return object : Bus(), CoroutineScope {
        override val coroutineContext: CoroutineContext
            get() = Dispatchers.Main

        /**
         * Wrapping super.post in launch on Dispatchers.Main makes subscribers run on the main
         * thread. Even a call made on the main thread is queued, so post returns before any
         * handler runs.
         */
        override fun post(event: Any) {
            launch { super.post(event) }
        }
    }
}

private fun provideFirebaseAnalytics(): FirebaseAnalytics {
    return Firebase.analytics
}
