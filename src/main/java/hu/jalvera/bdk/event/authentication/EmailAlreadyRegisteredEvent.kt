/*
 * Carries an optional message when an email is already registered.
 */
package hu.jalvera.bdk.event.authentication

data class EmailAlreadyRegisteredEvent(val message: String?)
