package hu.jalvera.bdk.repository.model

import com.google.gson.annotations.SerializedName

/**
 * Bearer token the server returns on login; it is stored and sent with later calls.
 */
data class AccessToken(@SerializedName("access_token") val accessToken: String)
