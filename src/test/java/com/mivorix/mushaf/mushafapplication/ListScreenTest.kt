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

    private fun list(activity: ListActivity) = activity.findViewById<RecyclerView>(R.id.mushaf_rv).apply {
        measure(0, 0); layout(0, 0, 1000, 5000)
    }

    @Test
    fun startShowsArabicGroupsConsentFavouriteAndStartsRefresh() {
        val activity = launch()
        assertEquals("ar", Locale.getDefault().language)
        val rv = list(activity)
        assertEquals(10, rv.adapter!!.itemCount)
        // a header opens its group, and opening another closes the first
        val headers = rv.adapter as MushafAdapter
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle(); rv.layout(0, 0, 1000, 5000)
        rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)!!.itemView.performClick()
        idle()
        assertEquals(listOf(false, false, false, false, false, false, false, false, false, true),
                headers.expandableList.expandedGroupIndexes.toList())
        assertEquals("مصحف رواية حفص عن عاصم", activity.findViewById<android.widget.TextView>(R.id.mushaf_name).text)
        assertEquals(app.getString(R.string.log_confirmation),
                latestDialog().findViewById<android.widget.TextView>(android.R.id.message).text)
        assertEquals(PageRefreshService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
