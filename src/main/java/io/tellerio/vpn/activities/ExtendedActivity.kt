/*
 * Base activity that wraps its context for the font interceptor and forwards two lifecycle events
 * to optional listeners. Every onResume calls the restart listener, and every onActivityResult
 * calls the result listener after the superclass has handled it. Each listener slot holds one
 * listener, so setting a new one replaces the old.
 */
package io.tellerio.vpn.activities

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper

abstract class ExtendedActivity : AppCompatActivity() {

    var restartListener: RestartListener? = null
    var resultListener: ResultListener? = null

    /**
     * The wrap has to happen here, before any view is inflated; otherwise inflation skips the
     * interceptor.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    override fun onResume() {
        super.onResume()
        restartListener?.onRestart()
    }

    fun listenRestart(listener: RestartListener) {
        restartListener = listener
    }

    fun listenResult(listener: ResultListener) {
        resultListener = listener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultListener?.onResult(requestCode, resultCode, data)
    }

    interface RestartListener {
        fun onRestart()
    }

    interface ResultListener {
        fun onResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

}
