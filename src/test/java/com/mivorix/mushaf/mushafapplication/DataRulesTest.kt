/*
 * Checks the app's data helpers under Robolectric with literal expected values: page-number
 * formatting and page-range parsing, the mapping between language names and codes, typed
 * preference storage, the favourite mushaf and favourite pages, the info annex rows for a mushaf,
 * and the Gson converters for the mushaf list. Inside a test the values written in one step are
 * read back in later steps, so the order of the steps inside each test matters.
 */
package com.mivorix.mushaf.mushafapplication

import android.app.Activity
import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.data.Pages
import com.mivorix.mushaf.mushafapplication.helpers.FavoriteManager
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref
import com.mivorix.mushaf.mushafapplication.info.MushafInfoManager
import com.mivorix.mushaf.mushafapplication.info.MushafInfoManager.MushafInfoConverter
import com.mivorix.mushaf.mushafapplication.utilities.MushafConverter
import com.mivorix.mushaf.mushafapplication.utilities.Utility
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pageStringsAndPageLists() {
        // Page strings are zero-padded to three digits, so 9 becomes "009" and 100 stays "100".
        // This is the form used in page file names such as "dtest_001.gif".
        assertEquals(listOf("009", "010", "099", "100"), listOf(9, 10, 99, 100).map { Utility.getPageString(it) })
        // singles, inclusive ranges, a reversed range adds nothing
        assertEquals(listOf(3, 5, 6, 7, 10), Pages(arrayOf("3", "5-7", "9-8", "10")).getPageNumbers())
    }

    @Test
    fun languageNamesAndCodesMatchBothWays() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val names = activity.resources.getStringArray(R.array.lang).toList()
        // These codes are in the same order as R.array.lang, so the i-th name maps to the i-th
        // code and back again.
        val codes = listOf("ar", "en", "fr", "id", "tr")
        assertEquals(codes, names.map { Utility.convertStrToLocale(activity, it) })
        assertEquals(names, codes.map { Utility.convertLocaleToStr(activity, it) })
        assertEquals("ar", Utility.convertStrToLocale(activity, "Deutsch"))
        assertEquals(names[0], Utility.convertLocaleToStr(activity, "de"))
    }

    @Test
    fun prefsKeepEachTypeAndFallBackToTheDefault() {
        val values = listOf<Any>("s", 7, true, 1.5f, 9L)
        val defaults = listOf<Any>("d", -1, false, 2.5f, 3L)
        values.forEachIndexed { i, v -> SharedPref.save(app, "k$i", v) }
        assertEquals(values, defaults.indices.map { SharedPref.getData(app, "k$it", defaults[it]) })
        // A key that was never saved returns whatever default is passed, for every one of the five
        // types.
        assertEquals(defaults, defaults.map { SharedPref.getData(app, "missing", it) })
        // another preferences file keeps its own keys
        SharedPref.save(app, "k0", "other", "remote_config_pref")
        assertEquals("other", SharedPref.getData(app, "k0", "", "remote_config_pref"))
        // The default preferences file still holds "s" under k0, so the write to
        // remote_config_pref did not touch it.
        assertEquals("s", SharedPref.getData(app, "k0", ""))
        // Once removed, the key reads as absent, so the default -1 comes back instead of the saved
        // 7.
        SharedPref.removeKey(app, "k1")
        assertEquals(-1, SharedPref.getData(app, "k1", -1))
    }

    @Test
    fun favouriteMushafDefaultsToHafsAndRoundTrips() {
        // Before any favourite is set, getFavMushaf returns this fixed Hafs entry with 604 pages,
        // 33 info pages and zero sizes.
        assertEquals(Mushaf("7afs", "مصحف رواية حفص عن عاصم", "من طريق الشاطبية (بتوسط المنفصل)", 604,
                "http://www.mushaf-files.example/keraat/7afs/", 33, true, 0f, 0f), SharedPref.getFavMushaf(app))
        val warsh = Mushaf("warsh", "مصحف رواية ورش", "من طريق الأزرق", 600, "http://u/", 36, false, 61.2f, 3.4f)
        // The read-back must equal the saved data class, so every field survives storage,
        // including both float sizes.
        SharedPref.setFavMushaf(app, warsh)
        assertEquals(warsh, SharedPref.getFavMushaf(app))
    }

    @Test
    fun favouritePagesAreKeptPerMushafAndMode() {
        // Every lookup passes 604 as the page count, and a mushaf or mode with no favourite
        // returns that count.
        fun fav(name: String, info: Boolean) = FavoriteManager.getFavoritePage(name, app, 604, info)
        assertEquals(604, fav("7afs", false)) // none
        // Favourites are kept apart by mushaf name and by the info flag. Setting 7afs in info mode
        // (1) leaves its main favourite at 10, and warsh's info favourite still gives 604.
        FavoriteManager.setFavorite("7afs", 10, app, false)
        FavoriteManager.setFavorite("7afs", 1, app, true)
        FavoriteManager.setFavorite("warsh", 20, app, false)
        assertEquals(listOf(10, 1, 20, 604), listOf(fav("7afs", false), fav("7afs", true), fav("warsh", false), fav("warsh", true)))
        // Removing clears only the main favourite of 7afs; its info favourite and warsh's
        // favourite stay.
        FavoriteManager.removeFavoritePage("7afs", app, false)
        assertEquals(listOf(604, 1, 20), listOf(fav("7afs", false), fav("7afs", true), fav("warsh", false)))
    }

    @Test
    fun mushafInfoForKnownAndUnknownNames() {
        // getMushafInfo returns a JSON string for the mushaf name. Its first row is the annex
        // title, with its colour.
        val rows = MushafInfoConverter.fromJson(MushafInfoManager.getMushafInfo(app, "7afs"))
        assertEquals("ملحق رواية حفص عن عاصم", rows[0].name)
        assertEquals("#B00020", rows[0].color)
        // There is more than one row, and the pages rise strictly from row to row.
        assertTrue(rows.size > 1 && rows.zipWithNext().all { (a, b) -> a.page < b.page })
        // The lookup matches the exact name: "Hafs" is not "7afs", so it yields an empty string,
        // which fromJson turns into an empty list.
        assertEquals("", MushafInfoManager.getMushafInfo(app, "Hafs"))
        assertEquals(0, MushafInfoConverter.fromJson("").size)
    }

    @Test
    fun mushafConvertersRoundTrip() {
        // mushafs_json holds 10 groups. toGroups keeps each header as a title and each mushaf list
        // as items, in the same order.
        val groups = MushafConverter.Group.fromJson(app.getString(R.string.mushafs_json))
        assertEquals(10, groups.size)
        val expandable = MushafConverter.toGroups(groups)
        assertEquals(groups.map { it.header }, expandable.map { it.title })
        assertEquals(groups.map { it.mushafs }, expandable.map { it.items })
        // The list mixes a hand-built mushaf that has non-zero sizes with one read from the
        // resource, so both kinds survive toJson and fromJson.
        val list = listOf(Mushaf("a", "ع", "s", 604, "http://u/a/", 20, true, 57.5f, 1.25f), groups[4].mushafs!![0])
        assertEquals(list, MushafConverter.MushafConv.fromJson(MushafConverter.MushafConv.toJson(list)))
        assertArrayEquals(arrayOf("a", "b"), MushafConverter.arrayFromJson("[\"a\",\"b\"]"))
        // Null input gives a one-element array holding an empty string, not an empty array.
        assertArrayEquals(arrayOf(""), MushafConverter.arrayFromJson(null))
    }
}
