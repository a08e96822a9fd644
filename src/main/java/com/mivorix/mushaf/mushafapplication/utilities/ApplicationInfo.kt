package com.mivorix.mushaf.mushafapplication.utilities

import android.app.Activity
import android.content.Context
import android.util.Log
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

object ApplicationInfo {

    val version: Int
        get() {
            return 74
        }

    fun isFirstOpen(context: Context): Boolean {
        return SharedPref.getData(context, "first_open", true, "first_open_pref") as Boolean
    }

    fun setFirstOpen(context: Context) {
        SharedPref.save(context, "first_open", false, "first_open_pref")
    }

    fun checkForUpdate(activity: Activity) {

        Log.d("updatee", "checkForUpdate: ")


        // Creates instance of the manager.
        val appUpdateManager = AppUpdateManagerFactory.create(activity)

        // Returns a task that resolves to the update info.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnCompleteListener { task ->
            Log.d("updatee", "checkForUpdate: " + activity.packageName)
            Log.d("updatee", "checkForUpdate: " + if (task.isSuccessful) task.result else task.exception)
            if (task.isSuccessful &&
                task.result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                task.result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {

                appUpdateManager.startUpdateFlow(
                    // Pass the info that is returned by 'getAppUpdateInfo()'.
                    task.result,
                    // The current activity making the update request.
                    activity,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE)
                        .build()
                )

            }

        }
    }


}
