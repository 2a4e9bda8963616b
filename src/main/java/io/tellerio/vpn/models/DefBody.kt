/*
 * Immutable value pairing a server id and client id with an integer default value.
 */
package io.tellerio.vpn.models

data class DefBody(
    val serverId: Int,
    val clientId: String,
    val default: Int
)
