// Stand-in for the OpenVPN engine's status callback interface (de.blinkt.openvpn.api), in the
// form its AIDL gives: the interface and a Binder Stub. Only the member OVpnManager calls.
package de.blinkt.openvpn.api

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IOpenVPNStatusCallback : IInterface {
    fun newStatus(uuid: String, state: String?, message: String, level: String)

    abstract class Stub : Binder(), IOpenVPNStatusCallback {
        override fun asBinder(): IBinder = this
    }
}
