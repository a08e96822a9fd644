/*
 * Checks where FileUtility puts each mushaf's page files on every storage volume, how pages and
 * whole mushafs are deleted, how DownloadManager.saveToFile copies a stream, and how BackupUtils
 * backs up and restores the app folder. Volumes wraps the application context and reports a chosen
 * list of external files dirs, so a test can see two volumes or a missing primary one. That is how
 * the tests reach a second volume, since the plain Robolectric context reports only one.
 */
package com.mivorix.mushaf.mushafapplication

import android.content.Context
import android.content.ContextWrapper
import com.mivorix.mushaf.mushafapplication.utilities.BackupUtils
import com.mivorix.mushaf.mushafapplication.utilities.DownloadManager
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import com.mivorix.mushaf.mushafapplication.utilities.Utility
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** A device whose storage volumes are [dirs] (Robolectric itself only gives one). */
private class Volumes(base: Context, private vararg val dirs: File?) : ContextWrapper(base) {
    /**
     * Ignores type and returns the given dirs as they are, nulls included; a null entry is how
     * Android reports a volume that is not available.
     */
    override fun getExternalFilesDirs(type: String?): Array<File?> = arrayOf(*dirs)
}

@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    /**
     * Each test gets fresh folders, deleted afterwards, so volumes made with newFolder carry no
     * files from one test into the next.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder under each volume's files dir that holds one subfolder per mushaf; every expected
     * path below is built from it.
     */
    private val appFolder = "مصاحف التيسير"

    @Test
    fun mushafFoldersPerVolumeWithInfoSuffix() {
        // With the plain context there is one volume, so the list has exactly one path:
        // externalFilesDir/appFolder/7afs.
        assertEquals(listOf(File(app.getExternalFilesDir(null), "$appFolder/7afs").path), FileUtility.getMushafDirs(app, "7afs"))
        val (v1, v2) = listOf(tmp.newFolder(), tmp.newFolder())
        val two = Volumes(app, v1, v2)
        val dirs = listOf(File(v1, "$appFolder/7afs"), File(v2, "$appFolder/7afs"))
        assertEquals(dirs.map { it.path }, FileUtility.getMushafDirs(two, "7afs"))
        // Getting the paths also creates the folders on disk.
        assertTrue(dirs.all { it.isDirectory })
        // With info set, each path gains "/info"; "$it/info" uses File.toString, which is the
        // path.
        assertEquals(dirs.map { "$it/info" }, FileUtility.getMushafDirs(two, "7afs", true))
        // One candidate path per volume, in volume order; page 5 is zero-padded to three digits.
        assertEquals(dirs.map { File(it, "7afs_005.gif").path }, FileUtility.getPagePath(two, "7afs", 5))
        // no primary volume: no folders, even with a second one
        assertEquals(emptyList<String>(), FileUtility.getMushafDirs(Volumes(app, null, v2), "7afs"))
    }

    @Test
    fun pageFilesAreNamedAndDeletedPerMode() {
        assertEquals("7afs_005.gif", FileUtility.getFileName("7afs", 5))
        // Index 0 is the primary volume's folder.
        val dir = File(FileUtility.getMushafDirs(app, "7afs")[0])
        val files = listOf("7afs_005.gif", "7afs_006.gif", "info/7afs_005.gif", "info/7afs_006.gif").map { File(dir, it) }
        // files[2] is info/7afs_005.gif, so this makes the info folder that both info pages go
        // into.
        files[2].parentFile!!.mkdirs()
        files.forEach { it.writeBytes(GIF) }
        // With false, only main page 5 is deleted; info page 5 and all of page 6 stay.
        FileUtility.deletePage(app, "7afs", 5, false)
        assertEquals(listOf(false, true, true, true), files.map { it.exists() })
        // With true, only info/7afs_006.gif is deleted; main page 6 stays.
        FileUtility.deletePage(app, "7afs", 6, true)
        assertEquals(listOf(false, true, true, false), files.map { it.exists() })
    }

    @Test
    fun saveToFileCopiesTheWholeStreamAndDropsAFailedCopy() {
        // Each byte is its index cut to a byte, so dropped or shifted bytes change the content
        // compared below.
        val bytes = ByteArray(2500) { it.toByte() }
        var closed = false
        // Overriding close records whether saveToFile closes the input after copying.
        val input = object : ByteArrayInputStream(bytes) { override fun close() { closed = true } }
        val file = tmp.newFile()
        assertTrue(DownloadManager(app, testMushaf(), false).saveToFile(file, input))
        assertArrayEquals(bytes, file.readBytes())
        assertTrue(closed)
        // the connection drops after the first chunk: no partial page is left to be taken as saved
        val broken = object : ByteArrayInputStream(bytes) {
            // pos is the stream's read position and is 0 only before the first read, so the first
            // read succeeds and every later read throws.
            override fun read(b: ByteArray, off: Int, len: Int) = if (pos == 0) super.read(b, off, len) else throw IOException("reset")
        }
        assertFalse(DownloadManager(app, testMushaf(), false).saveToFile(file, broken))
        // The same file held a full copy from the first save; after the failed save it must be
        // gone, not left holding part of the page.
        assertFalse(file.exists())
    }

    @Test
    fun deletingAMushafOnTheCardKeepsItsAnnexFolder() {
        val two = Volumes(app, tmp.newFolder(), tmp.newFolder())
        // Index 1 is the second volume's folder.
        val card = File(FileUtility.getMushafDirs(two, "7afs")[1])
        File(card, "info").mkdirs()
        listOf("7afs_001.gif", "7afs_002.gif", "info/7afs_001.gif").forEach { File(card, it).writeBytes(GIF) }
        // Afterwards only the info folder is left on the second volume, still holding its page, so
        // the main pages there are removed too.
        Utility.deleteMushaf(two, "7afs", false)
        assertEquals(listOf("info"), card.list()!!.toList())
        assertTrue(File(card, "info/7afs_001.gif").exists())
    }

    @Test
    fun restoreNeedsABackupAndBringsTheAppFolderBack() {
        val backup = BackupUtils(app)
        // With nothing backed up, restore returns false and posts a toast.
        assertFalse(backup.restore())
        // Runs the main looper so the posted toast is shown before its text is read.
        idle()
        assertEquals(app.getString(R.string.no_backup), ShadowToast.getTextOfLatestToast())
        val page = File(FileUtility.getAppDir(app), "7afs/7afs_001.gif")
        page.parentFile!!.mkdirs()
        // 40000 bytes whose values cycle through 0..250, compared byte for byte after each copy.
        val bytes = ByteArray(40000) { (it % 251).toByte() }
        page.writeBytes(bytes)
        assertTrue(backup.backUp())
        // The backup keeps paths relative to the app folder.
        assertArrayEquals(bytes, File(backup.backUpDirectory, "7afs/7afs_001.gif").readBytes())
        // Removing the whole app folder means the page read below can only come from the backup.
        FileUtility.getAppDir(app).deleteRecursively()
        assertTrue(backup.restore())
        assertArrayEquals(bytes, page.readBytes())
    }
}
