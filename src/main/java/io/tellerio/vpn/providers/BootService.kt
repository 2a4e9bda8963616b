package io.tellerio.vpn.providers

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.JobIntentService

import io.tellerio.vpn.App

class BootService : JobIntentService() {

    /**
     * Restarts the VPN with the last connected server; if none is recorded, the work ends with
     * nothing done.
     */
    override fun onHandleWork(intent: Intent) {
        val server = App.repo.getConnectedServer() ?: return
        Log.e("OnReboot", "initAndStart")
        OVpnManager.getInstance().initAndStart(applicationContext, server)
    }

    companion object {
        /**
         * Unique job ID for this service.
         */
        val JOB_ID = 1

        /**
         * Convenience method for enqueuing work in to this service.
         */
        fun enqueueWork(context: Context, work: Intent) {
            // JobIntentService needs the same job ID for all work enqueued for one service class.
            enqueueWork(context, BootService::class.java, JOB_ID, work)
        }
    }
}
