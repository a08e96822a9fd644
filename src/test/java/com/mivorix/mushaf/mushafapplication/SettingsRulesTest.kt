/*
 * Checks that SettingsActivity's delete dialogs list every mushaf with its folder size in the
 * right unit, and that settings finish when no mushaf list is stored. The fill helper writes files
 * so that the folder total, which counts directory entries too, hits exact byte counts. It works
 * in a tmpfs temporary directory, which is deleted after the test.
 */
package com.mivorix.mushaf.mushafapplication

import androidx.appcompat.app.AlertDialog
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import com.mivorix.mushaf.mushafapplication.utilities.MushafConverter
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private var storage: Path? = null

    @After fun cleanUp() { storage?.toFile()?.deleteRecursively() }

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

    /** Sizes the mushaf folder so that the settings' folder size (directories counted too) is [main], its info/ part [info]. */
    private fun fill(name: String, main: Long, info: Long = 0) {
        val dir = File(FileUtility.getMushafDirs(app, name)[0])
        val page = File(dir, "p.gif").apply { createNewFile() }
        val extra = File(dir, "info/p.gif")
        if (info > 0) extra.parentFile!!.mkdirs().also { extra.createNewFile() }
        fun dirs(d: File) = d.walkTopDown().filter { it.isDirectory }.sumOf { it.length() }
        // The annex file is padded to info minus the info folder's own size. The page file then
        // takes main minus every directory size under the mushaf folder and minus the annex file,
        // so the folder total equals main.
        if (info > 0) extra.writeBytes(ByteArray((info - dirs(extra.parentFile!!)).toInt()))
        page.writeBytes(ByteArray((main - dirs(dir) - extra.length()).toInt()))
    }

    private fun items(button: Int, a: SettingsActivity): List<String> {
        a.findViewById<android.view.View>(button).performClick()
        idle()
        val list = (latestDialog() as AlertDialog).listView
        // Each row's text is returned as shown.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    @Test
    fun deleteDialogsListEachMushafWithItsSize() {
        // on tmpfs a folder counts a few bytes, so sizes under 1 KB can be made
        storage = Files.createTempDirectory(Paths.get("/dev/shm"), "settings")
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        val mushafs = listOf("a", "b", "c").map { testMushaf(it) }
        SharedPref.save(app, "all_mushafs", MushafConverter.MushafConv.toJson(mushafs), "remote_config_pref")
        // 1023 stays in bytes, 1536 is 1.50 KB, and 3 shl 19 = 1,572,864 is 1.50 MB. The c figure
        // includes its 2048-byte annex, which the info dialog shows alone as 2.00 KB; a and b have
        // no annex and show 0 bytes there.
        fill("a", 1023)
        fill("b", 1536)
        fill("c", 3L shl 19, 2048)
        val a = open()
        val name = mushafs[0].arabicName
        val (b, kb, mb) = listOf(R.string.bytes, R.string.kilobytes, R.string.megabytes).map { app.getString(it) }
        // the app runs in Arabic, so the decimals come in Arabic digits
        assertEquals(listOf("$name\n(1023$b)", "$name\n(١٫٥٠$kb)", "$name\n(١٫٥٠$mb)"), items(R.id.mushaf_delete, a))
        assertEquals(listOf("$name\n(0$b)", "$name\n(0$b)", "$name\n(٢٫٠٠$kb)"), items(R.id.info_delete, a))
    }

    @Test
    fun settingsCloseWithoutAMushafList() {
        // No all_mushafs list is saved in this test, so the activity finishes during setup.
        assertTrue(open().isFinishing)
    }
}
