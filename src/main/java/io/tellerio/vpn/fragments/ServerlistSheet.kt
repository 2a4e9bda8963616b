/*
 * Manages the bottom sheet of VPN servers inside a ConnectFragment's view. Construction hooks
 * sheet state changes, sets up the refresh spinner and asks App.repo for the list. The reply
 * reaches onFetched, which stops the spinner and passes the list to dataLoaded; that method sets
 * the sheet state, installs a VpnServerAdapter and reports the current server back to the
 * fragment. Sheet state drives the heading through setHeading. Every lookup goes through
 * requireView, so the fragment's view must already exist when this is built and whenever these
 * methods run.
 */
package io.tellerio.vpn.fragments

import android.graphics.Color
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import io.tellerio.vpn.App
import io.tellerio.vpn.R
import io.tellerio.vpn.models.VpnServer
import io.tellerio.vpn.providers.Repository

class ServerlistSheet(val fragment: ConnectFragment) {
    /**
     * Stays null until the first fetch completes, and is replaced on every later fetch.
     */
    var serverList: ArrayList<VpnServer>? = null
    /**
     * BottomSheetBehavior.from throws unless serverSheet sits in a CoordinatorLayout and has a
     * bottom sheet behavior.
     */
    val sheetBehavior: BottomSheetBehavior<RelativeLayout> = BottomSheetBehavior.from(fragment.requireView().findViewById(
        R.id.serverSheet))
    /**
     * One full turn about the view's own centre; init makes it loop endlessly at 1000 ms per turn
     * with a linear pace.
     */
    val rotate: RotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)


    init {

        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // Blanks the heading while a drag is in progress, so neither label shows
                    // mid-gesture.
                    BottomSheetBehavior.STATE_DRAGGING -> fragment.requireView().findViewById<TextView>(R.id.title).text = ""
                    // The direction is unknown here, so the title colour left by setHeading stands
                    // for the previous state. White means it was expanded, so "Change Server" is
                    // shown; the later EXPANDED or COLLAPSED callback corrects this if the sheet
                    // settles back.
                    BottomSheetBehavior.STATE_SETTLING -> {setHeading(collpased = fragment.requireView().findViewById<TextView>(R.id.title).currentTextColor == Color.WHITE)
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> setHeading(collpased = false)
                    BottomSheetBehavior.STATE_COLLAPSED -> setHeading(collpased = true)
                    // A hidden sheet comes back unless the server list is known to be empty
                    BottomSheetBehavior.STATE_HIDDEN -> if (serverList?.size != 0) sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        })
        // Stays hidden until the sheet first expands, when setHeading shows it.
        fragment.requireView().findViewById<ImageView>(R.id.refresh).visibility = View.GONE
        rotate.repeatCount = Animation.INFINITE
        rotate.setDuration(1000);
        rotate.setInterpolator(LinearInterpolator())

        loadServers(false)

        // The refresh icon forces a reload, passing true, unlike the first load.
        fragment.requireView().findViewById<ImageView>(R.id.refresh).setOnClickListener(View.OnClickListener { loadServers(true) })

        fragment.requireView().findViewById<TextView>(R.id.title).setOnClickListener(View.OnClickListener{ toggle() })

        fragment.requireView().findViewById<LinearLayout>(R.id.titleBar).setOnClickListener(View.OnClickListener{ toggle() })


    }


    /**
     * Collapsed shows "Change Server" in the primary colour with refresh hidden; expanded shows
     * "Server List" in white with refresh visible.
     */
    fun setHeading(collpased: Boolean) {
        if (collpased) {
            fragment.requireView().findViewById<ImageView>(R.id.refresh).visibility = View.GONE
            fragment.requireView().findViewById<TextView>(R.id.title).text = "Change Server"
            // With no context (fragment detached), the colour falls back to white, which the
            // SETTLING branch then reads as expanded.
            fragment.requireView().findViewById<TextView>(R.id.title).setTextColor(fragment.context?.resources?.getColor(R.color.colorPrimary) ?: Color.WHITE)
        } else {
            fragment.requireView().findViewById<ImageView>(R.id.refresh).visibility = View.VISIBLE
            fragment.requireView().findViewById<TextView>(R.id.title).text = "Server List"
            fragment.requireView().findViewById<TextView>(R.id.title).setTextColor(Color.WHITE)
        }
    }

    /**
     * Only flips between collapsed and expanded; in hidden, dragging or settling states a tap does
     * nothing.
     */
    fun toggle() {
        when (sheetBehavior.state) {
            BottomSheetBehavior.STATE_COLLAPSED -> sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.STATE_EXPANDED -> sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    fun loadServers(reload: Boolean) {

        // The spinner is stopped only inside onFetched.
        fragment.requireView().findViewById<ImageView>(R.id.refresh).startAnimation(rotate)

        App.repo.serverlist(reload,object: Repository.ServerListListener {
            override fun onFetched(serverList: ArrayList<VpnServer>) {
                rotate.cancel()
                // cancel stops the loop and reset returns the icon to its unrotated pose.
                rotate.reset()
                dataLoaded(serverList)
            }
        })
    }

    /**
     * Only sets the hidden state; the callback then collapses the sheet again unless the loaded
     * list is empty.
     */
    fun collapse() {
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun dataLoaded(serverList: ArrayList<VpnServer>) {
        this.serverList = serverList
        // An empty list hides the sheet, and the hidden-state handler keeps it hidden because
        // serverList.size is 0.
        sheetBehavior.state = if (serverList.size == 0) {BottomSheetBehavior.STATE_HIDDEN} else { BottomSheetBehavior.STATE_COLLAPSED}
        val recyclerView = fragment.requireView().findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.adapter = VpnServerAdapter(this, serverList)
        // Tells the fragment which server is current, so it matches the fresh list.
        fragment.onServerChange(App.repo.getCurrentServer())
    }

    /**
     * Rebinds every row; before the first load the adapter is null and nothing happens.
     */
    fun notifyChange() {
        fragment.requireView().findViewById<RecyclerView>(R.id.recycleView).adapter?.notifyDataSetChanged()
    }
}
