/*
 * Response model carrying a list of VPN servers, their count and an alwaysConnect value.
 */
package io.tellerio.vpn.models

import java.util.ArrayList

data class VpnServerApi (val status: Int, val noOfServers: Int, val alwaysConnect: Int,
                         val serverList: ArrayList<VpnServer>)
