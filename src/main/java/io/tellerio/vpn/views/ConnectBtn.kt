/*
 * Drives the connect button inside a ConnectFragment's view. on and off draw the final ring
 * backgrounds and label and stop the pulse, while onToOff and offToOn only recolor the pulse and
 * start it. toggle chains the two: it starts the pulse now and draws the final state after a
 * delay. isOn is the only state, and on, off and the delayed tasks all write it.
 */
package io.tellerio.vpn.views

import android.os.Handler
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import io.tellerio.vpn.R
import io.tellerio.vpn.fragments.ConnectFragment
import pl.bclogic.pulsator4droid.library.PulsatorLayout

class ConnectBtn(val fragment: ConnectFragment) {

    var isOn =false

    /**
     * Every method here dereferences fragment.view with !!, so each one throws if the fragment has
     * no view; only the delayed tasks in toggle check for null.
     */
    fun on(){

        fragment.view!!.findViewById<RelativeLayout>(R.id.mainRing).setBackgroundResource(R.drawable.connect_on_circle)
        fragment.view!!.findViewById<LinearLayout>(R.id.outerRing).setBackgroundResource(R.drawable.connect_on_outer_ring)
        fragment.view!!.findViewById<TextView>(R.id.ringText).text = "STOP"
        fragment.view!!.findViewById<PulsatorLayout>(R.id.pulsator).stop()
        isOn =true
    }

    fun off(){

        fragment.view!!.findViewById<RelativeLayout>(R.id.mainRing).setBackgroundResource(R.drawable.connect_off_circle)
        fragment.view!!.findViewById<LinearLayout>(R.id.outerRing).setBackgroundResource(R.drawable.connect_off_outer_ring)
        fragment.view!!.findViewById<TextView>(R.id.ringText).text = "START"
        fragment.view!!.findViewById<PulsatorLayout>(R.id.pulsator).stop()
        isOn =false
    }

    fun onToOff(){
        fragment.view!!.findViewById<PulsatorLayout>(R.id.pulsator).setColor(fragment.resources.getColor(R.color.dark3))
        fragment.view!!.findViewById<PulsatorLayout>(R.id.pulsator).start()

    }

    fun offToOn(){

        fragment.view!!.findViewById<PulsatorLayout>(R.id.pulsator).setColor(fragment.resources.getColor(R.color.dark2))
        fragment.view!!.findViewById<PulsatorLayout>(R.id.pulsator).start()
    }


    /**
     * The pulse runs for 6000 ms before the final state is drawn, if the fragment's view still
     * exists then. isOn flips only when the delayed task runs, so a second toggle within that
     * window sees the old state.
     */
    fun toggle(){

        if(isOn){

            onToOff()

            // Handler() binds to the calling thread's Looper, so toggle must run on a thread that
            // has one, such as the main thread.
            Handler().postDelayed({

                if (fragment.view != null) off()
                isOn = false
            }, 6000)

        }else{

            offToOn()
            Handler().postDelayed( {
                if (fragment.view != null) on()
                isOn = true
            },6000)

        }

    }
}
