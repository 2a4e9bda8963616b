/*
 * Receives OVpnManager's state updates together with its server, which may be null.
 */
package io.tellerio.vpn.providers

import io.tellerio.vpn.models.VpnServer

interface VpnCallback {
    fun vpnUpdate(server:VpnServer?, state:VpnCallbackType)
}
