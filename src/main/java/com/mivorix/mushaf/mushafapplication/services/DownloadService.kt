package com.mivorix.mushaf.mushafapplication.services

import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.mivorix.mushaf.mushafapplication.data.Constants
import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.helpers.NotificationHelper
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.utilities.CrashlyticsLogger
import com.mivorix.mushaf.mushafapplication.utilities.DownloadManager
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Downloads every missing page of a mushaf, or of its info annex, with a progress notification.
 * The broadcast ACTION_CLOSE_DOWNLOAD (the notification's stop action, or MainActivity's cancel)
 * stops it; when the last page is done it sends that same broadcast so an open MainActivity resets
 * its buttons.
 */
class DownloadService : Service() {

    private var job: Job? = null
    @Volatile
    private var cancelled = false

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            cancelled = true
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mushaf = intent?.getParcelableExtra<Mushaf>(Constants.MUSHAF_EXTRA)
        // One download at a time.
        if (mushaf == null || job?.isActive == true) return START_NOT_STICKY
        val isInfo = intent.getBooleanExtra(Constants.IS_INFO, false)
        cancelled = false
        SharedPref.save(this, Constants.IS_SERVICE_RUNNING, true)
        val notificationHelper = NotificationHelper(this, mushaf, isInfo)
        notificationHelper.initNotification(closeReceiver, isInfo)
        job = GlobalScope.launch(Dispatchers.IO) { download(mushaf, isInfo, notificationHelper) }
        return START_NOT_STICKY
    }

    private suspend fun download(mushaf: Mushaf, isInfo: Boolean, notificationHelper: NotificationHelper) {
        val crashlyticsLogger = CrashlyticsLogger(this)
        val downloadManager = DownloadManager(this, mushaf, isInfo)
        // Only the mushaf's own pages resume from the last page done: the annex is short, and
        // Utility.confirmDeleteMushaf resets this one key whichever part it deletes.
        val key = String.format(Constants.LAST_DOWNLOAD, mushaf.name)
        val start = if (isInfo) 1 else SharedPref.getData(this, key, 0) as Int + 1
        val total = if (isInfo) mushaf.infoPages!! else mushaf.pages!!
        FileUtility.getMushafDirs(this, mushaf.name!!, isInfo).forEach { File(it).mkdirs() }
        val channel = Channel<Int>(Channel.UNLIMITED)
        val progress = GlobalScope.launch { notificationHelper.updateProgress(start, channel) }
        var failed = false
        var page = start
        while (page <= total && !cancelled) {
            try {
                downloadManager.downloadPage(page)
                if (!failed && !isInfo) SharedPref.save(this, key, page)
            } catch (e: Exception) {
                // A failed page is left for the viewer, or a later download, to fetch.
                failed = true
                crashlyticsLogger.logData("download of page $page failed: $e")
            }
            channel.send(page - 1)
            page++
        }
        channel.close()
        progress.join()
        unregisterReceiver(closeReceiver)
        // Only a download with every page saved is reported complete; one with a failed page ends
        // as a cancel does.
        if (page > total && !failed) {
            notificationHelper.cancelNotifications()
        } else {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(Constants.START_NOTIFICATION_ID)
        }
        // A cancel has sent closeDownload already.
        if (page > total) sendBroadcast(Intent(Constants.ACTION_CLOSE_DOWNLOAD))
        SharedPref.save(this, Constants.IS_SERVICE_RUNNING, false)
        stopSelf()
    }

    companion object {
        fun startDownloadService(context: Context, mushaf: Mushaf, isInfo: Boolean) {
            context.startService(Intent(context, DownloadService::class.java)
                    .putExtra(Constants.MUSHAF_EXTRA, mushaf)
                    .putExtra(Constants.IS_INFO, isInfo))
        }
    }
}
