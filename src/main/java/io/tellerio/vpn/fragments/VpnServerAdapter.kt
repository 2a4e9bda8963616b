/*
 * Shows the VpnServer list in a bottom sheet, one row per server. Tapping a row passes that server
 * to the sheet's fragment, redraws every row and collapses the sheet.
 */
package io.tellerio.vpn.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.tellerio.vpn.R
import io.tellerio.vpn.models.VpnServer

class VpnServerAdapter(val sheet: ServerlistSheet, val serverList: ArrayList<VpnServer>) : RecyclerView.Adapter<VpnServerHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VpnServerHolder {
        return VpnServerHolder(
            LayoutInflater.from(
                sheet.fragment.context
            ).inflate(
                R.layout.server_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return serverList.size
    }

    override fun onBindViewHolder(holder: VpnServerHolder, position: Int) {
        val p = serverList.get(position)
        holder.bind(p)
        // The background is set on each bind because holders are reused, so even positions use
        // colorPrimaryDark and odd positions use colorPrimaryDark2 (for example, rows 0 and 2
        // against row 1).
        holder.itemView.setBackgroundResource(if (position % 2 == 0) R.color.colorPrimaryDark else R.color.colorPrimaryDark2)
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                sheet.fragment.onServerChange(serverList.get(position))
                // Every row is rebound, so each row's connection indicator is refreshed after the
                // change.
                notifyDataSetChanged()

                sheet.collapse()
            }

        })

    }
}
