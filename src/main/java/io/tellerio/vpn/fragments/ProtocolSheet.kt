/*
 * Drives a bottom sheet in a ConnectFragment's view that lists the protocols through a
 * ProtocolAdapter. The sheet starts hidden. It moves only to expanded through show, and back to
 * hidden through hide or a collapse. Building it also reports the default protocol to the fragment
 * straight away. The fragment's view must already exist, since requireView throws otherwise.
 */
package io.tellerio.vpn.fragments

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.tellerio.vpn.R
import io.tellerio.vpn.models.ConnectionType
import java.util.ArrayList

class ProtocolSheet(val fragment: ConnectFragment, val protocols: ArrayList<ConnectionType>) {

    /**
     * Declared above the init block so it is already set when init runs, because Kotlin runs
     * initializers in order.
     */
    val sheetBehavior: BottomSheetBehavior<LinearLayout> =
            BottomSheetBehavior.from(fragment.requireView().findViewById<LinearLayout>(R.id.protocolSheet))

    init {

        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // Any collapse is turned straight into hidden, so the sheet never rests at its
                    // peek height.
                    BottomSheetBehavior.STATE_COLLAPSED -> sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
        })

        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        fragment.requireView().findViewById<RecyclerView>(R.id.protRecycleView).adapter = ProtocolAdapter(this, protocols)
        // Runs once on construction, so the fragment has a protocol before the user ever opens the
        // sheet.
        fragment.onProtocolChange(ConnectionType.getDefault(protocols))
    }

    fun show() {
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun hide() {
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }
}
