/*
 * Fills one protocol row from a ConnectionType: the name, port text and custom text go into
 * TextViews, and the indicator dot shows whether this entry is the list's default.
 */
package io.tellerio.vpn.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.tellerio.vpn.R
import io.tellerio.vpn.models.ConnectionType
import java.util.ArrayList

class ProtocolHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(proto: ConnectionType, protocols: ArrayList<ConnectionType>) {

        itemView.findViewById<TextView>(R.id.protocolName).text = proto.connectionType
        itemView.findViewById<TextView>(R.id.port).text = proto.portProtocol()
        itemView.findViewById<TextView>(R.id.custom).text = proto.custom()
        // The whole protocols list is passed because isDefault is judged against it. The dot is
        // green for the default entry and gray for the rest.
        itemView.findViewById<View>(R.id.indicator).setBackgroundResource(if (proto.isDefault(protocols)) R.drawable.circle_green else R.drawable.circle_gray1)
    }
}
