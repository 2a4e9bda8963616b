/*
 * Checks MainActivity's three tabs and info page, and TestActivity's width weights, under
 * Robolectric, with setUp signing in the same personal account before every test. Tab state is
 * read through shadows: the resource each icon came from and the ColorDrawable behind the tab bar.
 */
package io.tellerio.vpn

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.tellerio.vpn.activities.TestActivity
import io.tellerio.vpn.fragments.InfoFragment
import io.tellerio.vpn.fragments.TabFragment
import io.tellerio.vpn.fragments.WebViewFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 8, 16 and 18: the main tabs, the info page, and the width test screen. */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Before
    fun setUp() {
        Host.prepare()
        signIn("pat@mail.example", "secret123")
    }

    @Test
    fun tabsSwitchPagesIconsAndBarColour() {
        val (main, _) = launchMain()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        fun icons() = (0..2).map { shadowOf(tabs.getTabAt(it)!!.icon).createdFromResId }
        fun bar() = (tabs.background as ColorDrawable).color
        assertEquals(3, tabs.tabCount)
        assertEquals(listOf(R.drawable.power_selected, R.drawable.user, R.drawable.info), icons())
        assertEquals(main.getColor(R.color.dark4), bar())

        // Tabs and pager stay in step both ways. The selected tab shows its _selected icon, and
        // the bar is white on tab 1 and dark4 on tab 0.
        tabs.getTabAt(1)!!.select()
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(R.drawable.power, R.drawable.user_selected, R.drawable.info), icons())
        assertEquals(main.getColor(R.color.white), bar())

        pager.currentItem = 2
        assertEquals(2, tabs.selectedTabPosition)
        assertEquals(listOf(R.drawable.power, R.drawable.user, R.drawable.info_selected), icons())
        pager.currentItem = 0
        assertEquals(main.getColor(R.color.dark4), bar())
    }

    @Test
    fun infoOpensItsPagesAndTheMailChooser() {
        val (main, _) = launchMain()
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        Host.idleFor(10)
        val info = main.page<InfoFragment>()
        assertEquals("Vpnvendor 2.1.0.1.R", info.text(R.id.appVersion))

        // Each link pushes a WebViewFragment over TabFragment with its own title and URL, and back
        // returns to TabFragment.
        for ((link, title, url) in listOf(
            Triple(R.id.privacyPolicy, "Privacy policy", "https://www.vpnvendor.example/mobile-privacy-policy.html"),
            Triple(R.id.terms, "Terms & conditions", "https://www.vpnvendor.example/mobile-terms-and-conditions.html"),
            Triple(R.id.knowledge, "Knowledge Base", "https://help.vpnvendor.example/"))) {
            info.click(link)
            Host.idleFor(10)
            val page = main.top() as WebViewFragment
            assertEquals(title, page.text(R.id.title))
            assertEquals(url, shadowOf(page.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            page.click(R.id.backBtn)
            Host.idleFor(10)
            assertTrue(main.top() is TabFragment)
        }

        // Support opens a chooser around a SENDTO mail intent with one address, read from the next
        // activity the app started.
        info.click(R.id.support)
        val chooser = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("support@vpnvendor.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }

    @Test
    fun widthTestScreenWeighsFieldAndLabelByTextLength() {
        val screen = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.edittext).setText("abcdef")
        fun weight(id: Int) = (screen.findViewById<TextView>(id).layoutParams as LinearLayout.LayoutParams).weight
        // Each weight is 1 plus the view's share of the text length: with six characters in the
        // field and a label counted as 18, the total is 24, so the field gets 1.25 and the label
        // 1.75.
        assertEquals(1f + 6f / 24, weight(R.id.edittext), 1e-4f)
        assertEquals(1f + 18f / 24, weight(R.id.textview), 1e-4f)
        screen.findViewById<EditText>(R.id.edittext).setText("")
        // An empty field is weighed as 12 of 30, which gives 1.4.
        assertEquals(1f + 12f / 30, weight(R.id.edittext), 1e-4f)
    }
}
