/*
 * Carries an optional message describing a rejected registration input parameter.
 */
package hu.jalvera.bdk.event.authentication

data class BadRegistrationInputParameterEvent(val message: String?)
