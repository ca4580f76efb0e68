/*
 * Declares report calls against the base URL: listing, creating, fetching one, and uploading or
 * downloading its picture by numeric id.
 */
package hu.jalvera.bdk.repository.network.api

import hu.jalvera.bdk.repository.model.ReportUploadData
import hu.jalvera.bdk.repository.model.reports.ReportItem
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ReportsAPI {

    /**
     * With lastQueriedId left null, Retrofit omits the last_queried_id parameter, so the request
     * carries no filter.
     */
    @GET("reports/json")
    suspend fun getReports(@Query("last_queried_id") lastQueriedId: Int? = null): ArrayList<ReportItem>

    /**
     * The response body is converted straight to an Int.
     */
    @POST("reports")
    suspend fun sendReport(@Body reportUploadData: ReportUploadData): Int

    /**
     * File name, size and type go in custom headers as strings, so a size of 2048 bytes is sent as
     * "2048".
     */
    @Multipart
    @POST("reports/{ID}/picture")
    suspend fun uploadReportPicture(
        @Path("ID") reportItemId: Int,
        @Header("X-File-Name") fileName: String,
        @Header("X-File-Size") fileSize: String,
        @Header("X-File-Type") fileType: String,
        @Part picture: MultipartBody.Part
    ): ResponseBody

    @GET("reports/{ID}/json")
    suspend fun getReport(@Path("ID") reportItemId: Int): ReportItem

    @GET("reports/{ID}/picture")
    suspend fun getReportImage(@Path("ID") reportItemId: Int): ResponseBody
}
