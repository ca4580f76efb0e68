/*
 * Declares Retrofit calls for sign-in, sign-out and registration; the login variants parse an
 * AccessToken from the response body.
 */
package hu.jalvera.bdk.repository.network.api

import hu.jalvera.bdk.repository.model.AccessToken
import hu.jalvera.bdk.repository.model.RegistrationData
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface AuthenticationAPI {

    /**
     * Email and password travel as URL query parameters on the POST, not in a request body.
     */
    @POST("login")
    suspend fun login(@Query("email") email: String, @Query("password") password: String): AccessToken

    @GET("logout")
    suspend fun logout(): ResponseBody?

    @POST("register")
    suspend fun register(
        @Body registrationData: RegistrationData
    ): ResponseBody?

    @POST("facebooklogin")
    suspend fun facebookLogin(@Query("code") accessToken: String): AccessToken

    @POST
    suspend fun facebookLoginMock(
        @Url url: String = "http://172.20.10.3:8080/facebooklogin",
        @Query("token") accessToken: String
    ): AccessToken?

    @POST("googlelogin")
    suspend fun googleLogin(@Query("token") token: String): AccessToken

}
