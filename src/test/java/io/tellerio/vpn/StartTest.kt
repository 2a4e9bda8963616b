/*
 * Robolectric tests of the splash screen's start and its fingerprint gate. The first test covers
 * the notification permission request, the Calligraphy font and the notification channel. It then
 * checks that the splash routes to LoginActivity without a stored token and to MainActivity with
 * one. The second saves the fingerprint setting and drives the shadow sensor through success,
 * failure, lockout and cancel. Success routes on; the other three only finish the splash.
 * Host.follow() builds whatever activity the splash last started.
 */
package io.tellerio.vpn

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.view.ViewGroup
import android.widget.TextView
import io.github.inflationx.calligraphy3.TypefaceUtils
import io.tellerio.vpn.activities.LoginActivity
import io.tellerio.vpn.activities.MainActivity
import io.tellerio.vpn.activities.SplashActivity
import io.tellerio.vpn.providers.Preferences
import io.tellerio.vpn.utils.NotificationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.util.ReflectionHelpers

/** Jobs 1 and 2: start, routing, and the fingerprint gate. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startAsksPermissionSetsFontAndRoutesByStoredToken() {
        // Without the grant, SplashActivity requests POST_NOTIFICATIONS.
        Host.prepare(notificationsGranted = false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())
        // The title is the first child of the layout root under android.R.id.content.
        val title = (splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        // assertSame works because TypefaceUtils.load caches each typeface by path.
        assertSame(TypefaceUtils.load(splash.assets, "fonts/Poppins-Regular.ttf"), title.typeface)
        assertNotNull(Host.app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(NotificationUtils.ANDROID_CHANNEL_ID))

        // Routing still goes ahead when the permission is denied.
        splash.onRequestPermissionsResult(786, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        // Routing is delayed on the main looper, so a second of looper time passes before
        // checking.
        Host.idleFor(1000)
        assertTrue(splash.isFinishing)
        assertTrue(Host.follow() is LoginActivity)
        // Drops the login intent so the next follow() sees only the second splash's route.
        shadowOf(Host.app).clearNextStartedActivities()

        // A stored token sends the second splash to MainActivity.
        Preferences.saveToken("stored")
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Host.idleFor(1000)
        assertTrue(Host.follow() is MainActivity)
    }

    @Test
    fun fingerprintGateRoutesOnSuccessAndClosesOnFailureOrCancel() {
        Host.prepare()
        val sensor = fingerprintSensor()
        // With the setting on, the splash shows the prompt instead of routing.
        Preferences.saveFingerSettings(true)
        fun gate() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val passed = gate()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(prompt.isShowing)
        assertEquals("Authenticate", shadowOf(prompt).title)
        sensor.authenticationSucceeds()
        assertTrue(passed.isFinishing)
        // No token is stored here, so a passed gate lands on LoginActivity.
        assertTrue(Host.follow() is LoginActivity)

        val failed = gate()
        // A failed match finishes the splash without starting anything.
        sensor.authenticationFails()
        assertTrue(failed.isFinishing)
        assertNull(shadowOf(failed).nextStartedActivity)

        val locked = gate()
        // The shadow keeps the registered callback in a static field, so a lockout error is
        // delivered through it directly.
        ReflectionHelpers.getStaticField<FingerprintManager.AuthenticationCallback>(ShadowFingerprintManager::class.java, "pendingCallback")
            .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts. Try again later.")
        assertTrue(locked.isFinishing)
        assertNull(shadowOf(locked).nextStartedActivity)

        val cancelled = gate()
        // The negative button cancels the sensor; idling lets the click's handler finish the
        // splash.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idleFor(10)
        assertTrue(cancelled.isFinishing)
        assertNull(shadowOf(cancelled).nextStartedActivity)
    }
}
