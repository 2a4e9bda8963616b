package io.tellerio.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import io.tellerio.vpn.activities.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches SplashActivity as the launcher does, with the host's part done, lets it route,
 * and prints the screen that shows with its visible texts; with Robolectric's native graphics it also
 * draws that screen to target/start.png. It clicks nothing.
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
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = screen.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen drawn to " + File("target/start.png").absolutePath)
        }
    }
}
