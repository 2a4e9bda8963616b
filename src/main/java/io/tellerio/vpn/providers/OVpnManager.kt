/*
 * Manages one shared connection to the OpenVPN API service: it binds the service, gets the user's
 * VPN consent through prepare(), registers a status callback and starts a profile built from a
 * VpnServer. Status strings from the service are mapped to VpnCallbackType in currentState and
 * pushed to one VpnCallback listener. The fields connection, mService, server and currentState are
 * shared by every path. A connection object must be set by initServiceConnection or initAndStart
 * before bindService does anything. startEmbeddedProfile binds on demand when no service is held,
 * then checks again after a fixed delay.
 */
package io.tellerio.vpn.providers

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import io.tellerio.vpn.activities.ExtendedActivity
import io.tellerio.vpn.models.VpnServer

class OVpnManager {

    companion object {
        /**
         * Created eagerly, so every getInstance call returns this same object and its state.
         */
        private val instance = OVpnManager()
        fun getInstance(): OVpnManager {
            return this.instance
        }
    }

    /**
     * Stays null until initServiceConnection or initAndStart runs; while it is null, bindService
     * does nothing.
     */
    private var connection: ServiceConnection? = null
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; startEmbeddedProfile uses
     * its null state to decide whether it must bind first.
     */
    var mService: IOpenVPNAPIService? = null
    /**
     * Request code sent with the consent intent and checked in onResult, so other activity results
     * are ignored.
     */
    val ICS_OPENVPN_PERMISSION = 7

    var server: VpnServer? = null
    var vpnCallback: VpnCallback? = null
    var currentState: VpnCallbackType = VpnCallbackType.DISCONNECTED
    val TAG = "OVpnManager"

    private fun bindService(context: Context?) {
        if (connection != null) {
            // The action is the interface's class name and the intent is limited to one package;
            // BIND_AUTO_CREATE starts the service if it is not running, and a null context skips
            // the bind.
            val intent = Intent(IOpenVPNAPIService::class.java.name)
            intent.setPackage("io.tellerio.vpn")
            context?.bindService(intent, connection!!, Context.BIND_AUTO_CREATE)
            Log.e(TAG, "bindService")
        }
    }

    /**
     * Maps OpenVPN status updates to VpnCallbackType and reports them
     */
    private var iOpenVPNStatusCallback: IOpenVPNStatusCallback = object : IOpenVPNStatusCallback.Stub() {
        override fun newStatus(uuid: String, state: String?, message: String, level: String) {

            Log.e(TAG, "newStatus: state: $state")

            // NOPROCESS maps to ERROR while an attempt is under way and to DISCONNECTED otherwise,
            // and any other state, including null, maps to CONNECTING.
            currentState = when (state) {
                "CONNECTED" ->
                        if (currentState != VpnCallbackType.CONNECTED)
                            VpnCallbackType.CONNECTED
                        else
                            currentState
                "NOPROCESS" -> {
                    // Traced values: CONNECTING, ERROR or NONETWORK followed by NOPROCESS gives
                    // ERROR, while CONNECTED or DISCONNECTED followed by NOPROCESS gives
                    // DISCONNECTED.
                    if (currentState != VpnCallbackType.CONNECTED && currentState != VpnCallbackType.DISCONNECTED)
                        VpnCallbackType.ERROR
                    else VpnCallbackType.DISCONNECTED
                }
                "NONETWORK" ->
                    VpnCallbackType.NONETWORK
                else -> {
                    VpnCallbackType.CONNECTING
                }
            }

            // Every status update is forwarded, even when the state has not changed, with the
            // server last given to startEmbeddedProfile, which may be null.
            vpnCallback?.vpnUpdate(server, currentState)
        }
    }

    /**
     * Starts the server's embedded profile, binding the service first if needed
     * @param server server from API
     * @param context context used to bind the service
     */
    fun startEmbeddedProfile(server: VpnServer, context: Context?) {
        // Set before any service call, so isConnecting() is already true during the bind wait; the
        // listener is not told here.
        currentState = VpnCallbackType.CONNECTING
        this.server = server

        Log.e(TAG, "startEmbeddedProfile: ")

        try {

            if (mService == null) {

                // The new connection only asks for consent and registers the callback; it does not
                // start the VPN itself.
                initServiceConnection(context)
                // Handler() uses the calling thread's Looper, so this must run on a thread that
                // has one. After 3000 ms mService is checked once, and if the bind has not
                // completed the listener gets DISCONNECTED.
                Handler().postDelayed({
                    if (mService != null) {
                        mService?.startVPNWithName(server.getConfig(), server.serverName);
                    } else {

                        setAsDisconnected()

                    }
                }, 3000)

            } else {

                Log.e(TAG, "startVPN: ")

                // The service is already bound, so the profile is started at once with the
                // server's config text and name.
                mService?.startVPNWithName(server.getConfig(), server.serverName);
            }
        } catch (e1: RemoteException) {
            e1.printStackTrace()
        }
    }

    /**
     * Only one listener is held, so this replaces any earlier one, and the new listener gets the
     * current state straight away.
     */
    fun listen(vpnCallback: VpnCallback) {
        this.vpnCallback = vpnCallback
        this.vpnCallback?.vpnUpdate(server, currentState)
    }

    fun currentState(): VpnCallbackType {
        return currentState;
    }

    public fun isConnected(): Boolean {
        return currentState == VpnCallbackType.CONNECTED
    }

    public fun isConnecting(): Boolean {
        return currentState == VpnCallbackType.CONNECTING
    }

    /**
     * Does nothing while mService is null; a RemoteException is printed and not passed on.
     */
    public fun registerCallback(context: Context?) {
        try {
            mService?.registerStatusCallback(iOpenVPNStatusCallback)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        Log.e(TAG, "registerCallback:")
    }

    /**
     * Replaces any earlier connection and then binds. Once the service connects, prepare() returns
     * an intent if the user must still give consent. In that case the consent activity starts, and
     * the status callback is registered only after RESULT_OK arrives. Otherwise the callback is
     * registered at once.
     */
    public fun initServiceConnection(context: Context?) {
        this.connection = object : ServiceConnection {

            override fun onServiceConnected(className: ComponentName, service: IBinder) {

                Log.e(TAG, "onServiceConnected:")
                mService = IOpenVPNAPIService.Stub.asInterface(service)

                try {

                    var intent = mService?.prepare(context?.packageName);

                    if (intent != null) {
                        // When consent is needed the context must be an ExtendedActivity, because
                        // its result listener is how the consent result gets back here.
                        val activity = context as ExtendedActivity
                        activity.listenResult(object : ExtendedActivity.ResultListener {
                            override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                // If the user declines, or the request code differs, no status
                                // callback is registered, so the listener gets no later updates.
                                if (resultCode == Activity.RESULT_OK && requestCode == ICS_OPENVPN_PERMISSION) {
                                    registerCallback(context)
                                }
                            }
                        })

                        activity.startActivityForResult(intent, ICS_OPENVPN_PERMISSION)

                    } else {
                        registerCallback(context)
                    }

                } catch (e1: RemoteException) {
                    e1.printStackTrace()
                }
            }

            override fun onServiceDisconnected(className: ComponentName) {

                Log.e(TAG, "onServiceDisconnected:")
                // Clearing the service makes the next startEmbeddedProfile bind again.
                mService = null
                this@OVpnManager.setAsDisconnected()
            }
        }

        bindService(context)
    }

    /**
     * Binds the service and starts the server once the service is connected
     */
    public fun initAndStart(context: Context?, server: VpnServer) {
        // Unlike initServiceConnection, this has no consent flow; the profile starts only when
        // consent was already granted.
        this.connection = object : ServiceConnection {

            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                Log.e(TAG, "onServiceConnected:")
                mService = IOpenVPNAPIService.Stub.asInterface(service)

                try {

                    // A non-null intent from prepare() means consent is still missing, and then
                    // neither the callback nor the profile is started.
                    if (mService?.prepare(context?.packageName) == null) {
                        mService?.registerStatusCallback(iOpenVPNStatusCallback)
                        Log.e(TAG, "startEmbeddedProfile:")
                        // mService is already set at this point, so startEmbeddedProfile starts
                        // the profile directly and does not bind again.
                        startEmbeddedProfile(server, context)
                    }

                } catch (e1: RemoteException) {
                    e1.printStackTrace()
                }
            }

            override fun onServiceDisconnected(className: ComponentName) {
                mService = null
                this@OVpnManager.setAsDisconnected()
            }
        }

        bindService(context)
    }

    /**
     * Unlike disconnectService, this also tells the listener.
     */
    internal fun setAsDisconnected() {
        this.currentState = VpnCallbackType.DISCONNECTED
        this.vpnCallback?.vpnUpdate(this.server, this.currentState)
    }

    /**
     * The listener is not called here. It learns of the change from the next status update:
     * NOPROCESS then maps to DISCONNECTED, because currentState is already DISCONNECTED.
     */
    public fun disconnectService() {
        currentState = VpnCallbackType.DISCONNECTED
        try {
            mService?.disconnect()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }
}
