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
        for (page in 1..3) File(dir, FileUtility.getFileName("rtest", page)).writeBytes(GIF)
        val updates = FirebaseDatabase.getInstance().reference.child("updates")
        updates.child("rtest").setValue("1")
        val log = File(FileUtility.getMushafDirs(app, "log")[0], "log.txt").apply { writeText("x") }

        Robolectric.buildService(PageRefreshService::class.java).create()
        updates.child("rtest").setValue("1,2")
        assertEquals(listOf("rtest_003.gif"), dir.list()!!.sorted())
        updates.child("rtest").setValue("1,2,3")
        assertEquals(0, dir.list()!!.size)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1))
        assertFalse(log.exists())
    }
}
