/*
 * Drives the app's screens end to end under Robolectric. The mushaf list opens the viewer, which
 * downloads and shows pages; the tests also cover the page and juz pickers, favourites, the index
 * screens, refresh, share, night mode, the drawn buttons, and the info, about, khatm and help page
 * sets. Pages come from a PageHost that servePages starts on files under the host folder; it is
 * stopped after each test. Downloads finish after the call that starts them, so the tests poll
 * with waitFor, which idles the main looper between checks. pageFile gives where a page is saved
 * on the primary volume.
 */
package com.mivorix.mushaf.mushafapplication

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mivorix.mushaf.mushafapplication.data.MushafAdapter
import com.mivorix.mushaf.mushafapplication.helpers.FavoriteManager
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.info.MushafInfoAdapter
import com.mivorix.mushaf.mushafapplication.info.MushafInfoIndexActivity
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pagehost.PageHost

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    /**
     * The root of the file tree that the page host serves.
     */
    @get:Rule
    val host = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopHost() = PageHost.stop()

    /**
     * setup takes the activity through create, start, resume and visible; idle then runs whatever
     * that posted.
     */
    private fun open(intent: Intent): ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    private fun viewer(isInfo: Boolean = false) = open(Intent(app, MainActivity::class.java)
            .putExtra("mushaf_extra", testMushaf()).putExtra("is_info", isInfo))

    private val MainActivity.pager get() = findViewById<ViewPager>(R.id.container)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Index 0 is the primary volume; the name comes from FileUtility.getFileName.
     */
    private fun pageFile(name: String, page: Int) = File(FileUtility.getMushafDirs(app, name)[0], FileUtility.getFileName(name, page))

    @Test
    fun mushafRowOpensViewerThatDownloadsShowsAndLabelsPages() {
        servePages(host.root, "kaloon", 1..3)
        val list = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        idle()
        // The fixed measure and layout make the RecyclerView create holders; without them
        // findViewHolderForAdapterPosition returns null.
        val rv = list.findViewById<RecyclerView>(R.id.mushaf_rv).apply { measure(0, 0); layout(0, 0, 1000, 5000) }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The list is laid out again so the holders reflect whatever the first tap changed.
        idle(); rv.layout(0, 0, 1000, 5000)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.mushaf_layout).performClick()
        // Robolectric does not launch started activities; the recorded intent is taken and built
        // here.
        val activity = open(shadowOf(app).nextStartedActivity).get()

        assertEquals("1/604", activity.text(R.id.txt_page))
        assertEquals("1/30", activity.text(R.id.txt_joz2))
        assertEquals("سورة الفاتحة", activity.text(R.id.txt_surah))
        // The saved length equals the served GIF, so the whole file was written.
        waitFor("page 1 saved") { pageFile("kaloon", 1).length() == GIF.size.toLong() }
        val img = activity.pager.allViews().filterIsInstance<ImageView>().first()
        waitFor("page shown") { img.drawable != null }
        // Tapping the page hides the overlay, and a second tap shows it again.
        img.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_overlay).visibility)
        img.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_overlay).visibility)
        // Item 599 is page 5.
        activity.pager.currentItem = 604 - 5
        idle()
        assertEquals("5/604", activity.text(R.id.txt_page))
        // Reaching page 5 raises a quarter-hizb toast.
        assertEquals("¼ ${app.getString(R.string.hizb)} 1", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Taps a label, sets the value on the one NumberPicker in the dialog it opens, and presses the
     * positive button.
     */
    private fun pick(activity: MainActivity, label: Int, value: Int) {
        activity.findViewById<View>(label).performClick()
        idle()
        val dialog = latestDialog() as AlertDialog
        dialog.window!!.decorView.allViews().filterIsInstance<NumberPicker>().single().value = value
        dialog.press()
    }

    @Test
    fun pageCounterAndJuzLabelJump() {
        servePages(host.root, "7afs", IntRange.EMPTY)
        val activity = viewer().get()
        pick(activity, R.id.txt_page, 22)
        // Picking page 22 moves to item 604 - 22 = 582.
        assertEquals(604 - 22, activity.pager.currentItem)
        assertEquals("2/30", activity.text(R.id.txt_joz2))
        pick(activity, R.id.txt_joz2, 30)
        // Picking juz 30 jumps to its first page, 582.
        assertEquals("582/604", activity.text(R.id.txt_page))
    }

    @Test
    fun starSetsAndClearsFavouriteAndReopeningRestoresPageAndOffersFavourite() {
        servePages(host.root, "7afs", IntRange.EMPTY)
        val first = viewer()
        val activity = first.get()
        // Item 554 is page 50.
        activity.pager.currentItem = 604 - 50
        activity.findViewById<View>(R.id.img_fav).performClick()
        assertEquals(app.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.star_on, shadowOf(activity.findViewById<ImageView>(R.id.img_fav).drawable).createdFromResId)
        // The stored favourite is the item index, 554. A value of 604 is what comes back with no
        // favourite stored, as the info-mode call and the call after clearing show.
        assertEquals(604 - 50, FavoriteManager.getFavoritePage("7afs", app, 604, false))
        assertEquals(604, FavoriteManager.getFavoritePage("7afs", app, 604, true))
        activity.pager.currentItem = 604 - 100
        // Page 100 is current when the viewer is destroyed; the reopened viewer starts at item
        // 504.
        first.pause().stop().destroy()

        val again = viewer().get()
        assertEquals(604 - 100, again.pager.currentItem)
        // The reopened viewer offers one button to go to the favourite; single fails if there is
        // none or more than one.
        again.window.decorView.allViews().filterIsInstance<Button>()
                .single { it.text == app.getString(R.string.goto_fav_page) }.performClick()
        assertEquals(604 - 50, again.pager.currentItem)
        again.findViewById<View>(R.id.img_fav).performClick()
        assertEquals(app.getString(R.string.fav_removed), ShadowToast.getTextOfLatestToast())
        assertEquals(604, FavoriteManager.getFavoritePage("7afs", app, 604, false))
    }

    /**
     * Takes the screen's first RecyclerView and lays it out so its rows have holders.
     */
    private fun rows(activity: Activity) = activity.window.decorView.allViews().filterIsInstance<RecyclerView>().first()
            .apply { measure(0, 0); layout(0, 0, 1000, 5000) }

    @Test
    fun listIconOpensIndexWhoseRowMovesTheViewer() {
        servePages(host.root, "7afs", IntRange.EMPTY)
        val activity = viewer().get()
        activity.findViewById<View>(R.id.img_list).performClick()
        // img_list starts the index for a result; the request is read from the shadow because it
        // is not run.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MushafIndexActivity::class.java.name, request.intent.component!!.className)
        val index = Robolectric.buildActivity(MushafIndexActivity::class.java, request.intent).setup().get()
        idle()
        val tabs = index.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf(app.getString(R.string.surahs), app.getString(R.string.parts)),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val surahs = rows(index)
        assertEquals(114, surahs.adapter!!.itemCount)
        // Row 1 is the second surah, whose result is page 2; the index finishes after the tap.
        surahs.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val result = shadowOf(index)
        assertTrue(index.isFinishing)
        assertEquals(2, result.resultIntent.getIntExtra("page_extra", 0))
        // The result is handed back to the viewer by hand, as the system would do.
        shadowOf(activity).receiveResult(request.intent, result.resultCode, result.resultIntent)
        assertEquals("2/604", activity.text(R.id.txt_page))

        val info = viewer(isInfo = true).get()
        info.findViewById<View>(R.id.img_list).performClick()
        val infoRequest = shadowOf(info).nextStartedActivityForResult.intent
        assertEquals(MushafInfoIndexActivity::class.java.name, infoRequest.component!!.className)
        // The info index is told which mushaf it lists.
        assertEquals("7afs", infoRequest.getStringExtra("mushaf_name"))
        val infoIndex = Robolectric.buildActivity(MushafInfoIndexActivity::class.java, infoRequest).setup().get()
        val infoRows = rows(infoIndex)
        assertTrue(infoRows.adapter!!.itemCount > 1)
        // a holder that showed a page row and is then bound to the heading (row 0) takes no tap
        val adapter = infoRows.adapter as MushafInfoAdapter
        // One holder is bound to row 1 and then to row 0; a tap on it must not finish the index.
        val holder = adapter.createViewHolder(infoRows, 0)
        adapter.bindViewHolder(holder, 1)
        adapter.bindViewHolder(holder, 0)
        holder.itemView.performClick()
        assertFalse(infoIndex.isFinishing)
    }

    @Test
    fun refreshShareAndNightMode() {
        servePages(host.root, "7afs", 1..2)
        val activity = viewer().get()
        waitFor("page 1 saved") { pageFile("7afs", 1).exists() }
        File(host.root, "keraat/7afs/001.gif").writeBytes(GIF + GIF)
        activity.findViewById<View>(R.id.refresh).performClick()
        waitFor("page 1 fetched again") { pageFile("7afs", 1).length() == 2L * GIF.size }

        activity.findViewById<View>(R.id.img_share).performClick()
        idle()
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(pageFile("7afs", 1).readBytes(), app.contentResolver.openInputStream(stream)!!.readBytes())

        activity.findViewById<View>(R.id.night_view).performClick()
        idle()
        assertEquals(true, SharedPref.getData(app, "action_night_mode", false))
        assertEquals(R.drawable.eye_on, shadowOf(activity.findViewById<ImageView>(R.id.night_view).drawable).createdFromResId)
    }

    /** Draws [view]; checks that a word of a clearly other colour is on its shape and returns the shape's colour. */
    private fun shape(view: View): Int {
        // Draws the view into an ARGB bitmap of its own size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Pixels in row-major order: index i is x = i % width, y = i / width.
        val px = (0 until view.width * view.height).map { bitmap.getPixel(it % view.width, it / view.width) }
        // The most frequent colour is taken as the shape's colour.
        val shape = px.groupBy { it }.maxByOrNull { it.value.size }!!.key
        // A word pixel is opaque and differs from the shape by more than 200 summed over the blue,
        // green and red bytes (shifts 0, 8, 16); black on white differs by 765.
        val word = px.count { p -> p ushr 24 == 255 && (0..16 step 8).sumOf { Math.abs((p shr it and 255) - (shape shr it and 255)) } > 200 }
        // The shape must be opaque and cover over a third of the pixels, and word pixels must be
        // over 1/40; the failure message is the view's id name.
        assertTrue(view.resources.getResourceEntryName(view.id),
                shape ushr 24 == 255 && px.count { it == shape } > px.size / 3 && word > px.size / 40)
        return shape
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everyButtonShowsAWordAndTheStarAndEyeStatesDiffer() {
        servePages(host.root, "7afs", IntRange.EMPTY)
        val list = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        idle()
        rows(list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        // Row 1's info button, read after row 0 was tapped, must match the first mushaf_info found
        // in the list.
        val info = shape(rows(list).findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.mushaf_info))
        assertEquals(info, shape(list.findViewById(R.id.mushaf_info)))
        val activity = viewer().get()
        assertNotEquals(info, shape(activity.findViewById(R.id.img_list)))
        // These buttons only need to pass the checks inside shape.
        for (id in intArrayOf(R.id.img_download, R.id.img_cancel, R.id.refresh, R.id.img_share)) shape(activity.findViewById(id))
        // A tap on the star or the eye must change the colour of its shape.
        for (id in intArrayOf(R.id.img_fav, R.id.night_view)) {
            val before = shape(activity.findViewById(id))
            activity.findViewById<View>(id).performClick()
            idle()
            assertNotEquals(before, shape(activity.findViewById(id)))
        }
    }

    @Test
    fun infoPagesAndTheListScreensPageSets() {
        // Only info pages 1 and 2 exist on the host.
        servePages(host.root, "7afs", 1..2, info = true)
        val list = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        idle()
        list.findViewById<View>(R.id.mushaf_info).performClick()
        val annex = open(shadowOf(app).nextStartedActivity).get()
        // The annex opened from the list counts 33 pages and hides the juz label.
        assertEquals("1/33", annex.text(R.id.txt_page))
        assertEquals(View.GONE, annex.findViewById<View>(R.id.txt_joz2).visibility)
        // Info pages are saved in the primary volume's info folder.
        waitFor("info page saved") { File(FileUtility.getMushafDirs(app, "7afs", true)[0], "7afs_001.gif").exists() }

        list.findViewById<View>(R.id.app_info).performClick()
        val about = open(shadowOf(app).nextStartedActivity).get()
        // The about screen hides these controls but keeps their space (INVISIBLE).
        for (id in intArrayOf(R.id.img_list, R.id.img_fav, R.id.img_download, R.id.img_cancel, R.id.night_view))
            assertEquals(View.INVISIBLE, about.findViewById<View>(id).visibility)
        list.findViewById<View>(R.id.khatm_btn).performClick()
        val khatm = open(shadowOf(app).nextStartedActivity).get()
        // The khatm screen hides the index icon but keeps the star.
        assertEquals(View.INVISIBLE, khatm.findViewById<View>(R.id.img_list).visibility)
        assertEquals(View.VISIBLE, khatm.findViewById<View>(R.id.img_fav).visibility)
        list.findViewById<View>(R.id.help_btn).performClick()
        // The help set opens at page 1 of 19.
        assertEquals("1/19", open(shadowOf(app).nextStartedActivity).get().text(R.id.txt_page))
    }
}
