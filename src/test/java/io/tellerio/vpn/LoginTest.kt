/*
 * Covers LoginActivity's personal login, the two-step code screen and the forgot-password screen
 * under Robolectric against Host's test server. Each test reads the screen's top fragment through
 * top and fills it with type, click or submitLogin, which returns the error box text. Local
 * validation answers at once, and server answers are awaited with Host.idleUntil. answersHeldBack
 * wraps a submission followed by leaving the screen or destroying the activity, and the test then
 * checks that the app goes on as expected.
 */
package io.tellerio.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.TextView
import io.tellerio.vpn.activities.LoginActivity
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.fragments.ForgotPassFragment
import io.tellerio.vpn.fragments.OtpFragment
import io.tellerio.vpn.models.User
import io.tellerio.vpn.providers.Preferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 3 and 4: personal login, and the two-step code that follows it. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() {
        Host.prepare()
    }

    @Test
    fun personalLoginValidatesThenLogsInAndOpensMain() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val login = activity.top()
        Host.network(false)
        // The checks come in this order: network, empty email (a lone space counts as empty),
        // email format, empty password, fewer than 8 characters, then the character rule, which
        // rejects abcdefgh for having no digit.
        assertEquals("No internet connection!", login.submitLogin("pat@mail.example", "secret123"))
        Host.network(true)
        assertEquals("Email can't be empty", login.submitLogin(" ", "secret123"))
        assertEquals("Please enter a valid email", login.submitLogin("pat", "secret123"))
        assertEquals("Password can't be empty", login.submitLogin("pat@mail.example", "  "))
        assertEquals("Password should contain minimum 8 characters", login.submitLogin("pat@mail.example", "abc12"))
        assertEquals("Incorrect password!", login.submitLogin("pat@mail.example", "abcdefgh"))
        // A wrong password reaches the server, so its error arrives asynchronously, and no token
        // is stored.
        login.submitLogin("pat@mail.example", "wrong1234")
        Host.idleUntil("login error") { login.text(R.id.errorBox) == "Incorrect email or password" }
        assertNull(Preferences.getToken())

        // Success finishes LoginActivity, starts MainActivity, and stores the user, the token and
        // credentials JSON that include the password.
        login.submitLogin("pat@mail.example", "secret123")
        Host.idleUntil("main screen") { activity.isFinishing }
        assertTrue(Host.follow() is MainActivity)
        assertEquals("pat@mail.example", User.getLoggedInUser()!!.userEmail)
        assertEquals("secret123", JSONObject(Preferences.getCredentials()!!).getString("password"))
        assertTrue(Preferences.getToken() != null)

        // A second login screen is destroyed while its request is pending; nothing is asserted, so
        // the step passes as long as nothing throws.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup()
        answersHeldBack {
            again.get().top().submitLogin("pat@mail.example", "wrong1234")
            again.pause().stop().destroy()
        }
    }

    @Test
    fun twoStepCodeIsVerifiedThroughTheApi() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        val login = activity.top()
        login.type(R.id.userNameBox, "sam@mail.example")
        login.type(R.id.passwordBox, "secret456")
        // This account needs a code, so the code screen opens and no token exists until the code
        // is verified.
        login.click(R.id.loginBtn)
        Host.idleUntil("code screen") { activity.top() is OtpFragment }
        val otp = activity.top()
        assertNull(Preferences.getToken())

        otp.type(R.id.otpBox, "12")
        // One dot is shown for each digit typed: two of six for 12.
        val dots = listOf(R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5, R.id.dot6).map { otp.shown(it) }
        assertEquals(listOf(true, true, false, false, false, false), dots)
        // Fewer than six digits are rejected locally, without a request.
        otp.click(R.id.verifyBtn)
        assertEquals("Verification code should be 6 digits", otp.text(R.id.errorBox))

        val code = Host.server.codeFor("sam@mail.example")!!
        // Picks a code that can't match: 111111 when the real code is 000000, and 000000
        // otherwise.
        otp.type(R.id.otpBox, if (code == "000000") "111111" else "000000")
        Host.idleUntil("wrong code") { otp.text(R.id.errorBox) == "Invalid verification code!" }
        // A wrong code clears the box, and with it every dot.
        assertEquals("", otp.text(R.id.otpBox))
        assertTrue(!otp.shown(R.id.dot1))

        // The right code is sent and the screen left before the answer comes; logging in again
        // must open a new code screen, not the old one.
        answersHeldBack {
            otp.type(R.id.otpBox, code)
            activity.onBackPressed()
        }
        login.click(R.id.loginBtn)
        Host.idleUntil("code screen again") { activity.top().let { it is OtpFragment && it !== otp } }

        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The real code is put on the clipboard, and pause and resume make the screen pick it up;
        // after login the clipboard is left empty.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", Host.server.codeFor("sam@mail.example")))
        controller.pause().resume()
        Host.idleFor(500)
        Host.idleUntil("main screen") { activity.isFinishing }
        assertTrue(Host.follow() is MainActivity)
        assertEquals("", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(Preferences.getToken() != null)
    }

    @Test
    fun forgotPasswordShowsTheApiAnswer() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.top().click(R.id.forgotPassword)
        Host.idleUntil("forgot screen") { activity.top() is ForgotPassFragment }
        val forgot = activity.top()
        // The organisation name row is hidden on the personal form.
        assertTrue(!forgot.shown(R.id.orgName))
        fun submit(email: String): String {
            forgot.type(R.id.userNameBox, email)
            forgot.click(R.id.submitBtn)
            return forgot.text(R.id.errorBox)
        }
        fun color() = forgot.requireView().findViewById<TextView>(R.id.errorBox).currentTextColor
        // Same order as login: network, empty email, then format.
        Host.network(false)
        assertEquals("No internet connection!", submit("pat@mail.example"))
        Host.network(true)
        assertEquals("Email can't be empty", submit(" "))
        assertEquals("Please enter a valid email", submit("pat@mail"))
        // Success and failure share the error box and differ only by colour: successColor for a
        // sent link, errorColor for an unknown account.
        submit("pat@mail.example")
        Host.idleUntil("reset sent") { forgot.text(R.id.errorBox) == "A reset link has been sent to your email" }
        assertEquals(activity.getColor(R.color.successColor), color())
        submit("nobody@mail.example")
        Host.idleUntil("unknown user") { forgot.text(R.id.errorBox) == "No account found for this email" }
        assertEquals(activity.getColor(R.color.errorColor), color())

        // Opened for an organisation, the screen shows its name with the vendor suffix, and for
        // nosuch the request fails.
        ForgotPassFragment.open("nosuch", activity.supportFragmentManager)
        Host.idleUntil("organisation forgot screen") { activity.top() != forgot }
        val orgForgot = activity.top()
        assertEquals("nosuch.vpnvendor.example", orgForgot.text(R.id.orgName))
        orgForgot.type(R.id.userNameBox, "kim@acme.example")
        orgForgot.click(R.id.submitBtn)
        Host.idleUntil("failed request") { orgForgot.text(R.id.errorBox) == "Request failed for reset password" }

        orgForgot.click(R.id.backBtn)
        // A reset request is left pending while the screen closes; typing on the login screen and
        // idling 100 ms must not bring the forgot screen back.
        answersHeldBack {
            submit("pat@mail.example")
            forgot.click(R.id.backBtn)
        }
        activity.top().type(R.id.userNameBox, "pat@mail.example")
        Host.idleFor(100)
        assertTrue(activity.top() !is ForgotPassFragment)
    }
}
