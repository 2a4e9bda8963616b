/*
 * Holds the views of one server row and fills them from a VpnServer; the indicator is green when
 * the server reports it is connected and gray otherwise.
 */
package io.tellerio.vpn.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.tellerio.vpn.R
import io.tellerio.vpn.models.VpnServer

class VpnServerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * findViewById can return null, so bind uses safe calls and skips any of these views that the
     * layout lacks.
     */
    var serverName = itemView.findViewById<TextView>(R.id.serverName)
    var providerAndLoc = itemView.findViewById<TextView>(R.id.providerAndLoc)
    var ipAddress = itemView.findViewById<TextView>(R.id.ipAddress)


    fun bind(server: VpnServer) {
        serverName?.text = server.serverName
        providerAndLoc?.text = server.locProviderName()

        ipAddress?.text = server.ipAddress

        itemView.findViewById<View>(R.id.indicator)
            .setBackgroundResource(if(server.isServerConnected()) R.drawable.circle_green else R.drawable.circle_gray1)
    }

}
