/*
 * Covers the profile tab, changing the password and both ways of being logged out, under
 * Robolectric against Host's server. profile launches MainActivity, selects tab 1 and returns the
 * activity with its ProfileFragment. Every test signs in itself after Host.prepare. The last test
 * forces a server list fetch with a stale token.
 */
package io.tellerio.vpn

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.tabs.TabLayout
import io.tellerio.vpn.activities.LoginActivity
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.fragments.ChangePassFragment
import io.tellerio.vpn.fragments.ProfileFragment
import io.tellerio.vpn.models.VpnServer
import io.tellerio.vpn.providers.AppServer
import io.tellerio.vpn.providers.OVpnManager
import io.tellerio.vpn.providers.Preferences
import io.tellerio.vpn.providers.Repository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Jobs 13 to 15: the profile, changing the password, and logging out. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before
    fun setUp() {
        Host.prepare()
    }

    private fun profile(): Pair<MainActivity, ProfileFragment> {
        val (main, _) = launchMain()
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        Host.idleFor(10)
        return main to main.page<ProfileFragment>()
    }

    @Test
    fun profileShowsTheUserAndItsSwitchesAndLogsOut() {
        // The fingerprint sensor is set up before sign-in, and the profile then shows the
        // fingerprint row.
        val sensor = fingerprintSensor()
        signIn("pat@mail.example", "secret123")
        val (_, profile) = profile()
        assertEquals(listOf("Pat Lee", "pat@mail.example", "Personal Account"),
            listOf(profile.text(R.id.userName), profile.text(R.id.userEmail), profile.text(R.id.accountType)))
        assertTrue(profile.shown(R.id.fingerLayout))
        assertTrue(profile.shown(R.id.changePass))

        val finger = profile.requireView().findViewById<SwitchCompat>(R.id.fingerSwitch)
        // A tap opens the prompt. A failed read leaves the switch off, and a successful one turns
        // it on and saves the setting.
        finger.performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        sensor.authenticationFails()
        assertFalse(finger.isChecked)
        finger.performClick()
        sensor.authenticationSucceeds()
        assertTrue(finger.isChecked)
        assertTrue(Preferences.isBiometricEnabled())

        // The switch is saved locally at once; the server hears it later with connect set to 1.
        profile.click(R.id.alwaysSwitch)
        assertTrue(Preferences.isAlwaysConnected())
        Host.idleUntil("always connect told") { Host.server.alwaysConnects.lastOrNull()?.getInt("connect") == 1 }

        // Confirming the dialog opens LoginActivity and clears the token.
        profile.click(R.id.logout)
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("Are you sure want to Logout?", ask.findViewById<TextView>(R.id.msg).text.toString())
        ask.findViewById<View>(R.id.yes).performClick()
        assertTrue(Host.follow() is LoginActivity)
        assertNull(Preferences.getToken())
    }

    @Test
    fun singleSignOnAccountHasNoPasswordToChange() {
        signIn("kim@acme.example", "acme7777", "acme")
        // Credentials with a portal name and no password give an organisation account with no
        // change-password entry.
        Preferences.saveCredentials(JSONObject().put("userName", "kim@acme.example").put("portalName", "acme").toString())
        val (_, profile) = profile()
        assertEquals("Organisation Account", profile.text(R.id.accountType))
        assertFalse(profile.shown(R.id.changePass))
    }

    @Test
    fun changePasswordValidatesCallsTheApiAndLogsOut() {
        signIn("pat@mail.example", "secret123")
        val (main, profile) = profile()
        profile.click(R.id.changePass)
        Host.idleFor(10)
        var change = main.top() as ChangePassFragment
        fun submit(old: String, new: String, confirm: String): String {
            change.type(R.id.oldPassword, old)
            change.type(R.id.newPassword, new)
            change.type(R.id.confirmPassword, confirm)
            change.click(R.id.submitBtn)
            return change.text(R.id.errorBox)
        }
        // Checks run in order: old empty, old format (no digit), new empty, new format (no
        // letter), confirm empty, confirm format, mismatch, and only then length, so secret1, at 7
        // characters, fails last.
        assertEquals("Old password can't be empty", submit(" ", "", ""))
        assertEquals("Incorrect old password!", submit("secretxyz", "", ""))
        assertEquals("New password can't be empty", submit("secret123", "", ""))
        assertEquals("Incorrect new password!", submit("secret123", "12345678", ""))
        assertEquals("Confirm password can't be empty", submit("secret123", "secret124", ""))
        assertEquals("Incorrect confirm password!", submit("secret123", "secret124", "secret 124"))
        assertEquals("New and confirm password doesn't match", submit("secret123", "secret124", "secret125"))
        assertEquals("Password should contain minimum 8 characters", submit("secret1", "secret124", "secret124"))
        // A wrong old password passes every local check and is refused by the server.
        submit("secret999", "secret124", "secret124")
        Host.idleUntil("api error") { change.text(R.id.errorBox) == "Incorrect old password" }

        // The change is sent and the screen left before the answer; the tab round trip and
        // reopening give a fresh screen for the real change.
        answersHeldBack {
            submit("secret999", "secret124", "secret124")
            change.click(R.id.backBtn)
        }
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        Host.idleFor(100)
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        profile.click(R.id.changePass)
        Host.idleFor(100)
        change = main.top() as ChangePassFragment
        // Success logs out. Signing in with the new password and changing it back restores the
        // fixture password.
        submit("secret123", "secret124", "secret124")
        Host.idleUntil("logged out") { main.isFinishing }
        assertTrue(Host.follow() is LoginActivity)
        assertNull(Preferences.getToken())
        signIn("pat@mail.example", "secret124")
        AppServer.changePassword("secret124", "secret123").blockingFirst()
    }

    @Test
    fun unauthorisedReplyWithAStoredTokenStopsTheTunnelAndLogsOut() {
        signIn("pat@mail.example", "secret123")
        val server = AppServer.serverlist().blockingFirst().serverList[0]
        // The tunnel is brought up and recorded as connected first, so the test can check that the
        // logout stops it.
        OVpnManager.getInstance().initAndStart(Host.app, server)
        Host.idleFor(10)
        assertTrue(OVpnManager.getInstance().isConnected())
        App.repo.setConnectedServer(server)

        // An unknown token is stored and the endpoint refreshed before a forced fetch. The 401
        // reply clears the token and user, stops the tunnel, forgets the connected server and
        // opens LoginActivity.
        Preferences.saveToken("expired")
        AppServer.refreshEndpoint()
        App.repo.serverlist(true, object : Repository.ServerListListener {
            override fun onFetched(serverList: ArrayList<VpnServer>) = Unit
        })
        Host.idleUntil("logged out") { Preferences.getToken() == null }
        assertFalse(OVpnManager.getInstance().isConnected())
        assertNull(Preferences.getUser())
        assertNull(App.repo.getConnectedServer())
        Host.idleUntil("login screen") { shadowOf(Host.app).peekNextStartedActivity() != null }
        assertTrue(Host.follow() is LoginActivity)
    }
}
