/*
 * Maps a mushaf name to folders on the device's app-specific external storage volumes and builds
 * page paths of the form volume/app name/mushaf/[info/]mushaf_pagestring.gif. getMushafDirs is the
 * base for the other helpers and creates the folders as a side effect. getImageFile, like
 * DownloadManager, picks the second returned folder when the storage_location preference holds the
 * external_storage string, while deletePage only looks in the first.
 */
package com.mivorix.mushaf.mushafapplication.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.mivorix.mushaf.mushafapplication.R
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import java.io.File
import java.util.Arrays
import timber.log.Timber

object FileUtility {
    fun getAppDir(context: Context): File {
        // Only the first volume is used here, and the result of mkdirs is ignored.
        val appDir = File(ContextCompat.getExternalFilesDirs(context, null)[0], Utility.getAppName(context))
        appDir.mkdirs()
        return appDir
    }

    fun getMushafDirs(context: Context, mushafName: String, info: Boolean = false): List<String> {
        var imageFile: File
        var exDir: File
        // Slot 0 holds the first volume's folder and slot 1 the second's; failed slots stay null
        // and are dropped at the end.
        val exDirs = arrayOfNulls<String>(2)
        val files = ContextCompat.getExternalFilesDirs(context, null)
        Timber.d("getMushafDir: %s", Arrays.toString(files))
        if (files.size > 0) {
            if (files[0] == null) {
                return emptyList()
            }
            exDir = File(files[0], Utility.getAppName(context))
            if (!exDir.mkdirs() && !exDir.exists()) exDirs[0] = null else {
                imageFile = File(exDir, mushafName)
                // Single-level mkdir suffices because exDir was just made or found.
                imageFile.mkdir()
                if (!imageFile.exists()) exDirs[0] = null else exDirs[0] = imageFile.absolutePath
            }
            if (files.size > 1 && files[1] != null) {
                val secondDir = File(files[1], Utility.getAppName(context))
                // the second volume's app folder is created and checked as the first one is
                if (!secondDir.mkdirs() && !secondDir.exists()) exDirs[1] = null else {
                    imageFile = File(secondDir, mushafName)
                    if (!imageFile.mkdirs() && !imageFile.exists()) exDirs[1] = null else exDirs[1] =
                        imageFile.absolutePath
                }
            } else exDirs[1] = null
            if (info) {
                var i = 0
                val len = exDirs.size
                while (i < len) {
                    // The info suffix is only appended to the path string; that folder itself is
                    // not created here.
                    if (exDirs[i] != null) exDirs[i] = exDirs[i].toString() + "/info"
                    i++
                }
            }
            // Example: volumes [A, null] give ["A/<app name>/M"]. If volume A fails but B works,
            // the single entry is B's, so an index does not say which volume a path belongs to.
            return exDirs.filterNotNull()
        }
        return emptyList()
    }

    fun getFolderSize(path: String?): Long {
        if (path == null) {
            return 0
        }
        var length: Long = 0
        val files = File(path).walkTopDown()
        for (file in files) {
            Timber.d("getFolderSize: " + file.name)
            // The walk includes the root and its subfolders, and File.length is unspecified for
            // directories, so those add a filesystem-dependent amount.
            length += file.length()
        }
        return length
    }

    fun getPagePath(context: Context, mushafName: String, page: Int): List<String> {
        val dirs = getMushafDirs(context, mushafName)
        val out = arrayOfNulls<String>(dirs.size)
        var i = 0
        for (path in dirs) {
            // Paths are built for every folder without checking that the page exists; two volumes
            // give two candidates in volume order.
            out[i] = File(path, mushafName + "_" + Utility.getPageString(page) + ".gif").absolutePath
            i++
        }
        return out.filterNotNull()
    }

    fun deletePage(context: Context, mushafName: String, pageNumber: Int, info: Boolean) {
        val dirs = getMushafDirs(context, mushafName)
        val fileName =
            mushafName + "_" + Utility.getPageString(pageNumber) + ".gif"
        if (dirs.isNotEmpty()) {
            var backedFile = File(dirs[0], fileName)
            if (info) {
                val infoDir = File(dirs[0], "info")
                backedFile = File(infoDir, fileName)
            }
            Timber.d("deee(deletePage): %s", backedFile.absolutePath)
            if (backedFile.exists()) backedFile.delete()
        }
    }

    fun getImageFile(
        activity: Activity,
        mushafName: String,
        fileName: String,
        isInfo: Boolean
    ): File {

        val location = SharedPref.getData(
            activity,
            "storage_location",
            activity.resources.getString(R.string.external_storage),
            "remote_config_pref") as String
        val dirs = getMushafDirs(activity, mushafName)
        // Throws when getMushafDirs returns nothing.
        var path = dirs[0]
        if (location == activity.resources.getString(R.string.external_storage)){
            if (dirs.size > 1) {
                path = dirs[1]
            }
        }
        val folder = if (isInfo){
            File(path, "info")
        } else {
            File(path)
        }
        // May finish the activity, but a File is still returned either way.
        ErrorHandling.checkForFile(folder, activity)
        return File(folder, fileName)
    }

    fun getFileName(mushafName: String, page: Int): String {
        return "$mushafName" + '_' + Utility.getPageString(page) + ".gif"
    }

    fun sharePage(context: Context, imageFile: File) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "image/*"
        // The stream is a content URI from the app's FileProvider that the target may read, and
        // the chooser is skipped, so the system picks the target app directly.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", imageFile))
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(shareIntent)
    }
}
