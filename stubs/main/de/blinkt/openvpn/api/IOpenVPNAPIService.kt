// Stand-in for the OpenVPN engine's service interface (de.blinkt.openvpn.api), in the form its
// AIDL gives: the interface and a Binder Stub. Only the members OVpnManager calls.
package de.blinkt.openvpn.api

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IOpenVPNAPIService : IInterface {
    fun prepare(packageName: String?): Intent?
    fun registerStatusCallback(callback: IOpenVPNStatusCallback?)
    fun startVPNWithName(config: String, name: String)
    fun disconnect()

    abstract class Stub : Binder(), IOpenVPNAPIService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNAPIService"

            fun asInterface(binder: IBinder?): IOpenVPNAPIService? =
                binder?.queryLocalInterface(DESCRIPTOR) as IOpenVPNAPIService?
        }
    }
}
