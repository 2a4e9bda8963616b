/*
 * Immutable value carrying old, new and confirmed passwords with a client id.
 */
package io.tellerio.vpn.models

data class ChangePassBody(
    val oldPassword: String,
    val newPassword: String,
    val confirmPassword: String,
    val clientId: String

)
