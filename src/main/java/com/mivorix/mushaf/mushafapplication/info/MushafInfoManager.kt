/*
 * Turns a mushaf name into that mushaf's index and back. The companion's getMushafInfo picks a
 * string resource holding JSON, and MushafInfoConverter.fromJson parses it into the list the index
 * adapter shows. The two steps share no state. A name with no matching resource ends up as an
 * empty list instead of a parse error.
 */
package com.mivorix.mushaf.mushafapplication.info

import android.content.Context
import com.mivorix.mushaf.mushafapplication.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Responsible for parsing: mushaf info data
 * objects into array list.
 */
class MushafInfoManager  {
    /**
     * Single instance used to parse object data.
     */
    companion object{

        /**
         * Returns the index json held in string resources for [mushafName],
         * or an empty string when the name is unknown.
         */
        fun getMushafInfo(context: Context, mushafName: String) : String{
            // Stays empty when no branch below matches the name; fromJson checks for this and
            // returns an empty list.
            var mushafInfo = ""
            // Branches compare the whole string exactly and by case, so "7afs" and "7afs2" pick
            // different resources, and a name that matches none falls through.
            when (mushafName) {
                "khalaf10" -> mushafInfo = context.getString(R.string.khalaf10_info)
                "hesham" ->  mushafInfo = context.getString(R.string.hesham_info)
                "jammaz" -> mushafInfo = context.getString(R.string.jammaz_info)
                "kaloon" -> mushafInfo = context.getString(R.string.kaloon_info)
                "khalaf" -> mushafInfo = context.getString(R.string.khalaf_info)
                "kombol" -> mushafInfo = context.getString(R.string.kombol_info)
                "nabtha" -> mushafInfo = context.getString(R.string.nabtha_info)
                "wardan" -> mushafInfo = context.getString(R.string.wardan_info)
                "warsh2" -> mushafInfo = context.getString(R.string.warsh2_info)
                "khallad" -> mushafInfo = context.getString(R.string.khallad_info)
                "zakwan" -> mushafInfo = context.getString(R.string.zakwan_info)
                "7afs" -> mushafInfo = context.getString(R.string.hafs_info)
                "raw7" -> mushafInfo = context.getString(R.string.raw7_info)
                "sosy" -> mushafInfo = context.getString(R.string.sosy_info)
                "7afs2" -> mushafInfo = context.getString(R.string.hafs2_info)
                "bazzy" -> mushafInfo = context.getString(R.string.bazzy_info)
                "dory1" -> mushafInfo = context.getString(R.string.dory1_info)
                "dory2" -> mushafInfo = context.getString(R.string.dory2_info)
                "layth" -> mushafInfo = context.getString(R.string.layth_info)
                "rways" -> mushafInfo = context.getString(R.string.rways_info)
                "shoba" -> mushafInfo = context.getString(R.string.shoba_info)
                "warsh" -> mushafInfo = context.getString(R.string.warsh_info)
            }
            return mushafInfo
        }
    }
    /**
     * Responsible for parsing [MushafInfo]
     * object into json and back.
     */
    object MushafInfoConverter {
        fun toJson(mushafArrayList: List<MushafInfo>): String {
            // The anonymous TypeToken subclass keeps the element type, so Gson writes each entry
            // as an object keyed by the SerializedName names.
            return Gson().toJson(mushafArrayList, object : TypeToken<List<MushafInfo>>() {}.type)
        }

        fun fromJson(json: String): ArrayList<MushafInfo> {
            // Gson fills fields by reflection, so a key missing from an entry leaves that field
            // null despite its non-null type; the adapter's color and sub checks depend on this.
            // Malformed non-empty JSON makes Gson throw.
            return if (json != "") Gson().fromJson(json, object : TypeToken<List<MushafInfo>>() {}.type)
            else ArrayList()
        }
    }
}
