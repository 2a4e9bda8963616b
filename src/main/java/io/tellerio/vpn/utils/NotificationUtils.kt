/*
 * Registers one high-importance notification channel with green lights, vibration and private
 * lockscreen visibility on Android 8.0 and later; older releases have no channels, so the call
 * does nothing there.
 */
package io.tellerio.vpn.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

class NotificationUtils {

    companion object {

        val ANDROID_CHANNEL_ID = "io.tellerio.vpn.openvpn_newstat"
        val ANDROID_CHANNEL_NAME = "openvpn_newstat"

        public fun createChannels(context: Context) {

            // create android channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Create the NotificationChannel
                val androidChannel = NotificationChannel(ANDROID_CHANNEL_ID,
                        ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
                androidChannel.enableLights(true)
                androidChannel.enableVibration(true)
                androidChannel.setLightColor(Color.GREEN)
                androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
                // Calling this again with the same ID is harmless. Android keeps the importance,
                // lights and vibration the channel was first created with, so later changes here
                // do not reach devices that already have the channel.
                notificationManager.createNotificationChannel(androidChannel)
            }
        }
    }
}
