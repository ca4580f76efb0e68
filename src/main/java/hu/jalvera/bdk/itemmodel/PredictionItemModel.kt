/*
 * Pairs a place identifier with its displayable description.
 */
package hu.jalvera.bdk.itemmodel

data class PredictionItemModel(val placeId: String,
                               val description: String)
