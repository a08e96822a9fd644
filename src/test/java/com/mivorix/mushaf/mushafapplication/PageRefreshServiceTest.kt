/*
 * Checks PageRefreshService against the "updates" node of the Firebase Realtime Database. Page
 * lists written there for a mushaf delete that mushaf's cached pages while the service is alive.
 * Separately, a day later, the log file is gone.
 */
package com.mivorix.mushaf.mushafapplication

import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import com.mivorix.mushaf.mushafapplication.services.PageRefreshService
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageRefreshServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun remoteUpdatesDeleteThosePagesAndTheLogFileGoesDaily() {
        val dir = File(FileUtility.getMushafDirs(app, "rtest")[0])
        // Three cached pages for rtest are named by getFileName, as the service looks them up.
        for (page in 1..3) File(dir, FileUtility.getFileName("rtest", page)).writeBytes(GIF)
        val other = File(File(FileUtility.getMushafDirs(app, "rtest2")[0]), "rtest2_001.gif").apply { writeBytes(GIF) }
        val updates = FirebaseDatabase.getInstance().reference.child("updates")
        updates.child("rtest").setValue("1")
        updates.child("rtest2").setValue("1")
        val log = File(FileUtility.getMushafDirs(app, "log")[0], "log.txt").apply { writeText("x") }

        // Updates written before the service was created still apply, since rtest2's page 1 is
        // gone straight away.
        val service = Robolectric.buildService(PageRefreshService::class.java).create()
        // each mushaf's list is compared with its own last list
        assertFalse(other.exists())
        // After "1,2" only page 3 is left, and after "1,2,3" the folder is empty.
        updates.child("rtest").setValue("1,2")
        assertEquals(listOf("rtest_003.gif"), dir.list()!!.sorted())
        updates.child("rtest").setValue("1,2,3")
        assertEquals(0, dir.list()!!.size)
        // a stopped service no longer hears updates
        service.destroy()
        // This page was written after destroy, so it survives even though the list now names page
        // 4.
        File(dir, "rtest_004.gif").writeBytes(GIF)
        updates.child("rtest").setValue("1,2,3,4")
        assertEquals(listOf("rtest_004.gif"), dir.list()!!.toList())

        // Advancing the main looper by a day is enough for the log file to be deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1))
        assertFalse(log.exists())
    }
}
