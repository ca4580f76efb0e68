/*
 * Declares a Koin module that binds each repository as a lazily created singleton, so every
 * injection point shares one instance. Only the places repository takes input: an API key read
 * from string resources through the container's Context.
 */
package hu.jalvera.bdk.di

import android.content.Context
import hu.jalvera.bdk.R
import hu.jalvera.bdk.repository.AuthenticationRepository
import hu.jalvera.bdk.repository.CommonRepository
import hu.jalvera.bdk.repository.DocumentsRepository
import hu.jalvera.bdk.repository.PlacesRepository
import hu.jalvera.bdk.repository.ReportUploadRepository
import hu.jalvera.bdk.repository.ReportsRepository
import hu.jalvera.bdk.repository.RssFeedRepository
import hu.jalvera.bdk.repository.UserItemRepository
import org.koin.dsl.module

val repositoryModule = module {
    single { AuthenticationRepository() }
    single { ReportsRepository() }
    single { UserItemRepository() }
    // get() resolves a Context from the container; creation fails if none is registered.
    single { providePlacesRepository(get()) }
    single { RssFeedRepository() }
    single { CommonRepository() }
    single { ReportUploadRepository() }
    single { DocumentsRepository() }
}

private fun providePlacesRepository(context: Context): PlacesRepository {
    val apiKey = context.getString(R.string.android_key)
    return PlacesRepository(apiKey)
}
