package com.mivorix.mushaf.mushafapplication.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One mushaf as the app passes it around (intent extra "mushaf_extra", fragment arguments) and as
 * Gson reads it from R.string.mushafs_json. pages counts its page images and infoPages those of
 * its info annex; the sizes are the download sizes shown before a download.
 */
@Parcelize
data class Mushaf(
        val name: String?,
        val arabicName: String?,
        val subName: String?,
        val pages: Int?,
        val url: String?,
        val infoPages: Int?,
        val hasInfo: Boolean?,
        val mushafSize: Float = 0f,
        val infoSize: Float = 0f
) : Parcelable {

    /**
     * The form a home-screen shortcut's extras give: no sub-name and no info annex.
     */
    constructor(name: String?, arabicName: String?, pages: Int, mushafUrl: String?, mushafSize: Int) :
            this(name, arabicName, null, pages, mushafUrl, 0, false, mushafSize.toFloat())
}
