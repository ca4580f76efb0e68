/*
 * Holds a nullable message, which is null when constructed without an argument.
 */
package hu.jalvera.bdk.event.themes

data class ThemesSavedEvent(val message: String? = null)
