/*
 * Copies the app directory into a Mushaf_Backup folder under the public Pictures directory, or
 * copies it back. Errors show as toasts posted to the main looper, so the copy can run off the
 * main thread. Restore first checks that the backup is large enough.
 */
package com.mivorix.mushaf.mushafapplication.utilities

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.mivorix.mushaf.mushafapplication.R
import java.io.File
import kotlin.io.OnErrorAction
import timber.log.Timber

class BackupUtils(val context: Context) {


    fun backUp(): Boolean {
        return copyFiles(FileUtility.getAppDir(context), backUpDirectory)
    }

    fun restore(): Boolean {
        if (!isBackUpAvailable()) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, context.getString(R.string.no_backup), Toast.LENGTH_SHORT).show()
            }
            return false

        }
        return copyFiles(backUpDirectory, FileUtility.getAppDir(context))
    }

    private fun isBackUpAvailable(): Boolean {
        // A folder size above 30000 counts as a backup; an empty or smaller folder is treated as
        // missing.
        return backUpDirectory.exists() && FileUtility.getFolderSize(backUpDirectory.absolutePath) > 30000
    }

    val backUpDirectory: File
        get() {
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mushaf_Backup")
            // mkdirs runs on every read, so the folder always exists after access. That is why the
            // size check is needed.
            file.mkdirs()
            return file
        }

    private fun copyFiles(from: File, to: File): Boolean {
        val result = runCatching {
            // The true argument overwrites existing files at the destination.
            from.copyRecursively(to, true) { f, e ->
                Timber.e("Error while copying " + f.name)
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
                e.printStackTrace()
                // SKIP lets the copy go on past a failing file, so a partial copy still returns
                // true.
                OnErrorAction.SKIP
            }
        }.onFailure {
            it.printStackTrace()
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, it.localizedMessage, Toast.LENGTH_SHORT).show()
                Timber.e(it)
            }
        }
        return result.isSuccess

    }

}
