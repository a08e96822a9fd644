/*
 * Fetches one page image over HTTP and stores it in the app's storage folder for a mushaf, unless
 * a file with the expected name is already there. downloadPage builds the URL (the info address
 * from getUrl when isInfo is set, otherwise mushaf.url plus the page string), picks the folder
 * through getLocation, names the file with FileUtility.getFileName, opens a Firebase Performance
 * instrumented connection and streams the body through saveToFile. mushaf.name must be non-null,
 * since both the file name and the folder depend on it.
 */
package com.mivorix.mushaf.mushafapplication.utilities

import android.content.Context
import com.mivorix.mushaf.mushafapplication.R
import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import timber.log.Timber

class DownloadManager(val context: Context, val mushaf: Mushaf, val isInfo: Boolean) {

    @Throws(
        IOException::class
    )
    /**
     * Skips the network when the file already exists; a failed save leaves no file and throws.
     */
    fun downloadPage(page: Int) {
        val pageString = Utility.getPageString(page)
        val urlString: String
        if (isInfo) {
            urlString = getUrl(page)
        } else {
            // The page string is appended straight to mushaf.url, so that URL has to end with its
            // own path separator.
            urlString = mushaf.url + pageString + ".gif"
        }
        Timber.d(urlString)
        val location: File? = getLocation(isInfo)
        val mushafName = mushaf.name
        val fileName = FileUtility.getFileName(mushafName!!, page)
        val imageFile: File = File(location, fileName)
        Timber.d("downloadPage: %s", imageFile.absolutePath)
        if (!imageFile.exists()) {
            val url = URL(urlString)
            val connection: URLConnection? =
                FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection?
            connection?.connect()
            val fis = connection!!.getInputStream()
            if (!saveToFile(imageFile, fis)) throw IOException("page $page not saved")
            Timber.d("downloadPage: downloaded %s", page)
        }
    }

    private fun getLocation(isInfo: Boolean): File? {
        val dirs = FileUtility.getMushafDirs(context, mushaf.name!!)
        val location =
            SharedPref.getData(context, "storage_location", context.resources.getString(R.string.external_storage), "remote_config_pref") as String
        // dirs[0] throws when no storage folder could be made; with the preference at its default
        // (the external_storage string) and two folders available, the second one is used.
        var parent = dirs[0]
        if (context.getString(R.string.external_storage) == location) if (dirs.size > 1) parent =
            dirs[1]

        return if (isInfo) {
            File(parent, "info")
        } else {
            File(parent)
        }
    }

    /**
     * Returns false when copying or closing fails, and a failed copy removes the partial file; the
     * input stream is always closed.
     */
    fun saveToFile(imageFile: File, fis: InputStream): Boolean {
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(imageFile)
            val bufferSize = 1024
            val buffer = ByteArray(bufferSize)
            var len = 0
            // Reads up to 1024 bytes per pass until read signals end of stream with -1; only the
            // bytes actually read are written.
            while (len != -1) {
                len = fis.read(buffer, 0, bufferSize)
                if (len != -1) fos.write(buffer, 0, len)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            imageFile.delete()
            return false
        } finally {
            // A failure while flushing or closing also yields false, even after a complete copy.
            try {
                if (fos != null) {
                    fos.flush()
                    fos.close()
                }
                fis.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }
        return true
    }

    private fun getUrl(pageInt: Int): String {
        return "http://www.mushaf-pages.example/keraat/info/" + mushaf.name + "/" +
                Utility.getPageString(pageInt) + ".gif"
    }
}
