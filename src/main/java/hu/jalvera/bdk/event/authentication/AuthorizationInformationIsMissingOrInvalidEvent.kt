/*
 * Carries an optional message when authorization information is missing or invalid.
 */
package hu.jalvera.bdk.event.authentication

data class AuthorizationInformationIsMissingOrInvalidEvent(val message: String?)
