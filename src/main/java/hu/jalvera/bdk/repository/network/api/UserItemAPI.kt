/*
 * Declares calls on the signed-in user's resources under me: profile data, picture, account
 * deletion, device token and password. Null query arguments to resetOrResendPassword are omitted
 * from the URL, so callers send only the fields that apply.
 */
package hu.jalvera.bdk.repository.network.api

import hu.jalvera.bdk.repository.model.UserItem
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface UserItemAPI {

    /**
     * Declared non-null, unlike modifyUserItem, whose reply may be null.
     */
    @GET("me")
    suspend fun getUserItem(): UserItem

    /**
     * Sends the full UserItem as the body with POST rather than PATCH, and parses any returned
     * item.
     */
    @POST("me")
    suspend fun modifyUserItem(@Body userItem: UserItem): UserItem?

    @GET("me/picture")
    suspend fun getUserProfileImageUrl(): String?

    @DELETE("me/picture")
    suspend fun deleteProfilePicture(): ResponseBody?

    @DELETE("me")
    suspend fun deleteUserItem(): ResponseBody?

    @PATCH("me/fcm")
    suspend fun saveFCMDeviceToken(@Body token: String): ResponseBody?

    @PATCH("me/password")
    suspend fun changePassword(@Body password: String): ResponseBody?

    @POST("me/password")
    suspend fun resetOrResendPassword(
        @Query("password") password: String? = null,
        @Query("reset") reset: String? = null,
        @Query("email") email: String? = null
    ): ResponseBody?

    @Multipart
    @POST("me/picture")
    suspend fun uploadProfilePicture(
        @Header("X-File-Name") fileName: String,
        @Header("X-File-Size") fileSize: String,
        @Header("X-File-Type") fileType: String,
        @Part picture: MultipartBody.Part
    ): ResponseBody?
}
