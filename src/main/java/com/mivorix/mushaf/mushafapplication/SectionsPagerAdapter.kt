/*
 * Maps pager position n to a PlaceholderFragment for page n + 1 of the held mushaf, in normal or
 * info mode, with the count taken from pages or infoPages to match that mode. Callers set fragment
 * and position, and currentPosition derives an index counted from the end from them.
 */
package com.mivorix.mushaf.mushafapplication

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.mivorix.mushaf.mushafapplication.data.Mushaf

/**
 * Only the visible fragment reaches RESUMED; its neighbours are held at STARTED.
 */
internal class SectionsPagerAdapter(fm: FragmentManager, internal var mushaf: Mushaf, internal var isInfo: Boolean) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {




    override fun getItem(position: Int): Fragment {

        return PlaceholderFragment.newInstance(position + 1, mushaf, isInfo)
    }



    var fragment: Fragment? = null
    var position: Int = 0

    /**
     * Each read builds a fresh fragment through getItem rather than returning a held one.
     */
    val nextFragment: Fragment
        get() = getItem(currentPosition + 1)

    val prevFragment: Fragment
        get() = getItem(currentPosition - 1)

    // Pages are laid out in reverse order, so the index is counted from the end
    val currentPosition: Int
        get() = mushaf.pages!! - this.position

    val currentFragment: Fragment?
        get() = fragment

    override fun getCount(): Int {
        return if (!isInfo) mushaf.pages!! else mushaf.infoPages!!
    }
}
