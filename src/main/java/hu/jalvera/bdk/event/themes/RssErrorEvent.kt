/*
 * Immutable value holding an optional message that defaults to null.
 */
package hu.jalvera.bdk.event.themes

data class RssErrorEvent(val message: String? = null)
