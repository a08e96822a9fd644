/*
 * Stateless helpers in a companion object: a network check, switching the app language through
 * Lingver, zero-padded page names, saving a bitmap as PNG, and deleting a mushaf's downloaded
 * folders. A language change goes from a display name to a locale code through convertStrToLocale,
 * then to setLocale, then to recreating the activity. Deletion starts from the dialog in
 * confirmDeleteMushaf, which calls deleteMushaf (which may call itself to retry) and then resets a
 * stored value. Failures are logged or sent to Crashlytics instead of being thrown.
 */
package com.mivorix.mushaf.mushafapplication.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.Toast
import com.mivorix.mushaf.mushafapplication.R
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.yariksoffice.lingver.Lingver
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import timber.log.Timber

class Utility {

    companion object {
        /**
         * Gives true only when there is active network info and its state is CONNECTED. Any
         * exception while getting the service or the info gives false.
         */
        fun isNetworkOnline(context: Context): Boolean {
            try {
                val cm = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netInfo = cm.activeNetworkInfo
                return netInfo != null && netInfo.state == NetworkInfo.State.CONNECTED
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

        }

        /**
         * language is a display name as shown in the UI, not a locale code. The locale is set
         * before restart so that the recreated activity starts in the new language.
         */
        fun setNewLocale(activity: Activity, language: String, country: String = "") {
            val lingver: Lingver = Lingver.getInstance()
            lingver.setLocale(context = activity, language = convertStrToLocale(activity, language), country = country)

            restart(activity)


        }

        /**
         * Matches str against localized string resources, so the names compared are those of the
         * activity's current language. For example, the English resource text gives "en", and any
         * text that matches nothing falls back to "ar".
         */
        fun convertStrToLocale(activity: Activity, str: String): String {
            var locale: String = "ar"
            when(str) {
                activity.getString(R.string.arabic) -> {
                    locale =  "ar"
                }

                activity.getString(R.string.english) -> {
                    locale =  "en"
                }

                activity.getString(R.string.french) -> {
                    locale =  "fr"
                }

                activity.getString(R.string.indonesia) -> {
                    locale =  "id"
                }
                activity.getString(R.string.turkish) -> {
                    locale =  "tr"
                }
                else -> {
                    locale =  "ar"
                }

            }
            return locale
        }

        /**
         * The reverse mapping of convertStrToLocale; an unknown code such as "de" gives the Arabic
         * display name.
         */
        fun convertLocaleToStr(activity: Activity, locale: String): String {
            var displayName : String =  activity.getString(R.string.arabic)
            when(locale) {
                "ar" -> {
                    displayName =  activity.getString(R.string.arabic)
                }

                "en" -> {
                    displayName =  activity.getString(R.string.english)
                }

                "fr" -> {
                    displayName =  activity.getString(R.string.french)
                }

                "id" -> {
                    displayName =  activity.getString(R.string.indonesia)
                }
                "tr" -> {
                    displayName =  activity.getString(R.string.turkish)
                }
                else -> {
                    displayName =  activity.getString(R.string.arabic)
                }

            }
            return displayName
        }

        /**
         * The toast is shown on the same activity right after recreate is requested.
         */
        fun restart(activity: Activity) {
            activity.recreate()
            Toast.makeText(activity, activity.getString(R.string.language_change), Toast.LENGTH_SHORT).show()
        }


        /**
         * Returns a fixed name; the context parameter is not used.
         */
        fun getAppName(context: Context) : String {
            return "مصاحف التيسير"
        }

        /**
         * Left-pads with zeros to at least three digits: 7 gives "007", 42 gives "042", and 604 or
         * 1234 are kept as they are.
         */
        fun getPageString(page: Int) : String {
            val pageStr = StringBuilder()
            if (page < 10)
                pageStr.append("00").append(page)
            else if (page < 100)
                pageStr.append("0").append(page)
            else
                pageStr.append("").append(page)

            return pageStr.toString()
        }
        /**
         * Returns true only when the file opened and flush and close did not throw; failures are
         * recorded in Crashlytics.
         */
        fun saveBitmapToFile(imageFile: File, bm: Bitmap) : Boolean {
            Timber.d("imageFile = %s", imageFile.absolutePath)
            val fos: FileOutputStream
            try {
                // A missing or unwritable path raises FileNotFoundException, a subclass of
                // IOException, so it is caught here.
                fos = FileOutputStream(imageFile)
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                return false
            }

            try {
                // A recycled bitmap is skipped without error. The stream is still closed, and the
                // method returns true even though nothing was written. A failed compress gives false.
                if (!bm.isRecycled)
                    // The quality value of 100 has no effect for PNG, which is lossless.
                    if (!bm.compress(Bitmap.CompressFormat.PNG, 100, fos)) return false
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                return false
            } finally {
                // A return from this finally block overrides any earlier return, so a failure to
                // close gives false even after a successful compress.
                try {
                    fos.flush()
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    return false
                }

            }
            return true
        }
        /**
         * isInfo chooses between the annex and the mushaf messages here, and it is passed on to
         * getMushafDirs.
         */
        fun deleteMushaf(context: Context, mushafName: String, isInfo : Boolean) {
            // At least one path is required, since index 0 is read without a size check.
            val mushafDirs = FileUtility.getMushafDirs(context, mushafName, isInfo)
            // stays -1 when no folder with files was found
            var filesFound = -1
            var retry: Boolean
            var allDeleted: Boolean
            val crashlyticsLogger = CrashlyticsLogger(context)
            val firstFolder = File(mushafDirs[0])
            // listFiles gives null for a missing folder; the !! below runs only after exists() is
            // true, because && stops early.
            val firstFiles = firstFolder.listFiles()
            // Only a folder that exists and holds entries counts as found; an empty or missing
            // folder leaves filesFound at -1 and is not removed here.
            if (firstFolder.exists() && (firstFiles!!.isNotEmpty())) {
                filesFound = 0
                allDeleted = true
                for (file in firstFiles) {
                    if (!file.delete()) {
                        // Only regular files that could not be deleted count as failures. A
                        // subfolder that could not be removed, for example because it is not
                        // empty, does not block the folder delete.
                        if (file.isFile) allDeleted = false
                    }
                }
                // retry while some file could not be deleted and this pass deleted something
                retry = !allDeleted && firstFiles.any { !it.exists() }

                if (retry) {
                    // The retry restarts the whole method, so both folders are scanned again and
                    // messages may be shown again. It stops once a pass deletes nothing more, and
                    // the folder delete below then fails and is logged.
                    deleteMushaf(context, mushafName, isInfo)
                } else {

                    // By this point every file entry is gone, or a pass deleted nothing more; a
                    // folder that still holds entries is not removed and that is logged.
                    val deleted = firstFolder.delete()
                    if (deleted) {
                        Toast.makeText(context, if(isInfo) context
                            .getString(R.string.annex_delete_success)
                        else context
                            .getString(R.string.mushaf_delete_success),
                            Toast.LENGTH_SHORT
                        )
                            .show()

                    } else {
                        // For the first folder a failed delete is only logged, with no toast shown
                        // to the user.
                        crashlyticsLogger.addEvent("delete_mushaf", "can't delete $firstFolder")
                    }
                }
            }
            // The second path is optional. It is handled like the first, except that any failed
            // entry, file or folder, triggers a retry while the pass deleted something.
            if(mushafDirs.size > 1) {
                // The second folder is reached even after the first branch recursed, so an earlier
                // recursive call may already have emptied it.
                val secondFolder = File(mushafDirs[1])
                val secondFiles = secondFolder.listFiles()

                if (secondFolder.exists() && secondFiles!!.isNotEmpty()) {
                    filesFound = 0
                    allDeleted = true
                    for (file in secondFiles) {
                        if (!file.delete()) {
                            allDeleted = false
                        }
                    }
                    retry = !allDeleted && secondFiles.any { !it.exists() }

                    if (retry) {

                        // This restarts the whole method, so the first folder is scanned again as
                        // well.
                        deleteMushaf(context, mushafName, isInfo)
                    } else {

                        val deleted = secondFolder.delete()
                        if (deleted) {
                            Toast.makeText(
                                context,
                                if(isInfo) context.getString(R.string.annex_delete_success) else context.getString(
                                    R.string.mushaf_delete_success
                                ), Toast.LENGTH_SHORT
                            )
                                .show()

                        } else {
                            // Unlike the first folder, a failed delete here also shows a generic
                            // error toast.
                            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show()
                            crashlyticsLogger.addEvent("delete_mushaf", "can't delete $secondFolder")
                        }
                    }
                }

            }
            // filesFound becomes 0 when either folder held entries. Each recursive call runs this
            // check on its own, so the "no mushaf" toast can appear from an inner call.
            if (filesFound == -1) {
                Toast.makeText(context, context.getString(R.string.no_mushaf), Toast.LENGTH_SHORT).show()
            }
            crashlyticsLogger.logEvent("utility_activity_key")
        }
        /**
         * Shows a yes/no dialog whose title depends on isInfo. Nothing is deleted until the user
         * confirms.
         */
        fun confirmDeleteMushaf(context: Context, mushafName: String, isInfo: Boolean) {
            val crashlyticsLogger = CrashlyticsLogger(context)
            AlertDialog.Builder(context)
                .setTitle(context.getString(if(isInfo) R.string.annex_delete_confirm else R.string.mushaf_delete_confirm))
                .setPositiveButton(context.getString(R.string.yes)) { _, _ ->
                    crashlyticsLogger.addEvent("delete_mushaf", "$mushafName deleted")
                    crashlyticsLogger.logEvent("settings_activity_key")
                    crashlyticsLogger.logData("$mushafName deleted")

                    deleteMushaf(context, mushafName, isInfo)

                    // For a mushafName of "hafs" the key is "last_downloaded_hafs".
                    val key = String.format("last_downloaded_%s", mushafName)
                    // The stored value is reset to 0 even when nothing was found or a folder could
                    // not be deleted, because deleteMushaf reports no result.
                    SharedPref.save(context, key, 0)
                }
                .setNegativeButton(context.getString(R.string.no)) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // Cancelling only dismisses the dialog and logs; no files are touched.
                    crashlyticsLogger.addEvent("delete_mushaf", "delete cancelled")
                    crashlyticsLogger.logEvent("settings_activity_key")
                }
                .create()
                .show()
        }

    }
}
