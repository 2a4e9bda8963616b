/*
 * Covers organisation login from LoginActivity. setUp opens VerifyOrgFragment through the orgLogin
 * link and keeps it in verify. openVerify is reused when a test has closed that screen, and weight
 * reads a view's LinearLayout weight. The first test runs the name check and the organisation
 * form. The second drives single sign-on by passing redirect URLs from ssoRedirect straight to the
 * WebView client's shouldOverrideUrlLoading.
 */
package io.tellerio.vpn

import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.LinearLayout
import io.tellerio.vpn.activities.LoginActivity
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.fragments.OrgLoginFragment
import io.tellerio.vpn.fragments.SSOLoginFragment
import io.tellerio.vpn.fragments.VerifyOrgFragment
import io.tellerio.vpn.models.User
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.Preferences
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5 and 6: organisation login, with and without single sign-on. */
@RunWith(RobolectricTestRunner::class)
class OrgLoginTest {
    private lateinit var activity: LoginActivity
    private lateinit var verify: VerifyOrgFragment

    @Before
    fun setUp() {
        Host.prepare()
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        openVerify()
    }

    private fun openVerify() {
        activity.top().click(R.id.orgLogin)
        Host.idleUntil("organisation screen") { activity.top() is VerifyOrgFragment }
        verify = activity.top() as VerifyOrgFragment
    }

    private fun weight(id: Int) = (verify.requireView().findViewById<android.view.View>(id).layoutParams as LinearLayout.LayoutParams).weight

    @Test
    fun organisationIsVerifiedAndItsLoginFormLogsIn() {
        verify.type(R.id.portalName, "acme")
        // The same weighting as the test screen: acme is 4 of 22, giving about 1.18 to the field
        // and 1.82 to the suffix; empty counts as 12 of 30.
        assertEquals(1f + 4f / 22, weight(R.id.portalName), 1e-4f)
        assertEquals(1f + 18f / 22, weight(R.id.suffix), 1e-4f)
        verify.type(R.id.portalName, "")
        assertEquals(1f + 12f / 30, weight(R.id.portalName), 1e-4f)
        verify.click(R.id.loginBtn)
        // An empty name is caught locally, while an unknown name needs the server.
        assertEquals("Organisation name can't be empty", verify.text(R.id.errorBox))
        verify.type(R.id.portalName, "nosuch")
        verify.click(R.id.loginBtn)
        Host.idleUntil("unknown organisation") { verify.text(R.id.errorBox) == "Invalid organisation name" }
        // Leaving with a request pending removes the screen, so openVerify reopens it and replaces
        // verify.
        answersHeldBack {
            verify.click(R.id.loginBtn)
            activity.onBackPressed()
        }
        openVerify()

        verify.type(R.id.portalName, "acme")
        verify.click(R.id.loginBtn)
        Host.idleUntil("organisation login") { activity.top() is OrgLoginFragment }
        var login = activity.top()
        assertEquals("Login to Acme Account", login.text(R.id.title))
        Host.network(false)
        // Same order as personal login; acme 7777 fails the character rule because of its space.
        assertEquals("No internet connection!", login.submitLogin("kim@acme.example", "acme7777"))
        Host.network(true)
        assertEquals("Email can't be empty", login.submitLogin("", "acme7777"))
        assertEquals("Please enter a valid email", login.submitLogin("kim@", "acme7777"))
        assertEquals("Password can't be empty", login.submitLogin("kim@acme.example", ""))
        assertEquals("Password should contain minimum 8 characters", login.submitLogin("kim@acme.example", "acme7"))
        assertEquals("Incorrect password!", login.submitLogin("kim@acme.example", "acme 7777"))
        login.submitLogin("kim@acme.example", "acme8888")
        Host.idleUntil("login error") { login.text(R.id.errorBox) == "Incorrect organisation name, email or password" }
        // Back returns to the same verify screen, and logging in again must create a new form
        // instead of reusing the one that was left.
        answersHeldBack {
            login.click(R.id.loginBtn)
            activity.onBackPressed()
        }
        verify.click(R.id.loginBtn)
        Host.idleUntil("organisation login again") { activity.top().let { it is OrgLoginFragment && it !== login } }
        login = activity.top()

        // Success stores the portal name in credentials and the organisation name on the user.
        login.submitLogin("kim@acme.example", "acme7777")
        Host.idleUntil("main screen") { activity.isFinishing }
        assertTrue(Host.follow() is MainActivity)
        assertEquals("acme", JSONObject(Preferences.getCredentials()!!).getString("portalName"))
        assertEquals("Acme", User.getLoggedInUser()!!.orgName)
    }

    @Test
    fun singleSignOnDecryptsTheRedirectTokenAndLogsIn() {
        val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // The number of network callbacks is noted here and checked after the screen is closed
        // mid-request, so the screen must remove what it added.
        val callbacks = network.networkCallbacks.size
        verify.type(R.id.portalName, "globex")
        verify.click(R.id.loginBtn)
        Host.idleUntil("web login") { activity.top() is SSOLoginFragment }
        var sso = activity.top()
        var webView = sso.requireView().findViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        // The URL is the API base from the system property plus sso/globex/login?id=. The id is
        // Base64 whose third field is the client id, and the MIME decoder accepts line breaks that
        // the plain decoder rejects.
        assertTrue(url, url.startsWith(System.getProperty("tellerio.api.url") + "sso/globex/login?id="))
        val id = url.substringAfter("?id=").trim()
        assertEquals(AppServer.clientId, String(Base64.getMimeDecoder().decode(id)).split(",")[2])

        fun signOn(password: String) = ssoRedirect(url, "lou@globex.example", password)
        val browser = shadowOf(webView).webViewClient
        // A failed sign-on shows the error layout, and a success status whose token won't decrypt
        // gets its own message.
        browser.shouldOverrideUrlLoading(webView, signOn("wrong"))
        assertTrue(sso.shown(R.id.errorLayout))
        assertEquals("Failed to login", sso.text(R.id.errorBox))
        browser.shouldOverrideUrlLoading(webView, "tellerio://sso?status=1&token=bm90IGEgdG9rZW4=")
        assertEquals("Failed to decrypt token", sso.text(R.id.errorBox))
        answersHeldBack {
            browser.shouldOverrideUrlLoading(webView, signOn("globex99"))
            activity.onBackPressed()
        }
        assertEquals(callbacks, network.networkCallbacks.size)

        verify.click(R.id.loginBtn)
        Host.idleUntil("web login again") { activity.top().let { it is SSOLoginFragment && it !== sso } }
        sso = activity.top()
        webView = sso.requireView().findViewById(R.id.webView)
        // On success the user is saved, the account is marked SSO, and the portal name is kept in
        // credentials.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, signOn("globex99"))
        Host.idleUntil("main screen") { activity.isFinishing }
        assertTrue(Host.follow() is MainActivity)
        assertEquals("lou@globex.example", User.getLoggedInUser()!!.userEmail)
        assertTrue(Preferences.isSSO())
        assertEquals("globex", JSONObject(Preferences.getCredentials()!!).getString("portalName"))
    }
}
