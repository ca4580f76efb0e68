/*
 * Wraps the parsed prediction list, which stays null when it is absent.
 */
package hu.jalvera.bdk.repository.model.googlemaps

data class Predictions(var predictions: ArrayList<Prediction>? = null)
