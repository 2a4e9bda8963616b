/*
 * Application subclass that stores itself in a static holder as soon as it is constructed, so
 * appContext() can return the application context from anywhere. On start it creates the
 * notification channels and installs a view-inflation interceptor that applies a default font from
 * assets.
 */
package io.tellerio.vpn

import android.content.Context
import de.blinkt.openvpn.core.ICSOpenVPNApplication
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.tellerio.vpn.providers.Repository
import io.tellerio.vpn.utils.NotificationUtils

class App : ICSOpenVPNApplication() {

    /**
     * This runs at construction, before onCreate. Until then the holder is null and appContext()
     * throws on the `!!`.
     */
    init {
        instance = this
    }

    companion object {
        private var instance: App? = null

        fun appContext(): Context {
            return instance!!.applicationContext
        }
        /**
         * One Repository shared by the whole process, created the first time the companion is
         * touched.
         */
        val repo = Repository()
    }

    override fun onCreate() {
        super.onCreate()
        NotificationUtils.createChannels(this)
        ViewPump.init(
            ViewPump.builder().addInterceptor(
                CalligraphyInterceptor(
                    CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Poppins-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
                )
            ).build()
        )
    }
}
