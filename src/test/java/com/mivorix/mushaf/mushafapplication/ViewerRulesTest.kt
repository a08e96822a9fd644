/*
 * Checks the reading screen, MainActivity, as the pager moves: the page counter, juz and surah
 * labels, and the hizb toasts. It also covers info mode and a device with no storage. open serves
 * no page files, starts the activity with a test mushaf of five info pages and idles the looper,
 * so the labels are checked with no images. stopHost shuts down the page host that servePages
 * started.
 */
package com.mivorix.mushaf.mushafapplication

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import pagehost.PageHost

@RunWith(RobolectricTestRunner::class)
class ViewerRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * JUnit runs this after each test, even a failed one, so the next servePages starts its own
     * host.
     */
    @After fun stopHost() = PageHost.stop()

    /** Opens the viewer as a list row does, every page answering 404. */
    private fun open(info: Boolean): MainActivity {
        // IntRange.EMPTY writes no files, so the host answers 404 for every page.
        servePages(tmp.root, "7afs", IntRange.EMPTY, info)
        // infoPages = 5 sets the number of pager items in info mode.
        val intent = Intent(app, MainActivity::class.java).putExtra("mushaf_extra", testMushaf().copy(infoPages = 5)).putExtra("is_info", info)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun pageJuzSurahAndHizbFollowThePageAtTheirBoundaries() {
        val a = open(false)
        val pager = a.findViewById<ViewPager>(R.id.container)
        val hizb = app.getString(R.string.hizb)
        // the first opening shows page 1; then page -> (juz, surah, hizb toast or null)
        val cases = listOf(
                Triple(1, "1/30", "سورة الفاتحة") to null,
                Triple(21, "1/30", "سورة البقرة") to null,
                Triple(22, "2/30", "سورة البقرة") to "$hizb 3 - الجزء 2",
                Triple(300, "15/30", "سورة الكهف") to null,
                Triple(581, "29/30", "سورة المرسلات") to null,
                Triple(582, "30/30", "سورة النبأ") to "$hizb 59 - الجزء 30",
                Triple(588, "30/30", "سورة المطففين") to null,
                Triple(587, "30/30", "سورة الانفطار/سورة المطففين") to "½ $hizb 59",
                Triple(604, "30/30", "سورة الإخلاص/سورة الفلق/سورة الناس") to null)
        // The cases run in order on one activity, and the toast count is read again before each
        // move, so a case only sees the toast its own move raised.
        for ((c, toast) in cases) {
            val (page, juz, surah) = c
            val toasts = ShadowToast.shownToastCount()
            // The pager runs backwards, so item = 604 - page: page 22 is item 582. Page 1 is item
            // 603, which the viewer already shows when it opens.
            if (page != 1) pager.currentItem = 604 - page
            // Idling lets the page-change handling update the labels and post any toast.
            idle()
            assertEquals("$page/604", a.text(R.id.txt_page))
            assertEquals("page $page", juz, a.text(R.id.txt_joz2))
            assertEquals("page $page", surah, a.text(R.id.txt_surah))
            // With no toast expected the count must not grow; otherwise the latest toast must
            // match. Going back from 588 to 587 also raises the half-hizb toast.
            if (toast == null) assertEquals("page $page", toasts, ShadowToast.shownToastCount())
            else assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun infoModeCountsInfoPagesAndHidesJuzAndSurah() {
        val a = open(true)
        // In info mode the juz and surah views are GONE, not just INVISIBLE.
        assertEquals(View.GONE, a.findViewById<View>(R.id.txt_joz2).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.txt_surah).visibility)
        val pager = a.findViewById<ViewPager>(R.id.container)
        assertEquals(5, pager.adapter!!.count)
        assertEquals("1/5", a.text(R.id.txt_page))
        val toasts = ShadowToast.shownToastCount()
        // With five items, item 0 is info page 5 (5 - 0).
        pager.currentItem = 0 // info page 5: no hizb toast, though main page 5 has one
        idle()
        assertEquals("5/5", a.text(R.id.txt_page))
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun noStorageToastsAndFinishes() {
        // Robolectric gives no external files dir (getExternalFilesDirs -> [null]) in state "unknown"
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN)
        // With no usable volume, opening toasts no_storage_found and finishes instead of showing
        // pages.
        val a = open(false)
        assertEquals(app.getString(R.string.no_storage_found), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
