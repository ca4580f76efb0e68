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
 * any existing file.
 */
fun Context.contentUriToFile(contentUri: Uri?, fileName: String, extension: String): File? {
    return contentUri?.let {
        val inputStream = this.contentResolver.openInputStream(contentUri)
        inputStream?.run {
            val bytes = inputStream.readBytes()
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath + "/$fileName.$extension")
            val fileOutputStream = FileOutputStream(file)
            fileOutputStream.write(bytes)
            inputStream.close()
            fileOutputStream.flush()
            fileOutputStream.close()
            return@run file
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
                it.resume(doubleArrayOf(location.latitude, location.longitude))
            }
            .addOnFailureListener { _ ->
                it.resume(null)
            }
    }
}
