package hu.jalvera.bdk.extension

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import com.google.android.gms.location.LocationServices
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Safe cast: yields null instead of throwing when the service is unavailable.
 */
fun Context.getConnectivityManager() =
    this.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

/**
 * Returns null when the uri is null or the resolver gives no stream. It reads the whole content
 * into memory, then writes it to fileName.extension in the app's pictures directory, overwriting
 * any existing file. Both streams are closed, on an IO error too.
 */
fun Context.contentUriToFile(contentUri: Uri?, fileName: String, extension: String): File? {
    return contentUri?.let {
        val inputStream = this.contentResolver.openInputStream(contentUri)
        inputStream?.use {
            val bytes = inputStream.readBytes()
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath + "/$fileName.$extension")
            FileOutputStream(file).use { fileOutputStream -> fileOutputStream.write(bytes) }
            return@use file
        }
    }
}

/**
 * Resumes with [latitude, longitude] from the last known location, or with null when the lookup
 * fails. It never resumes with an exception.
 */
suspend fun Context.getMyLocation(): DoubleArray? {
    return suspendCoroutine {
        LocationServices.getFusedLocationProviderClient(this)
            .lastLocation
            .addOnSuccessListener { location ->
                // A device with no last known location gives null, and so does this
                it.resume(location?.let { found -> doubleArrayOf(found.latitude, found.longitude) })
            }
            .addOnFailureListener { _ ->
                it.resume(null)
            }
    }
}
