/*
 * Carries an optional message when a password's difficulty is rejected.
 */
package hu.jalvera.bdk.event.authentication

data class PasswordDifficultyNotGoodEvent(val message: String?)
