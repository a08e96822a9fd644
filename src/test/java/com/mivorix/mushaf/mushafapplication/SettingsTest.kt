/*
 * Drives SettingsActivity row by row: the version, the storage location with one and two volumes,
 * the privacy link, deleting a mushaf, choosing the favourite, adding a shortcut, switching
 * language and back, and backing up the app folder once storage permission is granted.
 * VolumesShadow supplies the storage volumes, and it is reset after each test along with the page
 * host.
 */
package com.mivorix.mushaf.mushafapplication

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import com.mivorix.mushaf.mushafapplication.utilities.MushafConverter
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VolumesShadow::class])
class SettingsTest {
    @get:Rule
    val host = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The list screen is kept so the new favourite can be checked after the screen pauses and
     * resumes.
     */
    private lateinit var list: ActivityController<ListActivity>

    @After
    fun stop() {
        pagehost.PageHost.stop()
        VolumesShadow.volumes = null
    }

    /** Opens the list screen, then settings from its button. */
    private fun settings(): SettingsActivity {
        list = Robolectric.buildActivity(ListActivity::class.java).setup()
        idle()
        list.get().findViewById<View>(R.id.img_settings).performClick()
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * These are the mushaf names in stored order, read once after settings open. Dialog item
     * indexes follow this order.
     */
    private val names by lazy {
        MushafConverter.MushafConv.fromJson(SharedPref.getData(app, "all_mushafs", "", "remote_config_pref") as String).map { it.name }
    }

    private fun choose(activity: Activity, row: Int, item: Int): AlertDialog {
        activity.findViewById<View>(row).performClick()
        val dialog = latestDialog() as AlertDialog
        // The row is clicked through the list view so the dialog's item listener runs as it would
        // for a tap.
        dialog.listView.performItemClick(dialog.listView.adapter.getView(item, null, dialog.listView), item, item.toLong())
        idle()
        return dialog
    }

    @Test
    fun versionStorageLocationAndPrivacy() {
        val activity = settings()
        assertEquals("74", activity.findViewById<TextView>(R.id.version_tv).text)
        activity.findViewById<View>(R.id.pref_layout).performClick()
        // With no second volume, tapping storage only toasts no_external_storage.
        assertEquals(app.getString(R.string.no_external_storage), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.privacy_policy).performClick()
        assertEquals("https://docs.example/privacy-policy", shadowOf(app).nextStartedActivity.dataString)

        // With two volumes the row first shows external storage. Tapping it switches to internal
        // storage and saves that under storage_location in remote_config_pref.
        VolumesShadow.volumes = arrayOf(host.newFolder("phone"), host.newFolder("card"))
        val twoVolumes = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val storage = twoVolumes.findViewById<TextView>(R.id.pref_storage)
        assertEquals(app.getString(R.string.external_storage), storage.text)
        twoVolumes.findViewById<View>(R.id.pref_layout).performClick()
        assertEquals(app.getString(R.string.internal_storage), storage.text)
        assertEquals(app.getString(R.string.internal_storage),
                SharedPref.getData(app, "storage_location", "", "remote_config_pref"))
    }

    @Test
    fun deleteMushafChooseFavouriteAndShortcut() {
        val activity = settings()
        val dir = File(FileUtility.getMushafDirs(app, "7afs")[0])
        // A page file and resume key 1 are set up so the delete can be seen removing the folder
        // and resetting the key to 0.
        File(dir, "7afs_001.gif").writeBytes(ByteArray(100))
        SharedPref.save(app, "last_downloaded_7afs", 1)
        val delete = choose(activity, R.id.mushaf_delete, names.indexOf("7afs"))
        // Rows read as the Arabic name, a newline, then the size in brackets.
        assertTrue(delete.listView.adapter.getItem(names.indexOf("7afs")).toString().startsWith("مصحف رواية حفص عن عاصم\n("))
        ShadowAlertDialog.getLatestAlertDialog().press()
        assertFalse(dir.exists())
        assertEquals(0, SharedPref.getData(app, "last_downloaded_7afs", -1))

        // The list screen picks up the newly chosen favourite only on resume.
        choose(activity, R.id.mushaf_fav, names.indexOf("warsh"))
        list.pause().resume()
        assertEquals("مصحف رواية ورش عن نافع (الأزرق)", list.get().findViewById<TextView>(R.id.mushaf_name).text)

        val shortcuts = choose(activity, R.id.mushaf_shortcut, names.indexOf("shoba"))
        shortcuts.press()
        val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single()
        assertEquals("شعبة عن عاصم", shortcut.shortLabel)
        // No pages are served, yet the viewer opens from the shortcut's own intent at page 1 of
        // 604.
        servePages(host.root, "shoba", IntRange.EMPTY)
        val viewer = Robolectric.buildActivity(MainActivity::class.java, shortcut.intent).setup().get()
        assertEquals("1/604", viewer.findViewById<TextView>(R.id.txt_page).text)
    }

    @Test
    fun languageAndBackupAfterThePermission() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Item 1 is English and the confirm dialog is pressed. The open settings screen then shows
        // English texts and a left-to-right layout, and a newly built list screen does too.
        choose(controller.get(), R.id.lang_layout, 1)
        latestDialog().press()
        assertEquals("en", Locale.getDefault().language)
        assertEquals("The language was changed", ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().window.decorView.texts().containsAll(listOf("Storage location", "Language")))
        assertEquals(View.LAYOUT_DIRECTION_LTR, controller.get().window.decorView.layoutDirection)
        assertTrue(Robolectric.buildActivity(ListActivity::class.java).setup().get().window.decorView.texts().contains("Website"))
        // Item 0 goes back to Arabic and a right-to-left layout.
        choose(controller.get(), R.id.lang_layout, 0)
        latestDialog().press()
        assertTrue(controller.get().window.decorView.texts().contains("اللغة"))
        assertEquals(View.LAYOUT_DIRECTION_RTL, controller.get().window.decorView.layoutDirection)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // This file in the app folder should appear in the backup.
        File(FileUtility.getAppDir(app), "kept.txt").writeText("kept")
        settings.findViewById<View>(R.id.backup).performClick()
        // The backup first requests READ_EXTERNAL_STORAGE. The grant is then delivered by calling
        // onRequestPermissionsResult directly.
        val ask = shadowOf(settings).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, ask.requestedPermissions[0])
        shadowOf(app).grantPermissions(*ask.requestedPermissions)
        settings.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(0, 0))
        // The copy keeps its name under Pictures/Mushaf_Backup, and the test waits for both the
        // file and the success toast.
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mushaf_Backup/kept.txt")
        waitFor("backup") { copy.exists() && ShadowToast.getTextOfLatestToast() == app.getString(R.string.success) }
    }
}
