package com.mivorix.mushaf.mushafapplication

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivorix.mushaf.mushafapplication.data.Mushaf
import java.io.File
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import pagehost.PageHost

/** A 1x1 GIF, the page image the page host serves. */
val GIF = byteArrayOf(71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, -1, -1, -1, 0, 0, 0, 33, -7, 4, 1, 0, 0, 0, 0,
        44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59)

/** A mushaf of [pages] pages (and 2 info pages) as the test's input. */
fun testMushaf(name: String = "7afs", pages: Int = 604) = Mushaf(name, "مصحف رواية حفص عن عاصم", "", pages,
        "http://www.mushaf-pages.example/keraat/$name/", 2, true, 1f, 1f)

/** Serves [pages] of [name] (under info/ when [info]) from [root] and points the JVM at it. */
fun servePages(root: File, name: String, pages: IntRange, info: Boolean = false) {
    val dir = File(root, if (info) "keraat/info/$name" else "keraat/$name")
    dir.mkdirs()
    for (page in pages) File(dir, "%03d.gif".format(Locale.ROOT, page)).writeBytes(GIF)
    PageHost.start(root)
    PageHost.useAsProxy()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds, or fails after ten seconds. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Every view under [root], depth first. */
fun View.allViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

fun View.texts() = allViews().filterIsInstance<TextView>().map { it.text.toString() }

/** Presses a button of an AndroidX or framework AlertDialog and lets its handler run. */
fun Dialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    ((this as? AlertDialog)?.getButton(which) ?: (this as android.app.AlertDialog).getButton(which)).performClick()
    idle()
}

/** The shown dialog whose message is [message]. */
fun dialogSaying(message: String): Dialog =
        ShadowDialog.getShownDialogs().last { it.findViewById<TextView>(android.R.id.message)?.text == message }

/** Storage volumes that ContextImpl.getExternalFilesDirs gives while [volumes] is set, as on a device with a card or none. */
@Implements(className = "android.app.ContextImpl")
class VolumesShadow : ShadowContextImpl() {
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File?> = volumes ?: super.getExternalFilesDirs(type)

    companion object {
        var volumes: Array<File?>? = null
    }
}
