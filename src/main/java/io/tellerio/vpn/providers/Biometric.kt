/*
 * Shows a fingerprint prompt from a third-party biometric library and turns its outcome into calls
 * on a Callback. The static checks in the companion report whether the device can offer the prompt
 * at all. Each instance keeps two flags. isAuthed turns true on the first success and makes show a
 * no-op from then on. isOpen is true while a prompt started by showIfEnabled is waiting for an
 * outcome. Success, failure, cancel and error results each clear isOpen before they call the
 * callback.
 */
package io.tellerio.vpn.providers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.an.biometric.BiometricCallback
import com.an.biometric.BiometricManager

class Biometric(val activity: Activity?, val callback: Callback) : BiometricCallback {

    companion object {
        fun isAndroidP(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        }

        fun isSdkVersionSupported(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        }

        /**
         * The context is force-unwrapped here and in the two checks below, so a null context
         * throws NullPointerException.
         */
        fun isHardwareSupported(context: Context?): Boolean {
            val fingerprintManager = FingerprintManagerCompat.from(context!!)
            return fingerprintManager.isHardwareDetected
        }

        fun isFingerprintAvailable(context: Context?): Boolean {
            val fingerprintManager = FingerprintManagerCompat.from(context!!)
            return fingerprintManager.hasEnrolledFingerprints()
        }

        fun isPermissionGranted(context: Context?): Boolean {
            return ActivityCompat.checkSelfPermission(context!!, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Runs the checks in order and returns false at the first one that fails. On an API 27
         * device it returns false before it touches the fingerprint hardware or the permission.
         */
        fun isSupported(context: Context?): Boolean {
            if (!isAndroidP()) {
                return false
            }
            if (!isSdkVersionSupported()) {
                return false
            }
            if (!isHardwareSupported(context)) {
                return false
            }
            if (!isFingerprintAvailable(context)) {
                return false
            }
            return if (!isPermissionGranted(context)) {
                false
            } else true
        }
    }

    /**
     * Set only in onAuthenticationSuccessful and never cleared here, so it lasts as long as this
     * instance.
     */
    var isAuthed = false
        private set
    /**
     * Set only by showIfEnabled; show opens a prompt without changing it.
     */
    var isOpen = false
        private set

    interface Callback {
        fun onSuccess()
        fun onCancelled()
        fun onFailed()
    }

    fun show() {
        if (isAuthed) return

        val biometricManager = BiometricManager.BiometricBuilder(activity)
                .setTitle("Authenticate")
                .setSubtitle("You need to Authenticate to enable this feature")
                .setDescription("")
                .setNegativeButtonText("CANCEL")
                .build()

        //start authentication
        biometricManager.authenticate(this)
    }

    /**
     * When biometrics are turned off in Preferences, this calls onSuccess at once, synchronously
     * and without a prompt, so callers handle both cases on one path. It does not check isAuthed,
     * so it prompts again even after an earlier success.
     */
    fun showIfEnabled() {
        if (!Preferences.isBiometricEnabled()) {
            isOpen = false
            callback.onSuccess()
            return
        }

        isOpen = true
        val biometricManager = BiometricManager.BiometricBuilder(activity)
                .setTitle("Authenticate")
                .setSubtitle("Please authenticate using your fingerprint")
                .setDescription("")
                .setNegativeButtonText("CANCEL")
                .build()

        //start authentication
        biometricManager.authenticate(this)
    }

    /**
     * Internal errors and help messages are only logged. They leave isOpen unchanged and call no
     * callback.
     */
    override fun onBiometricAuthenticationInternalError(error: String) {
        Log.e("Biometric", "onBiometricAuthenticationInternalError $error")
    }

    override fun onAuthenticationFailed() {
        Log.e("Biometric", "onAuthenticationFailed")
        isOpen = false
        callback.onFailed()
    }

    override fun onAuthenticationCancelled() {
        isOpen = false
        callback.onCancelled()
    }

    override fun onAuthenticationSuccessful() {
        isAuthed = true
        isOpen = false
        callback.onSuccess()
    }

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
        Log.e("Biometric", "onAuthenticationHelp $helpString")
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        Log.e("Biometric", "onAuthenticationError $errString")
        isOpen = false
        // Errors whose text contains "canceled" count as cancelled, and every other error, such as
        // a lockout, as failed.
        if (errString.toString().contains("canceled")) callback.onCancelled() else callback.onFailed()
    }

    override fun onSdkVersionNotSupported() {

    }

    override fun onBiometricAuthenticationNotSupported() {

    }

    override fun onBiometricAuthenticationNotAvailable() {

    }

    override fun onBiometricAuthenticationPermissionNotGranted() {

    }
}
