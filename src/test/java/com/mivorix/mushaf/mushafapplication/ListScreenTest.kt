/*
 * Checks the launcher screen, ListActivity. On a first start it shows the Arabic locale, ten
 * mushaf groups, the favourite's name and the logging consent dialog, and it starts the page
 * refresh service; the rate prompt comes on a later start. The tests also cover the outside links,
 * and logging before and after consent. Every start goes through the manifest's launch intent. The
 * recycler is measured and laid out by hand so that it creates view holders to click.
 */
package com.mivorix.mushaf.mushafapplication

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.analytics.FirebaseAnalytics
import com.vorlonsoft.android.rate.AppRate
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.data.MushafAdapter
import com.mivorix.mushaf.mushafapplication.services.PageRefreshService
import com.mivorix.mushaf.mushafapplication.utilities.CrashlyticsLogger
import com.mivorix.mushaf.mushafapplication.utilities.FileUtility
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListScreenTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /** Starts the manifest's launcher activity, as the launcher does. */
    private fun launch(): ListActivity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(ListActivity::class.java, launcher).setup()
        idle()
        return controller.get()
    }

    /**
     * Giving the recycler a 1000 by 5000 area makes it bind rows, so
     * findViewHolderForAdapterPosition can return them.
     */
    private fun list(activity: ListActivity) = activity.findViewById<RecyclerView>(R.id.mushaf_rv).apply {
        measure(0, 0); layout(0, 0, 1000, 5000)
    }

    @Test
    fun startShowsArabicGroupsConsentFavouriteRatePromptAndStartsRefresh() {
        // AppRate keeps its first context in a static field: start from none, as a new process does
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        val activity = launch()
        assertEquals("ar", Locale.getDefault().language)
        val rv = list(activity)
        // Ten rows appear, one header per group in mushafs_json, all collapsed.
        assertEquals(10, rv.adapter!!.itemCount)
        // a header opens its group, and opening another closes the first
        val headers = rv.adapter as MushafAdapter
        // Opening group 0 inserts its items, so the recycler is laid out again to bind the last
        // header. Clicking that last header opens group 9 and closes group 0, leaving only index 9
        // expanded.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle(); rv.layout(0, 0, 1000, 5000)
        rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)!!.itemView.performClick()
        idle()
        assertEquals(listOf(false, false, false, false, false, false, false, false, false, true),
                headers.expandableList.expandedGroupIndexes.toList())
        // No favourite was set, so the default Hafs mushaf is named.
        assertEquals("مصحف رواية حفص عن عاصم", activity.findViewById<android.widget.TextView>(R.id.mushaf_name).text)
        assertTrue(dialogSaying(app.getString(R.string.log_confirmation)).isShowing)
        // The refresh service is started on launch.
        assertEquals(PageRefreshService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val rateTitle = app.getString(R.string.app_rate)
        // This looks through every dialog shown so far for the rate title.
        fun rated() = ShadowDialog.getShownDialogs().any { it.window!!.decorView.texts().contains(rateTitle) }
        launch()
        // Counting the first launch, the prompt is still absent after two launches and is shown
        // after the third.
        assertFalse(rated())
        launch()
        assertTrue(rated())
    }

    private fun viewable(url: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" } })

    @Test
    fun linksStartTheirIntentOrToastNoAppFound() {
        val activity = launch()
        activity.findViewById<View>(R.id.web_button).performClick()
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())
        // When no app is found, no activity is started.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        viewable("https://www.facebook.com/example.page")
        viewable("https://wa.me/15550100000")
        activity.findViewById<View>(R.id.fb_button).performClick()
        assertEquals("https://www.facebook.com/example.page", shadowOf(app).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.whats_btn).performClick()
        assertEquals("https://wa.me/15550100000", shadowOf(app).nextStartedActivity.dataString)
        // Sharing needs a handler for text/plain sends. The shared text carries the app's package
        // id.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
                ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "chat"; name = "Chat" } })
        activity.findViewById<View>(R.id.share_button).performClick()
        val share = shadowOf(app).nextStartedActivity
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=com.mivorix.mushaf.mushafapplication"))
    }

    @Test
    fun loggingGoesToTheStandInsAndToTheFileOnlyAfterConsent() {
        val activity = launch()
        val logger = CrashlyticsLogger(app)
        val logFile = File(FileUtility.getMushafDirs(app, "log")[0], "log.txt")
        // Before consent, logToFile writes nothing and does not even create the file.
        logger.logToFile("before consent")
        assertFalse(logFile.exists())
        val events = FirebaseAnalytics.getInstance(app).names.size
        // Pressing the consent button records a "log" event with accept "true" at the next event
        // index, and logs "true" to Crashlytics.
        dialogSaying(app.getString(R.string.log_confirmation)).press()
        assertEquals("log", FirebaseAnalytics.getInstance(app).names[events])
        assertEquals("true", FirebaseAnalytics.getInstance(app).params[events].getString("accept"))
        assertEquals("true", FirebaseCrashlytics.getInstance().logs.last())
        logger.logToFile("after consent")
        logger.logToFile(java.io.IOException())
        // Each message and each exception is written on its own line; an exception is written as
        // its toString, here just the class name.
        assertEquals("after consent\njava.io.IOException\n", logFile.readText())
        // asked only on the first open
        Robolectric.buildActivity(ListActivity::class.java).setup()
        // Across both list screens, the consent dialog was shown once.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<android.widget.TextView>(android.R.id.message)?.text == app.getString(R.string.log_confirmation) })
    }
}
