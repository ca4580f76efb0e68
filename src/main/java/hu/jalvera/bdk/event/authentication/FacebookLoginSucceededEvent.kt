/*
 * Marks a Facebook login success; plain class, so equality is identity.
 */
package hu.jalvera.bdk.event.authentication

class FacebookLoginSucceededEvent(val message: String? = null)
