/*
 * Immutable value carrying a user name and a portal name.
 */
package io.tellerio.vpn.models

data class ForgotPassBody(
    val userName: String,
    val portalName: String
)
