/*
 * Models a call's outcome: returned data, a server error code with optional message, or a network
 * failure.
 */
package hu.jalvera.bdk.repository.network

sealed class Response<out T> {
    data class Success<out T>(val data: T) : Response<T>()
    data class Failure(val code: Int, val message: String?) : Response<Nothing>()
    object NetworkError : Response<Nothing>()
}
