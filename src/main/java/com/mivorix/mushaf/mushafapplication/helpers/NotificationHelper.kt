/*
 * Shows an ongoing download notification for one mushaf or its annex, updates its progress from
 * values that arrive on a coroutine channel, and replaces it with a finished notice at the end.
 * The constructor makes a builder bound to the start channel and, on Android O and later, creates
 * both channels, so it runs before initNotification posts under NOTIFICATION_ID. updateProgress
 * reuses that same builder and redraws at most once every two seconds. cancelNotifications swaps
 * the builder for one on the end channel, so the expected order is constructor, initNotification,
 * updateProgress, then cancelNotifications.
 */
package com.mivorix.mushaf.mushafapplication.helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color

import androidx.annotation.RequiresApi

import com.mivorix.mushaf.mushafapplication.R
import com.mivorix.mushaf.mushafapplication.data.Constants
import com.mivorix.mushaf.mushafapplication.data.Mushaf

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException

import timber.log.Timber

// Notification ids, also used as the ids of their channels
private const val NOTIFICATION_ID = Constants.START_NOTIFICATION_ID
private const val NOTIFICATION_END = Constants.END_NOTIFICATION_ID
/**
 * The same action string is used for the receiver's IntentFilter and for the stop button's
 * broadcast intent, so the two match.
 */
private const val CLOSE_BROADCAST_ID = Constants.ACTION_CLOSE_DOWNLOAD
/**
 * Display names for the two channels; the channel ids are the notification ids converted to
 * strings.
 */
private const val CHANNEL_START = Constants.START_NOTIFICATION_CHANNEL
private const val CHANNEL_END = Constants.END_NOTIFICATION_CHANNEL

class NotificationHelper(val context: Context, val mushaf: Mushaf, val isInfo: Boolean) {
    private val mNotificationManager: NotificationManager
    private var builder: Notification.Builder
    /**
     * Time in ms of the last progress redraw; it starts at 0, so the first value received is shown
     * at once.
     */
    private var lastUpdated: Long = 0

    init {
        // On O and later a builder must name a channel; its id is NOTIFICATION_ID as a string, the
        // same id createChannelId gives the start channel.
        builder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Notification.Builder(context, NOTIFICATION_ID.toString())
        } else {
            Notification.Builder(context)
        }
        mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // Channels are created only after mNotificationManager is assigned, because
        // createChannelId uses it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannelId()
        }
    }

    //noinspection deprecation
    fun initNotification(broadcastReceiver: BroadcastReceiver, isInfo: Boolean) {
        // Set the info for the views that show in the notification panel.
        builder.setContentTitle(if (!isInfo) mushaf.arabicName  else context.getString(R.string.annex, mushaf.arabicName))  // title for notification
                .setSmallIcon(R.drawable.icon)  // the status icon
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
        // setVisibility exists from Lollipop on; a public notification shows its full content on
        // the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        }
        // The stop action needs the Notification.Action constructor, which exists from KitKat
        // Watch on. The receiver is registered for CLOSE_BROADCAST_ID, so it gets the broadcast
        // when the button's pending intent fires.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            val closeRequestFilter = IntentFilter(CLOSE_BROADCAST_ID)
            context.registerReceiver(broadcastReceiver, closeRequestFilter)
            val broadcastIntent = Intent()
            broadcastIntent.action = CLOSE_BROADCAST_ID
            val broadcastPendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, 0)
            builder.addAction(Notification.Action(R.drawable.delete, context.getString(R.string.stop_download),
                    broadcastPendingIntent))
        }

        // NOTIFICATION_ID allows it to be updated later
        mNotificationManager.notify(NOTIFICATION_ID, builder.build())
    }


    /**
     * Makes a new builder on the end channel. It cancels the ongoing progress entry under
     * NOTIFICATION_ID first, then posts a dismissible success notice under NOTIFICATION_END.
     */
    private fun showEndLoadingNotification() {
        Timber.d( "showEndLoadingNotification: ")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = Notification.Builder(context, NOTIFICATION_END.toString())
        } else {
            builder = Notification.Builder(context)
        }

        builder.setContentTitle(context.getString(R.string.download_success_mushaf, mushaf.arabicName))
                .setSmallIcon(R.drawable.icon)  // the status icon
                .setContentText(context.getString(R.string.download_success))  // the label of the entry
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        }
        mNotificationManager.cancel(NOTIFICATION_ID)
        mNotificationManager.notify(NOTIFICATION_END, builder.build())
    }

    /**
     * Receives one value per step from start to total inclusive, and suspends until each one
     * arrives; e.g. start 1 with 604 pages waits for 604 values. A start above total receives
     * nothing. A closed channel is caught inside the loop, so the loop still runs to its end, and
     * each later receive throws and is caught again.
     */
    suspend fun updateProgress(start: Int, channel: Channel<Int>) {
        // The !! throws if the chosen page count, infoPages or pages, is null.
        val total: Int = if(isInfo) mushaf.infoPages!! else mushaf.pages!!
        if (start > total) return
        for (i in start..total) {
            try {

                val progress = channel.receive()
                Timber.d( "progress ${progress}")
                // Values that arrive within 2000 ms of the last redraw are only logged, so the
                // last value received may never reach the notification.
                if(System.currentTimeMillis() - lastUpdated > 2000) {
                    lastUpdated = System.currentTimeMillis()
                    builder.setContentText(progress.toString())
                    // The maximum is the page count minus one; e.g. with 604 pages the bar spans
                    // 0..603, so a progress of 603 fills it.
                    builder.setProgress((if(isInfo) mushaf.infoPages!! else mushaf.pages!!) - 1, progress, false)
                    mNotificationManager.notify(NOTIFICATION_ID, builder.build())
                }
            } catch (e: ClosedReceiveChannelException) {
                Timber.d( "updateProgress: channel received closed")
            }
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not just the progress one, before
     * the success notice is shown.
     */
    fun cancelNotifications() {
        mNotificationManager.cancelAll()
        showEndLoadingNotification()
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    private fun createChannelId() {
        // Both channels have low importance and lights on, red for start and green for end. Only
        // the end channel vibrates. Their ids match the ids the builders are given.
        val startNotificationChannel = NotificationChannel(
                NOTIFICATION_ID.toString(),
                CHANNEL_START,
                NotificationManager.IMPORTANCE_LOW)
        val endNotificationChannel = NotificationChannel(
                NOTIFICATION_END.toString(),
                CHANNEL_END,
                NotificationManager.IMPORTANCE_LOW)
        startNotificationChannel.enableLights(true)
        endNotificationChannel.enableLights(true)
        startNotificationChannel.lightColor = Color.RED
        endNotificationChannel.lightColor = Color.GREEN
        startNotificationChannel.enableVibration(false)
        endNotificationChannel.enableVibration(true)

        val list = mutableListOf<NotificationChannel>()
        list.add(startNotificationChannel)
        list.add(endNotificationChannel)
        mNotificationManager.createNotificationChannels(list)

    }
}
