/*
 * Copies the device log buffer into a text file under the app's first external files directory,
 * and uploads a file to Firebase Storage. saveLogToFile finds the target through logFile, starts
 * `logcat -d` through the logcat getter, and streams its output into that file in 6144-byte
 * chunks. uploadLogFile works on whatever Uri it is given, reports progress through log lines and
 * optional toasts, and deletes the local file at that Uri's path once the upload succeeds.
 * openlogFileLocation builds a view intent aimed at the log directory.
 */
package com.mivorix.mushaf.mushafapplication.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.firebase.storage.StorageReference
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class LogcatUtil(private val context: Context) {

    /**
     * Each access starts a new `logcat -d` process, which dumps the current buffer and exits, so
     * the returned stream reaches its end; null means exec threw an IOException.
     */
    private val logcat: InputStream?
        get() {
            try {
                val process = Runtime.getRuntime().exec("logcat -d")
                return process.inputStream
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }

    /**
     * Recomputed on every access, using only the first entry of the external files dirs; null when
     * that entry is missing or the subdirectory cannot be created.
     */
    val logFile: File?
        get() {
            var logDirectory: File? = null
            val dirs = ContextCompat.getExternalFilesDirs(context, null)
            if (dirs.isNotEmpty() && dirs[0] != null) {
                logDirectory = File(dirs[0], Utility.getAppName(context))
                Timber.d("getLogFile: %s", logDirectory.absolutePath)
                // mkdir returns false when the directory already exists, so exists() keeps that
                // case valid.
                if (logDirectory.mkdir() || logDirectory.exists()) {
                    return File(logDirectory, "log.txt")
                }
            }
            return null
        }

    /**
     * Returns true only when a log file location exists and the logcat stream was copied to its
     * end; a missing location, a failed exec or an I/O error give false. FileOutputStream opens in
     * overwrite mode, so each save replaces the previous log.txt.
     */
    fun saveLogToFile(displayToast: Boolean): Boolean {
        Timber.d("saveLogToFile: ")
        val f = logFile
        Timber.d("saveLogToFile: %s", f)
        if (f != null) {
            try {
                val out = FileOutputStream(f)
                val inputStream = logcat
                val buffer = ByteArray(1024 * 6)
                if (inputStream != null) {
                    var readLenth = 0

                    // available() counts only bytes readable without blocking, not the full log
                    // size.
                    Timber.d("saveLogToFile: %s", inputStream.available())
                    // read returns -1 once the logcat process has exited and its output is
                    // drained; writing readLenth bytes means a short final read of, say, 100 bytes
                    // writes 100 bytes, not the whole buffer.
                    while (true) {
                        readLenth = inputStream.read(buffer)
                        if (readLenth == -1) break
                        out.write(buffer, 0, readLenth)
                    }

                    if (displayToast) {
                        Toast.makeText(context, "تم حفظ ملف السجل", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

            } catch (e: FileNotFoundException) {
                Timber.d("saveLogToFile: error")
                e.printStackTrace()
            } catch (e: IOException) {
                Timber.d("saveLogToFile: error1")
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * Points an ACTION_VIEW intent with type text/plain at the log directory path; if an activity
     * resolves it, it is started directly, otherwise a chooser is shown.
     */
    private fun openlogFileLocation(context: Context) {
        var logDirectory: File? = null
        val dirs = ContextCompat.getExternalFilesDirs(context, null)
        Timber.d("openlogFileLocation: %s", dirs.size)
        if (dirs.isNotEmpty()) {
            logDirectory = File(dirs[0], Utility.getAppName(context))
            val file = File(logDirectory, "log.txt")
            val i = Intent(Intent.ACTION_VIEW)
            Timber.d("openlogFileLocation: %s", logDirectory.absolutePath)
            i.setDataAndType(Uri.parse(logDirectory.absolutePath), "text/plain")
            Timber.d("openlogFileLocation: intent")
            if (i.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(i)
                Timber.d("openlogFileLocation: can't open file manager")
            } else {
                Timber.d("openlogFileLocation: file manager opened")
                context.startActivity(Intent.createChooser(i, "Opeen"))
            }


        } else {
            Toast.makeText(context, "can't open file manager", Toast.LENGTH_SHORT).show()
            Timber.d("openlogFileLocation: can't open file manager")
        }

    }

    /**
     * The toasts are built up front so the listeners can cancel the progress toast before showing
     * the result.
     */
    fun uploadLogFile(context: Context, storageRef: StorageReference, file: Uri, showToast: Boolean) {
        val successToast = Toast.makeText(context, "تم إرسال الملف بنجاح", Toast.LENGTH_SHORT)
        val failureToast = Toast.makeText(context, "حدث خطأ في إرسال الملف، تأكد من إتصالك باﻹنترنت", Toast.LENGTH_SHORT)
        val progressToast = Toast.makeText(context, "جار إرسال الملف", Toast.LENGTH_SHORT)
        if (showToast) {
            progressToast.show()
        }
        storageRef.putFile(file).addOnProgressListener { taskSnapshot ->
            Timber.d(
                    "onProgress: %s/%s",
                    taskSnapshot.bytesTransferred,
                    taskSnapshot.totalByteCount)
        }.addOnFailureListener { e ->
            if (showToast) {
                progressToast.cancel()
                failureToast.show()
            }


            Timber.d("onFailure: %s", e.message)
        }
                .addOnSuccessListener {
                    if (showToast) {
                        progressToast.cancel()
                        successToast.show()
                    }
                    Timber.d("onSuccess: ")
                    // The local file is removed only after a successful upload, so a failed upload
                    // leaves it in place.
                    File(file.path!!).delete()
                }
                .addOnCompleteListener { task -> Timber.d("onComplete: %s", task.isSuccessful) }

    }
}
