// Stand-in for the OpenVPN engine's service, bound by OVpnManager. The tunnel is a device's work and
// is not built: starting a profile reads its remote, port and proto lines and reports the states
// the engine reports (a connecting state, then CONNECTED naming the remote); disconnect reports
// NOPROCESS.
package de.blinkt.openvpn.api

import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.IBinder

class ExternalVpnService : Service() {
    private val callbacks = ArrayList<IOpenVPNStatusCallback>()
    private val uuid = java.util.UUID.randomUUID().toString()

    private fun report(state: String, message: String, level: String) {
        callbacks.forEach { it.newStatus(uuid, state, message, level) }
    }

    private val binder = object : IOpenVPNAPIService.Stub() {
        override fun prepare(packageName: String?): Intent? = VpnService.prepare(this@ExternalVpnService)

        override fun registerStatusCallback(callback: IOpenVPNStatusCallback?) {
            if (callback != null && callback !in callbacks) callbacks.add(callback)
        }

        override fun startVPNWithName(config: String, name: String) {
            val option = config.lines().map { it.trim().split(Regex("\\s+")) }
                .filter { it.size > 1 }.associate { it[0] to it[1] }
            val remote = option["remote"]
            if (remote == null) {
                report("NOPROCESS", "No remote in profile $name", "LEVEL_NOTCONNECTED")
                return
            }
            report("CONNECTING", "Connecting to $remote", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET")
            report("CONNECTED", "Connected to $remote:${option["port"]} (${option["proto"]})", "LEVEL_CONNECTED")
        }

        override fun disconnect() {
            report("NOPROCESS", "Not running", "LEVEL_NOTCONNECTED")
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder
}
