/*
 * Runs DownloadService end to end under Robolectric: MainActivity's download button, the
 * confirmation dialog, the service it asks for, and the files, preferences and notifications left
 * afterwards. Pages come from a page host rooted in the temporary folder, and the host is stopped
 * after each test. The service downloads on a coroutine off the main thread, so each test polls
 * with waitFor until the is_service_running flag turns false before it checks the results.
 */
package com.mivorix.mushaf.mushafapplication

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.services.DownloadService
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val host = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Notifications are read by id. In these tests 1009 carries the completion title (checked in
     * the first test), and 1099 is the progress notice whose first action is stop.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun stopHost() = pagehost.PageHost.stop()

    /** Opens the viewer on [name], confirms the download icon's question and starts the service it asks for. */
    private fun download(name: String, pages: Int): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
                .putExtra("mushaf_extra", testMushaf(name, pages))).setup().get()
        idle()
        activity.findViewById<View>(R.id.img_download).performClick()
        latestDialog().press()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.img_cancel).visibility)
        // Robolectric does not run the started service by itself. The intent MainActivity asked
        // for is taken from the shadow and driven through create and onStartCommand by hand.
        Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        return activity
    }

    /** No download or completion notice is left, and the viewer offers the download again. */
    private fun assertEndedWithoutNotice(activity: MainActivity) {
        assertNull(notifications.getNotification(1009))
        assertNull(notifications.getNotification(1099))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.img_download).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.img_cancel).visibility)
    }

    /**
     * This flag is false both before a start and after the end, so it is only polled after the
     * start command.
     */
    private fun running() = SharedPref.getData(app, "is_service_running", false) as Boolean

    @Test
    fun downloadsEveryPageNotifiesAndHidesTheButtons() {
        servePages(host.root, "dtest", 1..3)
        val activity = download("dtest", 3)
        // The test also waits for the cancel icon to hide. That happens when the activity receives
        // the closeDownload broadcast sent after the last page.
        waitFor("download finished") { !running() && activity.findViewById<View>(R.id.img_cancel).visibility == View.INVISIBLE }
        for (page in 1..3) assertTrue(File(FileUtility.getMushafDirs(app, "dtest")[0], "dtest_00$page.gif").exists())
        // After a full download, the resume key holds the last page, 3.
        assertEquals(3, SharedPref.getData(app, "last_downloaded_dtest", 0))
        assertEquals(app.getString(R.string.download_success_mushaf, "مصحف رواية حفص عن عاصم"),
                notifications.getNotification(1009).extras.getString("android.title"))
        // After a complete download both buttons stay hidden. After a cancel or a failure, the
        // download button comes back instead.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.img_download).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.img_cancel).visibility)
    }

    @Test
    fun stopActionEndsTheDownload() {
        // With 604 pages the download runs long enough for the stop action to arrive before it
        // ends.
        servePages(host.root, "ctest", 1..604)
        val activity = download("ctest", 604)
        val stop = notifications.getNotification(1099).actions[0]
        assertEquals(app.getString(R.string.stop_download), stop.title)
        stop.actionIntent.send()
        waitFor("download stopped") { !running() }
        // Fewer than 604 files shows that the loop stopped early; the exact count depends on
        // timing.
        assertTrue(File(FileUtility.getMushafDirs(app, "ctest")[0]).list()!!.size < 604)
        assertEndedWithoutNotice(activity)
    }

    @Test
    fun aFailedPageIsLoggedAndEndsTheDownloadAsACancelDoes() {
        servePages(host.root, "ftest", 1..2)
        // The mushaf claims 3 pages but only pages 1 and 2 are served, so page 3 fails. The
        // service logs the failure and leaves no completion notice. It still sends closeDownload,
        // because the loop ran past the last page.
        val activity = download("ftest", 3)
        waitFor("download ended") { !running() }
        idle()
        assertTrue(FirebaseCrashlytics.getInstance().logs.any { it.startsWith("download of page 3 failed") })
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.mivorix.mushaf.mushafapplication.closeDownload" })
        assertEndedWithoutNotice(activity)
    }

    @Test
    fun resumesAfterTheLastPageDoneAndDownloadsTheAnnexIntoInfo() {
        servePages(host.root, "rs", 1..3)
        servePages(host.root, "rs", 1..2, info = true)
        // Pages up to 2 count as done, so the main download starts at page 3. The annex ignores
        // this key and starts at page 1.
        SharedPref.save(app, "last_downloaded_rs", 2)
        for (isInfo in listOf(false, true)) {
            DownloadService.startDownloadService(app, testMushaf("rs", 3), isInfo)
            Robolectric.buildService(DownloadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            waitFor("download finished") { !running() }
            idle()
        }
        // The main folder gets only rs_003.gif plus the info subfolder, and the annex pages land
        // inside info.
        assertEquals(listOf("info", "rs_003.gif"), File(FileUtility.getMushafDirs(app, "rs")[0]).list()!!.sorted())
        assertEquals(listOf("rs_001.gif", "rs_002.gif"), File(FileUtility.getMushafDirs(app, "rs", true)[0]).list()!!.sorted())
    }
}
