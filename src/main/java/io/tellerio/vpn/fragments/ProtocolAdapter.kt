/*
 * Fills a protocol sheet's RecyclerView with one row per ConnectionType. Rows alternate between
 * two background colours. Tapping a row makes that protocol the default, reports it to the sheet's
 * fragment, hides the sheet and rebinds every row.
 */
package io.tellerio.vpn.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.tellerio.vpn.R
import io.tellerio.vpn.models.ConnectionType

class ProtocolAdapter(
    val sheet: ProtocolSheet,
    val protocols: ArrayList<ConnectionType>
) : RecyclerView.Adapter<ProtocolHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProtocolHolder {
        // Rows are inflated with the context of the sheet's fragment rather than the parent's.
        val itemView = LayoutInflater.from(sheet.fragment.context)
            .inflate(R.layout.protocol_item, parent, false)
        return ProtocolHolder(itemView)
    }

    override fun getItemCount(): Int {
        return protocols.size
    }

    override fun onBindViewHolder(holder: ProtocolHolder, position: Int) {
        val v: View = holder.itemView
        // Alternate row colours
        v.setBackgroundResource(if (position % 2 == 0) R.color.colorPrimaryDark else R.color.colorPrimaryDark2)
        val connectionType = protocols[position]
        v.setOnClickListener {
            // The protocol becomes the default before the fragment is told, so the fragment sees
            // the new default.
            protocols[position].setAsDefault()
            sheet.fragment.onProtocolChange(protocols[position])
            sheet.hide()
            notifyDataSetChanged()
        }
        // The whole list goes to bind together with the row's own item.
        holder.bind(connectionType, protocols)
    }
}
