package io.tellerio.vpn

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.fragments.ConnectFragment
import io.tellerio.vpn.fragments.TabFragment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import io.tellerio.vpn.models.User
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.Preferences
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

/** The fragment on top of the activity's container. */
fun FragmentActivity.top(): Fragment = supportFragmentManager.findFragmentById(R.id.base)!!

/** The main tabs' page of type T, kept by the tab fragment. */
inline fun <reified T : Fragment> FragmentActivity.page(): T = supportFragmentManager.fragments
    .filterIsInstance<TabFragment>().first().childFragmentManager.fragments.filterIsInstance<T>().first()

fun Fragment.text(id: Int): String = requireView().findViewById<TextView>(id).text.toString()

fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

/** Fills a login form and submits it, returning the message it shows. */
fun Fragment.submitLogin(email: String, password: String): String {
    type(R.id.userNameBox, email)
    type(R.id.passwordBox, password)
    click(R.id.loginBtn)
    return text(R.id.errorBox)
}

fun Fragment.shown(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE

/** Signs in as the login screens do, through the API, and stores what they store. */
fun signIn(email: String, password: String, portalName: String? = null): User {
    var user = AppServer.login(email, password, portalName ?: "default").blockingFirst()
    if (user.is2fEnabled) {
        val resp = AppServer.verifyOtp(Host.server.codeFor(email)!!, user.token2f!!).blockingFirst()
        user.accessToken = resp.accessToken
    }
    val cred = JSONObject().put("userName", email).put("password", password)
    portalName?.let { cred.put("portalName", it) }
    Preferences.saveCredentials(cred.toString())
    user.save()
    return user
}

/**
 * Runs what a user does while the API's answers are held back, as on a slow network, with the
 * main looper; then lets the answers arrive and runs the looper again.
 */
fun answersHeldBack(action: () -> Unit) {
    val network = TestScheduler()
    RxJavaPlugins.setIoSchedulerHandler { network }
    try {
        action()
        Host.idleFor(100)
    } finally {
        RxJavaPlugins.reset()
    }
    network.triggerActions()
    Host.idleFor(100)
}

/** Opens the signed-in screen and waits for the server list to be shown. */
fun launchMain(): Pair<MainActivity, ConnectFragment> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val connect = main.page<ConnectFragment>()
    Host.idleUntil("server list") { connect.shown(R.id.mainLayout) || connect.shown(R.id.emptyLayout) }
    return main to connect
}

/** Row i of a list, made and bound by the list's own adapter. */
fun RecyclerView.row(i: Int): View {
    @Suppress("UNCHECKED_CAST")
    val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return adapter.createViewHolder(this, 0).also { adapter.bindViewHolder(it, i) }.itemView
}

/** A device with a fingerprint sensor, one enrolled finger and the permission. */
fun fingerprintSensor(): ShadowFingerprintManager {
    shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
    shadowOf(Host.app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
    val sensor = Shadow.extract<ShadowFingerprintManager>(Host.app.getSystemService(FingerprintManager::class.java))
    sensor.setIsHardwareDetected(true)
    sensor.setDefaultFingerprints(1)
    return sensor
}

/** What a browser does on the web login page at url: posts the form and returns the redirect. */
fun ssoRedirect(url: String, email: String, password: String): String {
    val form = FormBody.Builder().add("id", url.substringAfter("?id=").trim()).add("email", email)
        .add("password", password).build()
    val client = OkHttpClient.Builder().followRedirects(false).build()
    return client.newCall(Request.Builder().url(url).post(form).build()).execute().header("Location")!!
}
