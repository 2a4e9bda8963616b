/*
 * Drives a VPN connect screen for one selected server. The screen starts with its content hidden
 * and a progress bar shown, and stays that way until onServerChange supplies a server or null.
 * State updates from the OVpnManager singleton are moved to the UI thread and recorded in
 * App.repo. They reach the button only when they concern the server the repo holds as current. A
 * tap on the outer ring runs toggleConnection, then proceedConnectionStep1, then an optional OTP
 * dialog, then proceedConnection, which starts or stops the manager and sets connectBtn's
 * animation at once instead of waiting for the callback.
 */
package io.tellerio.vpn.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import io.reactivex.schedulers.Schedulers
import io.tellerio.vpn.App
import io.tellerio.vpn.R
import io.tellerio.vpn.activities.ExtendedActivity
import io.tellerio.vpn.models.ConnectionType
import io.tellerio.vpn.models.VpnServer
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.OVpnManager
import io.tellerio.vpn.providers.VpnCallback
import io.tellerio.vpn.providers.VpnCallbackType
import io.tellerio.vpn.utils.NetworkManager
import io.tellerio.vpn.views.ConnectBtn
import io.tellerio.vpn.views.CustomDialogs

class ConnectFragment : Fragment() {
    /**
     * Created together with the fragment; stateChange and onServerChange set every visual state
     * through off, on, offToOn and onToOff.
     */
    val connectBtn = ConnectBtn(this)
    var serverListSheet: ServerlistSheet? = null
    /**
     * Stays null until proceedConnectionStep1 opens a dialog; it keeps the latest one so an
     * activity restart can be forwarded to it.
     */
    var otpDialog: ConnectOtpDialog? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.fragment_connect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The content is hidden and the spinner shown until onServerChange decides between the
        // empty layout and the server details.
        requireView().findViewById<LinearLayout>(R.id.mainLayout).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.serverSheet).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.protocolSheet).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        serverListSheet = ServerlistSheet(this)

        // Callbacks are posted to the UI thread; if the activity is null at that moment, the
        // update is dropped, the repo update included.
        OVpnManager.getInstance().listen(object : VpnCallback {
            override fun vpnUpdate(server: VpnServer?, state: VpnCallbackType) {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        // The connected server is recorded before the filter below, so the repo
                        // stays current even for updates about other servers; CONNECTING,
                        // DISCONNECTING and NONETWORK leave it unchanged.
                        if(state == VpnCallbackType.CONNECTED)
                            App.repo.setConnectedServer(server)
                        else if(state == VpnCallbackType.DISCONNECTED || state == VpnCallbackType.ERROR)
                            App.repo.setConnectedServer(null)

                        val currentId = App.repo.getCurrentServer()?.serverId
                        val vpnId = server?.serverId

                        // Example: if server A is shown and an update arrives for B, the button
                        // keeps its state; two null ids count as equal and pass.
                        if(currentId == vpnId)
                            stateChange(state)
                    }
                })
            }
        })

        // Casting to ExtendedActivity throws ClassCastException if the host activity is of another
        // type.
        val extendedAct = activity as ExtendedActivity
        extendedAct.listenRestart(object : ExtendedActivity.RestartListener {
            override fun onRestart() {
                otpDialog?.onRestart(activity!!)
            }
        })
    }

    fun stateChange(state: VpnCallbackType) {
        // The server list is refreshed first, on every state change, before the button is updated.
        serverListSheet?.notifyChange()
        when (state) {
            VpnCallbackType.DISCONNECTED -> connectBtn.off()
            VpnCallbackType.CONNECTING -> connectBtn.offToOn()
            VpnCallbackType.CONNECTED -> connectBtn.on()
            VpnCallbackType.DISCONNECTING -> connectBtn.onToOff()
            VpnCallbackType.ERROR -> connectBtn.off()
            VpnCallbackType.NONETWORK -> connectBtn.off()
        }
    }

    /**
     * Null shows the empty layout. A server is stored as current, its labels are filled and its
     * click listeners are rebound, so a ring tap always acts on the latest server passed in.
     */
    fun onServerChange(server: VpnServer?) {
        if(server == null) {
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.serverSheet).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.mainLayout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.protocolSheet).visibility = View.GONE
        } else {
            App.repo.setCurrentServer(server)
            requireView().findViewById<LinearLayout>(R.id.mainLayout).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.serverSheet).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.protocolSheet).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.serverName).text = server.serverName
            requireView().findViewById<TextView>(R.id.providerName).text = server.providerName
            requireView().findViewById<TextView>(R.id.ipAddress).text = server.ipAddress

            val sheet = ProtocolSheet(this, server.listProtocols())
            requireView().findViewById<TextView>(R.id.protocolBtn).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    sheet.show()
                }
            })

            requireView().findViewById<LinearLayout>(R.id.outerRing).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    toggleConnection(server)
                }
            })

            // The button mirrors live state only when the manager's server has the same id; if
            // another server is connected, this one shows off.
            val connectedServer = OVpnManager.getInstance().server
             if(connectedServer != null && connectedServer.serverId == server.serverId) {
                 stateChange(OVpnManager.getInstance().currentState())
             } else {
                 connectBtn.off()
             }
        }
    }

    fun onProtocolChange(prot: ConnectionType) {
        // The protocol button's label shows the chosen ConnectionType's name.
        requireView().findViewById<TextView>(R.id.protocolBtn).text = prot.name()
    }

    /**
     * If a connection is in progress, it is cancelled. If another server is connected, the user
     * must confirm first. In every other case the flow goes straight to step 1.
     */
    fun toggleConnection(server: VpnServer) {
        if (OVpnManager.getInstance().isConnecting()) {
            Log.e("dis", "connect")
            OVpnManager.getInstance().disconnectService()
        } else {
            if (OVpnManager.getInstance().isConnected()) {
                val connectedServer = OVpnManager.getInstance().server
                if (connectedServer == null || connectedServer.serverId != server.serverId) {
                    CustomDialogs.connectAnother(
                        activity,
                        OVpnManager.getInstance().server?.serverName,
                        object : CustomDialogs.Positive {
                            override fun onPositive() {
                                OVpnManager.getInstance().disconnectService()
                                // The 1000 ms wait gives the disconnect time to take effect. If
                                // the state still reads CONNECTED when step 1 runs,
                                // proceedConnection takes its disconnect branch instead of
                                // connecting.
                                Handler(Looper.getMainLooper()).postDelayed(
                                    object : Runnable {
                                        override fun run() {
                                            proceedConnectionStep1(server)
                                        }
                                    }, 1000
                                )
                            }
                        })
                } else {
                    // The same server is already connected, so proceedConnection sees CONNECTED
                    // and disconnects it; a tap toggles the connection off.
                    proceedConnectionStep1(server)
                }
            } else {
                proceedConnectionStep1(server)
            }
        }
    }

    fun proceedConnectionStep1(server: VpnServer) {
        // The network check is skipped while connected, so a disconnect still works offline.
        if (!OVpnManager.getInstance().isConnected() && !NetworkManager.isOn(context)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show()
        } else {
            // The OTP dialog appears only when connecting. If it completes with false, the flow
            // ends and nothing else is done.
            if (server.authenticatedSession && !OVpnManager.getInstance().isConnected()) {
                otpDialog = object : ConnectOtpDialog(activity!!, server) {
                    override fun onComplete(success: Boolean) {
                        if (success) proceedConnection(server)
                    }
                }
            } else {
                proceedConnection(server)
            }
        }
    }

    fun proceedConnection(server: VpnServer) {
        // Connect or disconnect depending on the current state
        when (OVpnManager.getInstance().currentState()) {
            // NONETWORK and ERROR are handled like DISCONNECTED, so another tap retries.
            VpnCallbackType.DISCONNECTED, VpnCallbackType.NONETWORK, VpnCallbackType.ERROR -> {
                // The button shows CONNECTING before the profile starts, so the animation begins
                // without waiting for the manager's callback.
                stateChange(VpnCallbackType.CONNECTING)
                OVpnManager.getInstance().startEmbeddedProfile(server, activity)
            }

            VpnCallbackType.CONNECTING -> {
                OVpnManager.getInstance().disconnectService()
                stateChange(VpnCallbackType.DISCONNECTED)
            }

            VpnCallbackType.CONNECTED -> {
                OVpnManager.getInstance().disconnectService()
                // The backend is told about the disconnect on an io thread without waiting for it;
                // a failure is only logged, and the button moves to DISCONNECTING at once until
                // the manager reports DISCONNECTED.
                AppServer.disconnectVpn(server.serverId).subscribeOn(Schedulers.io())
                    .subscribe({}, { Log.e("error", "" + it.localizedMessage) })
                stateChange(VpnCallbackType.DISCONNECTING)
            }

            else -> {}
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(tt: Boolean) = ConnectFragment().apply {
            arguments = Bundle().apply {
                putBoolean("tt", tt)
            }
        }
    }
}
