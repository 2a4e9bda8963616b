/*
 * Drives the signed-in screen under Robolectric against the test server held by Host. Each test
 * signs a fixture account in and gets MainActivity and its ConnectFragment from launchMain. It
 * then taps views and waits with Host.idleUntil or Host.idleFor before reading texts, background
 * drawables, Preferences, App.repo and the OVpnManager singleton. The private extensions keep
 * those reads short, and tapFrankfurtAs is shared by the three tests for servers that ask for a
 * fresh login.
 */
package io.tellerio.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.fragments.ConnectFragment
import io.tellerio.vpn.fragments.SSOLoginFragment
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.OVpnManager
import io.tellerio.vpn.providers.Preferences
import io.tellerio.vpn.providers.VpnCallbackType
import io.tellerio.vpn.utils.AES
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast

/** Jobs 9 to 12: the server list, the protocol, connecting, and a server that needs a fresh login. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Before
    fun setUp() {
        Host.prepare()
    }

    private fun ConnectFragment.servers() = requireView().findViewById<RecyclerView>(R.id.recycleView)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the resource a view's background was created from, so a test can tell circle_gray1
     * from circle_green; the cast fails when the background is null.
     */
    private fun View.mark(id: Int) = shadowOf(findViewById<View>(id).background as Drawable).createdFromResId

    /**
     * Gives null both when the manager reports no tunnel and when it has no server, so each check
     * compares one value with a name or null.
     */
    private fun connected() = OVpnManager.getInstance().let { if (it.isConnected()) it.server?.serverName else null }

    @Test
    fun serverListIsFetchedShownChosenAndRefreshed() {
        signIn("pat@mail.example", "secret123")
        val (_, connect) = launchMain()
        val list = connect.servers()
        // The fixture account sees two servers, Amsterdam in row 0 and Frankfurt in row 1, and
        // later taps depend on that order.
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.row(0)
        assertEquals(listOf("Amsterdam", "Tellerio | Netherlands", "192.0.2.11"),
            listOf(first.text(R.id.serverName), first.text(R.id.providerAndLoc), first.text(R.id.ipAddress)))
        assertEquals("Tellerio", list.row(1).text(R.id.providerAndLoc))
        // Gray means the row's server has no tunnel up; the connect test below sees it turn green.
        assertEquals(R.drawable.circle_gray1, first.mark(R.id.indicator))
        assertEquals("Amsterdam", connect.text(R.id.serverName))

        list.row(1).performClick()
        assertEquals("Frankfurt", connect.text(R.id.serverName))
        assertEquals("192.0.2.12", connect.text(R.id.ipAddress))
        // Picking a row saves that server's id as the current server: 12 for Frankfurt.
        assertEquals(12, Preferences.getCurrentServer())

        // The old adapter is kept so the wait can end when refresh installs a new one; the header
        // still shows Frankfurt afterwards, so the saved choice outlasts the reload.
        val adapter = list.adapter
        connect.click(R.id.refresh)
        Host.idleUntil("reload") { list.adapter !== adapter }
        assertEquals("Frankfurt", connect.text(R.id.serverName))
    }

    @Test
    fun emptyServerListShowsTheEmptyLayout() {
        // The third argument signs in under the organisation initech, whose server list is empty.
        signIn("ann@initech.example", "initech5", "initech")
        val (_, connect) = launchMain()
        assertTrue(connect.shown(R.id.emptyLayout))
        assertFalse(connect.shown(R.id.mainLayout))

        signIn("pat@mail.example", "secret123")
        // A server that is down also gives the empty layout, and the finally resets the flag even
        // when the assertion fails.
        Host.server.down = true
        try {
            assertTrue(launchMain().second.shown(R.id.emptyLayout))
        } finally {
            Host.server.down = false
        }
    }

    @Test
    fun protocolChoiceIsSavedAsTheServersDefault() {
        signIn("pat@mail.example", "secret123")
        val (_, connect) = launchMain()
        // The button's text joins the protocol name with its port.
        assertEquals("OpenVPN udp 1194", connect.text(R.id.protocolBtn))
        val protocols = connect.requireView().findViewById<RecyclerView>(R.id.protRecycleView)
        assertEquals(2, protocols.adapter!!.itemCount)
        val tcp = protocols.row(1)
        // The port and extra fields keep their spaces because the button text and the saved
        // default are those three strings joined, which is why the saved value ends in a space.
        assertEquals(listOf("OpenVPN", " tcp 443", " (Obfuscate) "),
            listOf(tcp.text(R.id.protocolName), tcp.text(R.id.port), tcp.text(R.id.custom)))
        assertEquals(R.drawable.circle_gray1, tcp.mark(R.id.indicator))

        tcp.performClick()
        // The choice is stored as the default for server 11, the one shown when the screen opens.
        assertEquals("OpenVPN tcp 443 (Obfuscate) ", Preferences.getDefaultProtocol(11))
        assertEquals("OpenVPN tcp 443 (Obfuscate) ", connect.text(R.id.protocolBtn))
        // Only the chosen row turns green, and the row that was marked before goes back to gray.
        assertEquals(R.drawable.circle_green, protocols.row(1).mark(R.id.indicator))
        assertEquals(R.drawable.circle_gray1, protocols.row(0).mark(R.id.indicator))
    }

    @Test
    fun tapConnectsThroughTheVpnServiceAndTapAgainDisconnects() {
        signIn("pat@mail.example", "secret123")
        val (main, connect) = launchMain()
        // Offline, the tap only shows a toast.
        Host.network(false)
        connect.click(R.id.outerRing)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        Host.network(true)

        connect.click(R.id.outerRing)
        // Waits 3000 ms of simulated time for the tunnel to come up.
        Host.idleFor(3000)
        assertEquals("Amsterdam", connected())
        assertEquals("STOP", connect.text(R.id.ringText))
        assertEquals(11, App.repo.getConnectedServer()!!.serverId)
        assertEquals(R.drawable.circle_green, connect.servers().row(0).mark(R.id.indicator))

        // Disconnecting takes effect at once on the manager, the ring and Preferences, but the
        // server hears of it only later, so that check waits for a disconnect record with serverId
        // 11.
        connect.click(R.id.outerRing)
        assertEquals(null, connected())
        assertEquals("START", connect.text(R.id.ringText))
        assertEquals(null, Preferences.getConnectedServer())
        Host.idleUntil("disconnect told") { Host.server.disconnects.any { it.getInt("serverId") == 11 } }

        // A profile with an empty address leaves the manager in ERROR, and the ring stays on
        // START.
        OVpnManager.getInstance().startEmbeddedProfile(App.repo.getCurrentServer()!!.copy(ipAddress = ""), main)
        assertEquals(VpnCallbackType.ERROR, OVpnManager.getInstance().currentState())
        assertEquals("START", connect.text(R.id.ringText))

        connect.click(R.id.outerRing)
        Host.idleFor(10)
        assertEquals("Amsterdam", connected())
        // Picking Frankfurt while Amsterdam is connected makes the next tap ask first, with a
        // dialog that names the server in use.
        connect.servers().row(1).performClick()
        connect.click(R.id.outerRing)
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("Amsterdam", ask.findViewById<TextView>(R.id.vpnName).text.toString())
        ask.findViewById<View>(R.id.yes).performClick()
        // After yes, the test waits until Frankfurt is the connected server; the activity still
        // holds its fragments after the switch.
        Host.idleFor(1000)
        Host.idleUntil("other server") { connected() == "Frankfurt" }
        assertEquals("STOP", connect.text(R.id.ringText))
        assertTrue(main.supportFragmentManager.fragments.isNotEmpty())
    }

    /**
     * Signs in, picks Frankfurt (row 1) and taps the ring, returning the activity so the caller
     * can watch what the fresh login asks for.
     */
    private fun tapFrankfurtAs(email: String, password: String): MainActivity {
        signIn(email, password)
        val (main, connect) = launchMain()
        connect.servers().row(1).performClick()
        connect.click(R.id.outerRing)
        return main
    }

    @Test
    fun freshLoginWithTwoStepCodeBeforeTheTunnelStarts() {
        val main = tapFrankfurtAs("sam@mail.example", "secret456")
        // This account has two-step login, so a code dialog opens and no tunnel starts until the
        // code from Host.server.codeFor is typed and the dialog closes.
        Host.idleUntil("code dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(null, connected())
        dialog.findViewById<EditText>(R.id.otpBox).setText(Host.server.codeFor("sam@mail.example"))
        Host.idleUntil("verified") { !dialog.isShowing }
        Host.idleFor(3000)
        assertEquals("Frankfurt", connected())

        val clipboard = main.getSystemService(ClipboardManager::class.java)
        // Once connected, a six-digit number on the clipboard is left in place through pause and
        // resume, and the tunnel stays up.
        clipboard.setPrimaryClip(ClipData.newPlainText("number", "123456"))
        ShadowInstrumentation.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
        Host.idleFor(500)
        assertEquals("123456", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Frankfurt", connected())
    }

    @Test
    fun enforcedButNotEnabledTwoStepOnlyWarns() {
        // An account where two-step login is enforced but not turned on only gets a warning toast,
        // and no tunnel starts even after 3000 ms.
        tapFrankfurtAs("max@mail.example", "secret789")
        Host.idleUntil("warning") {
            ShadowToast.getTextOfLatestToast() == "You should enable 2 step verification to connect this server"
        }
        Host.idleFor(3000)
        assertEquals(null, connected())
    }

    @Test
    fun singleSignOnAccountSignsOnAgainForTheServer() {
        // Signs in to single sign-on without the UI: it builds a Base64 id of comma-separated
        // fields whose third is the client id, takes the token from the redirect, URL-decodes it,
        // decrypts it with the first 16 characters of the client id, and saves the reply from
        // authSSO.
        val redirect = AppServer.verifyOrg("globex").blockingFirst().redirectUrl
        val id = Base64.encodeToString("0,0,${AppServer.clientId},android,x,35,null".toByteArray(), Base64.DEFAULT)
        val token = ssoRedirect("$redirect?id=$id", "lou@globex.example", "globex99").substringAfter("token=")
        AppServer.authSSO(AES.decrypt(AppServer.clientId.take(16), java.net.URLDecoder.decode(token, "UTF-8"))!!)
            .blockingFirst().save()
        // Credentials with a portal name and no password are what the app stores for a single
        // sign-on account.
        Preferences.saveCredentials(JSONObject().put("userName", "lou@globex.example").put("portalName", "globex").toString())
        val (main, connect) = launchMain()
        assertEquals("Globex HQ", connect.text(R.id.serverName))

        // Connecting asks for a web sign-on again. The first three id fields in the loaded URL are
        // 1, 91 and the client id, unlike the 0, 0 used at sign-in. Passing the redirect to the
        // WebView client closes the screen and starts the tunnel.
        connect.click(R.id.outerRing)
        Host.idleUntil("web login") { main.top() is SSOLoginFragment }
        val webView = main.top().requireView().findViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("1,91,${AppServer.clientId}", String(Base64.decode(url.substringAfter("?id="), Base64.DEFAULT)).split(",").take(3).joinToString(","))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, ssoRedirect(url, "lou@globex.example", "globex99"))
        Host.idleUntil("signed on") { main.top() !is SSOLoginFragment }
        Host.idleFor(3000)
        assertEquals("Globex HQ", connected())
    }
}
