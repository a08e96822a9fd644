/*
 * Ensures a directory exists and, if it can be neither created nor found, reports a non-fatal to
 * Crashlytics, closes the activity and shows an error toast.
 */
package com.mivorix.mushaf.mushafapplication.utilities

import android.app.Activity
import android.widget.Toast
import com.mivorix.mushaf.mushafapplication.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File

class ErrorHandling {
    companion object {
        fun checkForFile(file: File, activity: Activity) {
            // mkdirs returns false for a folder that already exists, hence the second check.
            if (!file.mkdirs() && !file.exists()) {
                FirebaseCrashlytics.getInstance().recordException(Throwable("Error creating " + file.absolutePath))
                activity.finish()
                Toast.makeText(
                    activity, activity.getString(R.string.file_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
