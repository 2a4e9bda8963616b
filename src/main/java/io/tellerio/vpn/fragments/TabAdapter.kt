/*
 * Supplies a ViewPager's three pages: position 0 is a ConnectFragment, 1 a ProfileFragment and any
 * other an InfoFragment, each built with newInstance(true). Only the page on screen is resumed.
 */
package io.tellerio.vpn.fragments

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TabAdapter(context: Context, fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    val context: Context
    override fun getItem(position: Int): Fragment {
        return if (position == 0) ConnectFragment.newInstance(true) else if (position == 1) ProfileFragment.newInstance(true) else InfoFragment.newInstance(true)
    }

    override fun getCount(): Int {
        return 3
    }

    init {
        this.context = context
    }
}
