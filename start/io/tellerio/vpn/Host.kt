package io.tellerio.vpn

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.blinkt.openvpn.api.ExternalVpnService
import de.blinkt.openvpn.api.IOpenVPNAPIService
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.OVpnManager
import io.tellerio.vpn.providers.VpnCallbackType
import io.tellerio.vpn.stub.AccountServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/**
 * What the device and the provider do for the app under Robolectric: the stand-in account server
 * that Endpoints' setting points at, the network, the notification permission, and the stand-in
 * VPN service bound for OVpnManager's intent. Used by the start and by the tests.
 */
object Host {
    val server: AccountServer by lazy {
        AccountServer().also {
            System.setProperty("tellerio.api.url", it.start())
            Runtime.getRuntime().addShutdownHook(Thread { it.stop() })
        }
    }

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * A fresh device for each run: network on, permission granted, VPN service bindable, and an
     * exception that reaches the main thread's handler ends the run, as it ends the app.
     */
    fun prepare(notificationsGranted: Boolean = true) {
        server
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        App.repo.reset()
        OVpnManager.getInstance().apply {
            mService = null
            server = null
            vpnCallback = null
            currentState = VpnCallbackType.DISCONNECTED
        }
        AppServer.refreshEndpoint()
        network(true)
        if (notificationsGranted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null) // the user has allowed the app's VPN
        val intent = Intent(IOpenVPNAPIService::class.java.name).setPackage(app.packageName)
        val service = Robolectric.setupService(ExternalVpnService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, ExternalVpnService::class.java), service.onBind(intent))
    }

    fun network(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** Runs the main looper, and waits for other threads, until the condition holds. */
    fun idleUntil(what: String = "condition", condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Starts the activity the app last asked for, as the system would. */
    fun follow(): Activity {
        val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("no activity was started")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The texts a user can see on the activity's screen. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView) (view.text.ifBlank { view.hint ?: "" }).let { if (it.isNotBlank()) out.add(it.toString()) }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }
}
