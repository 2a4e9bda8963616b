// Stand-in for the OpenVPN engine's Application class (de.blinkt.openvpn), which App extends.
// The engine itself can't be had here; this is a plain Application.
package de.blinkt.openvpn.core

import android.app.Application

open class ICSOpenVPNApplication : Application()
