// Stand-in for the fingerprint prompt library (com.an.biometric): checks what the device offers,
// shows a dialog with the given texts and a negative button, and hands on to the platform's
// fingerprint API, reporting its outcome to the callback.
package com.an.biometric

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal

class BiometricManager private constructor(private val builder: BiometricBuilder) {

    fun authenticate(callback: BiometricCallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return callback.onSdkVersionNotSupported()
        val activity = builder.activity ?: return callback.onBiometricAuthenticationNotSupported()
        val fingerprint = activity.takeIf {
            it.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        }?.getSystemService(FingerprintManager::class.java)
        if (fingerprint == null || !fingerprint.isHardwareDetected)
            return callback.onBiometricAuthenticationNotSupported()
        if (!fingerprint.hasEnrolledFingerprints()) return callback.onBiometricAuthenticationNotAvailable()
        if (activity.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            return callback.onBiometricAuthenticationPermissionNotGranted()

        val cancel = CancellationSignal()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(builder.title)
            .setMessage(listOf(builder.subtitle, builder.description).filter { !it.isNullOrEmpty() }.joinToString("\n"))
            .setCancelable(false)
            .setNegativeButton(builder.negativeButtonText) { _, _ ->
                cancel.cancel()
                callback.onAuthenticationCancelled()
            }
            .show()
        fingerprint.authenticate(null, cancel, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                dialog.dismiss()
                callback.onAuthenticationSuccessful()
            }

            // In this stub one unrecognised finger ends the prompt: the dialog closes and the
            // sensor is cancelled. The library instead keeps its dialog open and shows a
            // not-recognised status, and the platform's fingerprint API keeps listening after
            // onAuthenticationFailed.
            override fun onAuthenticationFailed() {
                dialog.dismiss()
                cancel.cancel()
                callback.onAuthenticationFailed()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                dialog.dismiss()
                callback.onAuthenticationError(errorCode, errString)
            }

            override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
                callback.onAuthenticationHelp(helpCode, helpString)
            }
        }, null)
    }

    class BiometricBuilder(val activity: Activity?) {
        var title: String? = null
        var subtitle: String? = null
        var description: String? = null
        var negativeButtonText: String? = null

        fun setTitle(title: String) = apply { this.title = title }
        fun setSubtitle(subtitle: String) = apply { this.subtitle = subtitle }
        fun setDescription(description: String) = apply { this.description = description }
        fun setNegativeButtonText(text: String) = apply { negativeButtonText = text }
        fun build() = BiometricManager(this)
    }
}
