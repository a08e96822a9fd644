/*
 * Builds the settings screen: onCreate wires click handlers for the storage location, language,
 * deleting mushaf folders or their info folders, choosing a favourite mushaf, launcher shortcuts,
 * backup and restore, and the privacy policy link. The mushaf list is parsed once from the
 * "all_mushafs" preference and shared by the dialogs, whose item indexes map straight onto it.
 * Backup and restore run in a coroutine once storage permissions are granted. When permissions
 * must be requested, selectedMethod records which action to resume in onRequestPermissionsResult,
 * and results come back as toasts posted to the main looper.
 */
package com.mivorix.mushaf.mushafapplication

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.utilities.ApplicationInfo
import com.mivorix.mushaf.mushafapplication.utilities.BackupUtils
import com.mivorix.mushaf.mushafapplication.utilities.CrashlyticsLogger
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import com.mivorix.mushaf.mushafapplication.utilities.LogcatUtil
import com.mivorix.mushaf.mushafapplication.utilities.MushafConverter
import com.mivorix.mushaf.mushafapplication.utilities.Utility
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import java.io.Serializable

import kotlin.math.pow

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class SettingsActivity : AppCompatActivity() {

    /**
     * Created on first use, so the activity is already a usable context by the time a backup or
     * restore runs.
     */
    val backupUtils: BackupUtils by lazy { BackupUtils(this) }
    /**
     * 0 means backup and 1 means restore; it is set just before a permission request so the result
     * callback knows which action to resume.
     */
    var selectedMethod: Int = 0
    internal lateinit var logcatUtil: LogcatUtil
    /**
     * Filled in onCreate; each mushaf's position matches the item index in the favourite, shortcut
     * and delete dialogs.
     */
    private lateinit var mushafList: List<Mushaf>
    internal lateinit var crashlyticsLogger: CrashlyticsLogger
    internal lateinit var remoteConfigPreferences: SharedPreferences
    internal lateinit var storage: FirebaseStorage
    internal lateinit var storageRef: StorageReference
    /**
     * Collects the shortcuts ticked in the shortcut dialog; replaced with an empty list each time
     * that dialog opens.
     */
    internal var shortcutInfos: MutableList<ShortcutInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        title = getString(R.string.settings)
        crashlyticsLogger = CrashlyticsLogger(this)
        storage = FirebaseStorage.getInstance()
        logcatUtil = LogcatUtil(this)
        // The same preference file name is passed to SharedPref below for the storage location and
        // the mushaf list.
        remoteConfigPreferences = getSharedPreferences("remote_config_pref", MODE_PRIVATE)
        // The array has one entry per storage volume; more than one lets the user toggle between
        // internal and external storage below.
        val files = ContextCompat.getExternalFilesDirs(this, null)
        Timber.d("onCreate: %s", files.size)
        addBackupAndRestore()
        val versionTv: TextView = findViewById(R.id.version_tv)
        versionTv.text = ApplicationInfo.version.toString()

        manageLang()

        val listener: View.OnClickListener
        if (files.size > 1) {
            listener = View.OnClickListener {
                // Each tap flips the label and saves the new label text as "storage_location";
                // with nothing saved, the label starts as external storage.
                val choosedPref: TextView = findViewById(R.id.pref_storage)
                val storageName = changeTextView(choosedPref)
                SharedPref.save(this, "storage_location", storageName, "remote_config_pref")
            }
            val choosedPref: TextView = findViewById(R.id.pref_storage)
            choosedPref.text = SharedPref.getData(this, "storage_location", getString(R.string.external_storage), "remote_config_pref") as String

        } else {
            // With a single volume the choice stays fixed at internal storage, and tapping only
            // shows a toast.
            listener = View.OnClickListener {
                Toast.makeText(this, getString(R.string.no_external_storage), LENGTH_SHORT).show()
            }
            val choosedPref: TextView = findViewById(R.id.pref_storage)
            choosedPref.text = getString(R.string.internal_storage)

        }

        val prefLayout: LinearLayout = findViewById(R.id.pref_layout)
        prefLayout.setOnClickListener(listener)

        // Both delete rows share deleteFolder; the flag picks whole mushaf folders or only their
        // info subfolders.
        findViewById<LinearLayout>(R.id.mushaf_delete).setOnClickListener {
            deleteFolder(getString(R.string.choose_mushaf_delete), false)
        }
        findViewById<LinearLayout>(R.id.info_delete).setOnClickListener {
            deleteFolder(getString(R.string.choose_info_delete), true)
        }
        // Defaults to an empty string when nothing is stored, and the converter's result decides
        // whether the screen stays open.
        val allMushafs: String = SharedPref.getData(this, "all_mushafs", "", "remote_config_pref") as String

        mushafList = MushafConverter.MushafConv.fromJson(allMushafs)
        // finish() only schedules closing, so the rest of onCreate still runs.
        if (mushafList.isEmpty()) finish()
        // The non-null assertion throws if any mushaf lacks an Arabic name.
        val arabicArray = mushafList.map { it.arabicName!! }.toTypedArray()
        findViewById<LinearLayout>(R.id.mushaf_fav).setOnClickListener {
            chooseFavMushaf(arabicArray)
        }
        // Dynamic shortcuts need API 25 (N_MR1); on older devices the row is hidden instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            val shortcutManager = getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
            findViewById<LinearLayout>(R.id.mushaf_shortcut).setOnClickListener {

                // A fresh list for each opening matches the dialog, where no items start checked.
                shortcutInfos = mutableListOf()
                // The dialog can't be dismissed by tapping outside. The positive button applies
                // the ticked set, the negative button clears every dynamic shortcut regardless of
                // ticks, and the neutral button only closes.
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.shortcut_title_chooser))
                        .setCancelable(false)
                        .setMultiChoiceItems(arabicArray, null) { _, which, isChecked ->
                            if (isChecked) {
                                Timber.d("onCreate: ${mushafList[which]}")
                                // Ticking builds a ShortcutInfo whose id is the mushaf name, which
                                // is what the unticking branch matches on.
                                shortcutInfos!!.add(getShortCut(mushafList[which]))

                            } else {
                                // ShortcutInfo has no value equality, so match by shortcut id
                                shortcutInfos!!.removeAll { it.id == mushafList[which].name }
                            }
                        }.setPositiveButton(getString(R.string.ok)) { dialog, which ->
                            if (shortcutInfos != null && shortcutInfos!!.isNotEmpty() && shortcutInfos!!.size <= 4) {
                                // Accepted only for one to four selections; the previous dynamic
                                // shortcuts are removed first, so the new set replaces them
                                // entirely.
                                shortcutManager.removeAllDynamicShortcuts()
                                shortcutManager.setDynamicShortcuts(shortcutInfos!!)
                                dialog.dismiss()
                            } else {
                                Toast.makeText(this, getString(R.string.shortcuts_constraints), LENGTH_SHORT).show()
                            }
                        }.setNegativeButton("حذف الكل") { dialog, which ->
                            shortcutManager.removeAllDynamicShortcuts()
                            dialog.dismiss()
                        }.setNeutralButton(R.string.cancel) { dialog, which ->
                            dialog.dismiss()
                        }.create().show()
            }

        } else {
            findViewById<LinearLayout>(R.id.mushaf_shortcut)
                    .visibility = View.GONE
        }
        // Opens the privacy policy in whichever app handles ACTION_VIEW for that address.
        findViewById<TextView>(R.id.privacy_policy).setOnClickListener {
            val url = "https://docs.example/privacy-policy"
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(webIntent)
        }

    }

    private fun manageLang() {
        findViewById<LinearLayout>(R.id.lang_layout).setOnClickListener {
            showLangDialog()

        }
    }

    /**
     * The tapped index selects the matching entry of R.array.lang, and that raw string is passed
     * on as the locale.
     */
    private fun showLangDialog() {
        AlertDialog
                .Builder(this)
                .setItems(R.array.lang) { _, which ->
                    val lang = resources.getStringArray(R.array.lang)[which]
                    confirmLang(lang)
                }
                .setCancelable(true)
                .create()
                .show()
    }

    /**
     * The locale changes only after the user confirms; declining just cancels the dialog.
     */
    private fun confirmLang(lang: String) {
        AlertDialog
                .Builder(this)
                .setMessage(getString(R.string.confirm_lang_message))
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    Utility.setNewLocale(this, lang)
                }
                .setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.cancel() }
                .create()
                .show()
    }


    /**
     * Backup and restore both need read and write external storage. When either permission is
     * missing, selectedMethod records the action, and the request uses code 0, which
     * onRequestPermissionsResult checks.
     */
    private fun addBackupAndRestore() {
        findViewById<TextView>(R.id.backup).setOnClickListener {
            val backupPermissions = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            if (backupPermissions)
                backUp()
            else {
                selectedMethod = 0
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        , 0)
            }
        }
        findViewById<TextView>(R.id.restore).setOnClickListener {
            val restorePermissions = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
            if (restorePermissions) {
                restore()
            } else {
                selectedMethod = 1
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        , 0)

            }
        }
    }

    /**
     * Runs on GlobalScope off the main thread, so every toast is posted to the main looper. After
     * a successful restore the backup directory is deleted, and a second toast reports whether
     * that deletion worked. Nothing is shown when restore returns false.
     */
    private fun restore() {
        GlobalScope.launch {
            val restoreSuccess = backupUtils.restore()
            if (restoreSuccess) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                            this@SettingsActivity,
                            getString(R.string.success), LENGTH_SHORT
                    ).show()
                }
                val deleteSuccess = backupUtils.backUpDirectory.deleteRecursively()
                if (deleteSuccess)
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                                this@SettingsActivity,
                                getString(R.string.success), LENGTH_SHORT
                        ).show()
                    }
                else Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                            this@SettingsActivity,
                            getString(R.string.error), LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Uses the same threading as restore; only success produces a toast, and a failed backup shows
     * nothing.
     */
    private fun backUp() {
        GlobalScope.launch {
            val success = backupUtils.backUp()
            if (success) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this@SettingsActivity, getString(R.string.success), LENGTH_SHORT).show()
                }

            }
        }
    }

    /**
     * Tapping an item saves that mushaf as the favourite and confirms it with a toast containing
     * its Arabic name.
     */
    private fun chooseFavMushaf(arabicArray: Array<String>) {
        val dialog = AlertDialog
                .Builder(this)
                .setItems(arabicArray) { _, which ->
                    Timber.d("chooseFavMushaf: ${mushafList[which]}")
                    SharedPref.setFavMushaf(this, mushafList[which])
                    Toast.makeText(this, getString(R.string.add_fav_success, mushafList[which].arabicName), LENGTH_SHORT).show()
                }.create()
        dialog.show()
    }

    /**
     * Sizes are computed on the main thread before the dialog appears, so large folders delay it.
     * The tapped index maps into mushafList, and the deletion itself, with its confirmation, is
     * handled by Utility.confirmDeleteMushaf.
     */
    private fun deleteFolder(title: String, isInfo: Boolean) {
        val mushafSizes = getSizeOfMushafs(isInfo)
        crashlyticsLogger.addEvent("delete_clicked", "delete setting clicked")
        val dialog = AlertDialog
                .Builder(this).setTitle(title)
                .setItems(mushafSizes) { _, which ->
                    Timber.d("onClick: %s", mushafSizes[which])
                    crashlyticsLogger.logEvent("settings_activity_key")
                    val name = mushafList[which].name
                    Utility.confirmDeleteMushaf(this, name!!, isInfo)

                }.create()

        dialog.show()

    }


    /**
     * The returned shortcut reopens MainActivity with FLAG_ACTIVITY_CLEAR_TOP. Its intent carries
     * the name, the Arabic name, a pages URL built from the name, the page list and the total size
     * converted to Int.
     */
    fun getShortCut(mushaf: Mushaf): ShortcutInfo {
        val intent: Intent = Intent(this, MainActivity::class.java)
                .putExtra("name", mushaf.name)
                .putExtra("arabicName", mushaf.arabicName)
                .putExtra("url", "http://www.pages-host.example/keraat/${mushaf.name}/")
                .putExtra("pages", mushaf.pages as Serializable)
                .putExtra("totalSize", mushaf.mushafSize.toInt())
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction(Intent.ACTION_VIEW)

        // The short label is the part of the Arabic name after the riwayah word
        return ShortcutInfo.Builder(this, mushaf.name)
                .setShortLabel(mushaf.arabicName!!.substringAfter(getString(R.string.rwayah) + " "))
                .setIcon(Icon.createWithResource(this, R.drawable.icon))
                .setIntent(intent)
                .build()
    }


    /**
     * Each entry is the Arabic name, a newline and a bracketed size summed over every directory
     * returned for that mushaf. When isInfo is set, only each directory's info subfolder is
     * counted.
     */
    private fun getSizeOfMushafs(isInfo: Boolean): Array<String> {
        return Array(mushafList.size) {

            var size = 0L
            val mushafSize: String
            val dirs = FileUtility.getMushafDirs(this, mushafList[it].name!!)
            for (dir in dirs) {
                size += if (isInfo) {
                    FileUtility.getFolderSize("$dir/info")
                } else {
                    FileUtility.getFolderSize(dir)
                }
            }
            mushafSize = getSizeString(size)
            "${mushafList[it].arabicName}\n$mushafSize"
        }
    }

    /**
     * Uses binary units: under 1024 gives raw bytes, under 2^20 gives kilobytes, and anything
     * larger gives megabytes, each with two decimals. For example, 1572864 is not under 1048576,
     * so it becomes 1572864 / 1048576 = "1.50" plus the megabyte suffix, all in parentheses.
     */
    private fun getSizeString(size: Long): String {
        val sizeString = StringBuilder()
        if (size < 1024) {
            sizeString.append(size).append(getString(R.string.bytes))

        } else if (size >= 1024 && size < (2.0).pow(20.0)) {
            // For example, 2048 bytes gives 2048 / 1024 = "2.00" followed by the kilobyte suffix.
            val kb = "%.2f".format(size / 1024f)
            sizeString.append(kb).append(getString(R.string.kilobytes))

        } else {
            val mb = "%.2f".format(size.toFloat() / (2.0).pow(20.0))
            sizeString.append(mb).append(getString(R.string.megabytes))
        }
        return "($sizeString)"
    }


    /**
     * Compares against the localized external label, so any other text switches the label to
     * external. Returns the new label, which the caller saves as the preference.
     */
    private fun changeTextView(textView: TextView): String {
        return if (textView.text == getString(R.string.external_storage)) {
            textView.text = getString(R.string.internal_storage)
            getString(R.string.internal_storage)
        } else {
            textView.text = getString(R.string.external_storage)
            getString(R.string.external_storage)
        }
    }

    /**
     * Only request code 0 is handled, and only the first grant result is checked. A selectedMethod
     * of 0 resumes backup, and any other value resumes restore.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 0) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (selectedMethod == 0) backUp()
                else restore()
            }
        }
    }


}
