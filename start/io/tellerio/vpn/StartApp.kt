package io.tellerio.vpn

import io.tellerio.vpn.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches SplashActivity as the launcher does, with the host's part done, lets it route,
 * and prints the screen that shows with its visible texts. It clicks nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host.prepare()
        println("Account server: " + System.getProperty("tellerio.api.url"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Showing ${splash.javaClass.simpleName}: ${Host.texts(splash)}")
        Host.idleFor(1000)
        val screen = Host.follow()
        Host.idleFor(100)
        println("Showing ${screen.javaClass.simpleName}: ${Host.texts(screen)}")
    }
}
