/*
 * Immutable value pairing a client id with an integer connect value.
 */
package io.tellerio.vpn.models

data class AlwaysConnectBody(
    val clientId: String,
    val connect: Int
)
