/*
 * Converts mushaf data between JSON text and Kotlin lists with Gson, and adapts parsed groups for
 * an expandable list. Group handles MushafGroup lists and MushafConv handles Mushaf lists; both
 * parsers return an empty list in place of a null result. toGroups turns each parsed MushafGroup
 * into an ExpandableGroup.
 */
package com.mivorix.mushaf.mushafapplication.utilities

import com.mivorix.mushaf.mushafapplication.data.Mushaf
import com.mivorix.mushaf.mushafapplication.data.MushafGroup
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import java.io.StringReader
import java.util.ArrayList

object MushafConverter {

    /**
     * Gson returns null for null input, and the fallback is a one-element array, not an empty one.
     */
    fun arrayFromJson(json: String?): Array<String> {
        return Gson().fromJson<Array<String>>(json, object : TypeToken<Array<String>>() {

        }.type) ?: arrayOf("")
    }

    /**
     * Keeps input order: each group's header becomes the title and its mushafs become the child
     * items.
     */
    fun toGroups(mushafs: ArrayList<MushafGroup>): MutableList<ExpandableGroup<*>> {
        val groups = mutableListOf<ExpandableGroup<*>>()
        for (gr in mushafs) {
            groups.add(ExpandableGroup(gr.header, gr.mushafs))
        }
        return groups
    }


    /**
     * Converter for Expandable Groups [MushafGroup]
     */
    object Group {
        fun fromJson(json: String): ArrayList<MushafGroup> {
            val gson = Gson()
            return gson.fromJson<ArrayList<MushafGroup>>(json, object : TypeToken<List<MushafGroup>>() {

            }.type)
                    ?: arrayListOf()
        }

        fun toJson(mushafArray: List<MushafGroup>): String {
            return Gson().toJson(mushafArray, object : TypeToken<List<MushafGroup>>() {

            }.type) ?: ""
        }
    }

    /**
     * Converter for Expandable Childs [Mushaf]
     */
    object MushafConv {
        fun fromJson(json: String): List<Mushaf> {
            val gson = Gson()
            val reader = JsonReader(StringReader(json))
            // Lenient mode lets Gson accept relaxed JSON, such as unquoted names or single-quoted
            // strings, which strict parsing rejects.
            reader.isLenient = true
            return gson.fromJson<List<Mushaf>>(reader, object : TypeToken<List<Mushaf>>() {

            }.type)
                    ?: emptyList()
        }

        fun toJson(mushafArray: List<Mushaf>): String {
            return Gson().toJson(mushafArray, object : TypeToken<List<Mushaf>>() {

            }.type) ?: ""
        }
    }

}
