/*
 * Registers a Koin module that wires the HTTP stack: interceptors feed two OkHttpClient
 * singletons, each wrapped by its own Retrofit, and Retrofit generates the API service interfaces.
 * The two chains are distinguished by QUALIFIER values: DEFAULT adds a network-level
 * LoggingInterceptor and WITHOUT_LOG omits it. Every API except DocumentsAPI is built from the
 * DEFAULT Retrofit. Each definition is a single, so Koin builds it lazily on first request and
 * reuses it afterwards.
 */
package hu.jalvera.bdk.di

import hu.jalvera.bdk.repository.network.api.AuthenticationAPI
import hu.jalvera.bdk.repository.network.api.CommonAPI
import hu.jalvera.bdk.repository.network.api.DocumentsAPI
import hu.jalvera.bdk.repository.network.api.PlacesAPI
import hu.jalvera.bdk.repository.network.api.ReportsAPI
import hu.jalvera.bdk.repository.network.api.RssFeedAPI
import hu.jalvera.bdk.repository.network.api.UserItemAPI
import hu.jalvera.bdk.repository.network.interceptor.HeaderInterceptor
import hu.jalvera.bdk.repository.network.interceptor.LoggingInterceptor
import hu.jalvera.bdk.repository.network.interceptor.OriginInterceptor
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit requires a base URL that ends in a slash, and relative endpoint paths resolve under it.
 */
private const val BASE_URL = "https://portal.example/api/"
/**
 * Seconds, applied separately to connect, read and write, so a whole call is not capped at 60 s.
 */
private const val TIME_OUT = 60L

val networkModule = module {

    single { provideHeaderInterceptor() }
    single { provideLoggingInterceptor() }

    single(QUALIFIER.DEFAULT) { provideOkHttpClient(get(), get()) }
    single(QUALIFIER.WITHOUT_LOG) { provideOkHttpClientWithoutLogging(get()) }

    // The GsonConverterFactory is resolved by type from the Koin graph, so some loaded module must
    // declare it or building either Retrofit fails.
    single(QUALIFIER.DEFAULT) { provideRetrofit(get(QUALIFIER.DEFAULT), get()) }
    single(QUALIFIER.WITHOUT_LOG) { provideRetrofit(get(QUALIFIER.WITHOUT_LOG), get()) }

    single { provideAuthenticationAPI(get(QUALIFIER.DEFAULT)) }
    single { provideReportsAPI(get(QUALIFIER.DEFAULT)) }
    single { provideUserAPI(get(QUALIFIER.DEFAULT)) }
    single { providePlacesAPI(get(QUALIFIER.DEFAULT)) }
    single { provideRssFeedAPI(get(QUALIFIER.DEFAULT)) }
    single { provideCommonAPI(get(QUALIFIER.DEFAULT)) }

    // Only DocumentsAPI uses the client without the logging interceptor.
    single { provideDocumentsAPI(get(QUALIFIER.WITHOUT_LOG)) }

}

private fun provideHeaderInterceptor() = HeaderInterceptor()

private fun provideLoggingInterceptor() = LoggingInterceptor()

/**
 * Application interceptors run in the order added, header then origin. The logging interceptor is
 * a network interceptor, so it sees each request as actually sent, including redirects and headers
 * that OkHttp adds itself.
 */
private fun provideOkHttpClient(headerInterceptor: HeaderInterceptor, loggingInterceptor: LoggingInterceptor) =
    OkHttpClient.Builder()
        .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
        .readTimeout(TIME_OUT, TimeUnit.SECONDS)
        .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
        .addInterceptor(headerInterceptor)
        .addInterceptor(OriginInterceptor())
        .addNetworkInterceptor(loggingInterceptor)
        .build()

private fun provideOkHttpClientWithoutLogging(headerInterceptor: HeaderInterceptor) =
    OkHttpClient.Builder()
        .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
        .readTimeout(TIME_OUT, TimeUnit.SECONDS)
        .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
        .addInterceptor(headerInterceptor)
        .addInterceptor(OriginInterceptor())
        .build()

private fun provideRetrofit(okHttpClient: OkHttpClient, gsonConverterFactory: GsonConverterFactory): Retrofit =
    Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(gsonConverterFactory)
        .build()


private fun provideAuthenticationAPI(retrofit: Retrofit): AuthenticationAPI =
    retrofit.create(AuthenticationAPI::class.java)

private fun provideReportsAPI(retrofit: Retrofit): ReportsAPI =
    retrofit.create(ReportsAPI::class.java)

private fun provideUserAPI(retrofit: Retrofit): UserItemAPI =
    retrofit.create(UserItemAPI::class.java)

private fun providePlacesAPI(retrofit: Retrofit): PlacesAPI =
    retrofit.create(PlacesAPI::class.java)

private fun provideRssFeedAPI(retrofit: Retrofit): RssFeedAPI =
    retrofit.create(RssFeedAPI::class.java)

private fun provideCommonAPI(retrofit: Retrofit): CommonAPI =
    retrofit.create(CommonAPI::class.java)

private fun provideDocumentsAPI(retrofit: Retrofit): DocumentsAPI =
    retrofit.create(DocumentsAPI::class.java)
