/*
 * Entry screen that decides where the app goes on launch. On Android 13 and later it first asks
 * for the notification permission if it is missing, and continues from the permission callback.
 * Otherwise it continues at once. Continuing means a biometric prompt when preferences enable it,
 * or else a one-second delay. It then opens the main screen if a token is stored, or the login
 * screen if not, and closes itself.
 */
package io.tellerio.vpn.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.tellerio.vpn.R
import io.tellerio.vpn.providers.Biometric
import io.tellerio.vpn.providers.Preferences

class SplashActivity : ExtendedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                786
            )
        } else doStartWork()
    }

    private fun doStartWork() {
        if (Preferences.isBiometricEnabled()) fingerAuth()
        else {
            Handler(Looper.getMainLooper()).postDelayed({
                tryLogin()
            }, 1000)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Startup continues whether the permission was granted or denied. The code 786 matches the
        // request made in onCreate.
        if (requestCode == 786) doStartWork()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * A failed or cancelled prompt closes this screen without opening any other.
     */
    private fun fingerAuth() {
        Biometric(this, object : Biometric.Callback {
            override fun onSuccess() {
                tryLogin()
            }

            override fun onFailed() {
                finish()
            }

            override fun onCancelled() {
                finish()
            }

        }).showIfEnabled()
    }

    private fun tryLogin() {
        val loggedIn = Preferences.getToken() != null
        startActivity(
            Intent(
                this, if (loggedIn) MainActivity::class.java
                else LoginActivity::class.java
            )
        )
        finish()

    }

}
