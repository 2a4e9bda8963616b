/*
 * Immutable value carrying only the id of a server.
 */
package io.tellerio.vpn.models

data class DisconnectVpnBody(
    val serverId: Int
)
