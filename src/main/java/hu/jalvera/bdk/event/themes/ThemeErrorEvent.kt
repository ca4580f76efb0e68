/*
 * Data class holding one nullable message; instances with equal messages are equal.
 */
package hu.jalvera.bdk.event.themes

data class ThemeErrorEvent(val message: String? = null)
