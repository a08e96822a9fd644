/*
 * Pairs a JSON "header" title with its "mushafs" list and passes both to ExpandableGroup as one
 * collapsible group.
 */
package com.mivorix.mushaf.mushafapplication.data

import com.google.gson.annotations.SerializedName
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

data class MushafGroup(
		@field:SerializedName("header") val header: String?,
		@field:SerializedName("mushafs") val mushafs: List<Mushaf>?
) : ExpandableGroup<Mushaf>(header, mushafs)
