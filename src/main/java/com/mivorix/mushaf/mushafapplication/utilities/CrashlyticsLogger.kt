/*
 * Writes log lines to a local text file when a logging preference is on, reports events to
 * Firebase Crashlytics, and batches key/value pairs into Firebase Analytics events. The file is
 * resolved lazily: the first write or delete calls prepareLogFile, which sets logFile and
 * readyToLog. addEvent fills one shared bundle that logEvent later sends and empties, so pairs
 * from several addEvent calls go out together under one event name.
 */
package com.mivorix.mushaf.mushafapplication.utilities

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.mivorix.mushaf.mushafapplication.data.Constants
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream

class CrashlyticsLogger(val context: Context) {
    private val TAG = "CrashlyticsLogger"
    private val bundle: Bundle = Bundle()
    private val firebaseAnalytics: FirebaseAnalytics
    private lateinit var logFile: File
    /**
     * Built once at construction; getMushafDirs creates a "log" folder under each usable storage
     * volume, and only the first entry is used.
     */
    val logDirs: List<String> = FileUtility.getMushafDirs(context, "log")
    var readyToLog = false
    val DELAY_IN_MILLI: Long = 1000 * 60 * 60 * 24 // 1 day
    val handler: Handler = Handler(Looper.getMainLooper())
    val firebaseCrashlytics : FirebaseCrashlytics by lazy {
        FirebaseCrashlytics.getInstance()
    }
    val runnableCode = object : Runnable {
        override fun run() {
            // Re-posts itself before deleting, so once started the log file is removed every
            // 86,400,000 ms.
            handler.postDelayed(this, DELAY_IN_MILLI)
            deleteLogFile()
        }
    }

    private fun deleteLogFile() {
        if (!readyToLog)
            prepareLogFile()
        logFile.delete()
    }

    private fun prepareLogFile() {
        // With no usable volume there is nowhere to put the file, so this fails rather than leave
        // logFile uninitialized.
        if (logDirs.isEmpty()) {
            throw IndexOutOfBoundsException("No log dirs available")
        }
        logFile = File(logDirs[0], "log.txt")
        readyToLog = true
    }

    /**
     * Writes only when the "log_switch" preference is true, so nothing touches the disk by default.
     */
    fun logToFile(msg: String) {
        if (SharedPref.getData(context, Constants.ENABLE_LOGGING, false) as Boolean) {
            if (!readyToLog) prepareLogFile()
            writeLog(msg)
        }
    }

    fun logToFile(e: Exception) {
        if (SharedPref.getData(context, Constants.ENABLE_LOGGING, false) as Boolean) {
            if (!readyToLog) prepareLogFile()
            // localizedMessage can be null for exceptions built without a message; the exception
            // itself is written then.
            writeLog(e.localizedMessage ?: e.toString())
        }
    }

    private fun writeLog(log: String) {
        // Append mode keeps earlier entries; use closes the stream even when a write throws.
        FileOutputStream(logFile, true).use { fos ->
            fos.write(log.toByteArray())
            fos.write("\n".toByteArray())
            fos.flush()
        }
    }

    fun logData(event: String) {
        firebaseCrashlytics.log(event)
        // Every event also becomes a non-fatal report, not just a breadcrumb.
        firebaseCrashlytics.recordException(Throwable(event))
    }

    fun addEvent(key: String, value: String) {
        bundle.putString(key, value)
        logData(value)
    }

    fun logEvent(key: String) {
        if (bundle.isEmpty) {
            return
        }
        firebaseAnalytics.logEvent(key, bundle)
        bundle.clear()
    }

    init {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }
}
