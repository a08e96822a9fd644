/*
 * Keeps one saved page number per name in shared preferences, keyed by KEY_PAGE plus the name plus
 * "/info" when isInfo is set, so main and annex pages are stored apart.
 */
package com.mivorix.mushaf.mushafapplication.helpers

import android.content.Context

import com.mivorix.mushaf.mushafapplication.helpers.SharedPref.Companion.getData
import com.mivorix.mushaf.mushafapplication.helpers.SharedPref.Companion.save

object FavoriteManager {
    var KEY_PAGE = "page"
    var KEY_NAME = "name"
    fun setFavorite(name: String, page: Int, context: Context, isInfo: Boolean) {
        save(context, KEY_PAGE + name + (if (isInfo) "/info" else ""), page)
    }

    fun getFavoritePage(name: String?, context: Context, mushafTotal: Int, isInfo: Boolean): Int {
        val intData = getData(context, KEY_PAGE + name + (if (isInfo) "/info" else ""), -1) as Int
        // -1 means no page is saved, so a missing or removed entry returns mushafTotal; e.g. with
        // no key and mushafTotal 604 this returns 604.
        return if (intData != -1) intData else mushafTotal
    }

    fun removeFavoritePage(name: String?, context: Context, isInfo: Boolean) {
        save(context, KEY_PAGE + name + (if (isInfo) "/info" else ""), -1)
    }
}
