package com.mivorix.mushaf.mushafapplication.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import com.mivorix.mushaf.mushafapplication.data.Constants
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.utilities.CrashlyticsLogger
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import timber.log.Timber

class PageRefreshService : Service() {

    private val updatesRef = FirebaseDatabase.getInstance().reference.child("updates")
    private lateinit var childEventListener: ChildEventListener

    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val packages = intent?.getStringArrayExtra("android.intent.extra.PACKAGES")

            packages?.let { list ->
                for (packageName in list) {
                    Timber.d("onReceive2: ${context?.packageName}")
                    if (context?.packageName == packageName) {
                    }
                }
            }
        }
    }

    /**
     * Binding is not supported; always throws.
     */
    override fun onBind(intent: Intent): IBinder {
        throw Exception("")
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    override fun onCreate() {
        super.onCreate()

        val intentFilter = IntentFilter("android.intent.action.QUERY_PACKAGE_RESTART")
        registerReceiver(broadcastReceiver, intentFilter)

        // Schedule the logger's periodic task
        val crashlyticsLogger = CrashlyticsLogger(this)
        crashlyticsLogger.handler.postDelayed(crashlyticsLogger.runnableCode, crashlyticsLogger.DELAY_IN_MILLI)


        childEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val mushafName = dataSnapshot.key!!
                val pages = dataSnapshot.getValue(String::class.java)!!
                processData(mushafName, pages.split(","))
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                val mushafName = dataSnapshot.key!!
                val pages = dataSnapshot.getValue(String::class.java)!!
                processData(mushafName, pages.split(","))
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        }


        updatesRef.addChildEventListener(childEventListener)

    }

    private fun processData(mushafName: String, pages: List<String>) {
        // The pages last refreshed are kept per mushaf
        val currentPages = SharedPref.getData(this, "${Constants.KEY_REFRESH_PAGES}_$mushafName", "") as String
        val currentPagesList = currentPages.split(", ")
        Timber.d("current $currentPagesList")
        val newPages = pages.toSet() - currentPagesList.toSet()
        Timber.d(newPages.joinToString())
        refreshPages(mushafName, newPages )
        SharedPref.save(this,"${Constants.KEY_REFRESH_PAGES}_$mushafName",pages.joinToString())
    }

    private fun refreshPages(mushafName: String, newPages: Set<String>) {
        newPages.forEach {
            FileUtility.deletePage(this, mushafName, it.toInt(), false)
        }


    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        updatesRef.removeEventListener(childEventListener)
    }


}
