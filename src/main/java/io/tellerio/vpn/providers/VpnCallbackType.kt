package io.tellerio.vpn.providers

/**
 * OVpnManager's status mapping produces only CONNECTED, DISCONNECTED, ERROR, NONETWORK and
 * CONNECTING.
 */
enum class VpnCallbackType {
    CONNECTED, NONETWORK, DISCONNECTED, ERROR, CONNECTING, DISCONNECTING
}
