/*
 * Receives broadcasts and, when context, intent and action are present and the always-connected
 * setting is on, passes the intent to BootService's work queue.
 */
package io.tellerio.vpn.providers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class OnReboot : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("OnReboot", "onReceive")

        if (context == null) return

        if (intent == null) return

        if (intent.getAction() == null) return

        if (!Preferences.isAlwaysConnected()) return

        BootService.enqueueWork(context, intent)
    }
}
