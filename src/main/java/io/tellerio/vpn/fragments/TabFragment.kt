/*
 * Hosts a TabLayout over a ViewPager filled by TabAdapter and keeps the two in sync both ways.
 * Choosing a tab moves the pager and swaps the icons so that only the chosen tab shows its
 * selected drawable. Swiping the pager selects the matching tab, which runs the same listener. The
 * bar is dark on the first tab and white on the others.
 */
package io.tellerio.vpn.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import io.tellerio.vpn.R

class TabFragment : Fragment() {


    /**
     * This array and unSelectedtabs are indexed by tab position, so both must have one entry per
     * page, three here.
     */
    var selectedTabs = intArrayOf(R.drawable.power_selected, R.drawable.user_selected, R.drawable.info_selected)
    var unSelectedtabs = intArrayOf(R.drawable.power, R.drawable.user, R.drawable.info)
    /**
     * Empty until onViewCreated fills it with the three tabs.
     */
    var tabs: Array<TabLayout.Tab?> = arrayOfNulls<TabLayout.Tab>(0)

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tab, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabs = arrayOfNulls(3)
        // Tab 0 starts with its selected icon, and the bar starts dark4, to match the pager's
        // first page.
        tabs[0] = requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setIcon(selectedTabs[0])
        tabs[1] = requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setIcon(unSelectedtabs[1])
        tabs[2] = requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setIcon(unSelectedtabs[2])
        // The tabs are added before the selection listener is attached, so adding them fires no
        // callback.
        for(t in tabs) {
            requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(t!!)
        }

        requireView().findViewById<TabLayout>(R.id.tabLayout).tabGravity = TabLayout.GRAVITY_FILL

        val adapter = TabAdapter(requireContext(), childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        requireView().findViewById<TabLayout>(R.id.tabLayout).setBackgroundColor( resources.getColor(R.color.dark4))
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Moving the pager fires onPageSelected, which selects this same tab again; that
                // arrives as a reselect, which is empty, so the loop stops.
                requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = tab.position
                for((index, t) in tabs.withIndex()) {
                    if (tab.position != index) t?.setIcon(unSelectedtabs.get(index)) else t?.setIcon(selectedTabs.get(index))
                }
                if(tab.position == 0) requireView().findViewById<TabLayout>(R.id.tabLayout).setBackgroundColor( resources.getColor(R.color.dark4)) else requireView().findViewById<TabLayout>(R.id.tabLayout).setBackgroundColor( resources.getColor(R.color.white))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener  {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            override fun onPageSelected(position: Int) {
            // Selecting a different tab runs onTabSelected above, which updates the icons and the
            // bar colour.
            tabs[position]?.select()}
        })
    }


}
