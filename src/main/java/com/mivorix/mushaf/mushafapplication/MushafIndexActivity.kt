package com.mivorix.mushaf.mushafapplication

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

/**
 * The surah and juz index, started by MainActivity for a result; a row sends its page back as
 * "page_extra" (see IndexAdapter).
 */
class MushafIndexActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index)
        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = IndexFragment.IndexPagerAdapter(supportFragmentManager, this)
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(pager)
    }
}
