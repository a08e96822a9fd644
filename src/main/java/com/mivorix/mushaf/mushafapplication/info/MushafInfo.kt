package com.mivorix.mushaf.mushafapplication.info

import com.google.gson.annotations.SerializedName

/**
 * Represent the object that holds the data for each parser object.
 *
 * @property name the parser name.
 * @property page the start page of page.
 * @property color the color heading.
 * @property sub the name displayed in the index.
 */
data class MushafInfo(
        @field:SerializedName("name") var name: String,
        @field:SerializedName("page") var page: Int,
        @field:SerializedName("color") var color: String,
        @field:SerializedName("sub") var sub: String) {

    /**
     * Concatenate [MushafInfo] properties into string.
     *
     * @return string represent [MushafInfo] data.
     */
    override fun toString(): String {
        // Compact form used in log output, such as the bind log in the adapter. For example:
        // {name:X, page:5, color:red, sub:Y}.
        return "{name:$name, page:$page, color:$color, sub:$sub}"
    }
}
