/*
 * Holds the views of one mushaf child row, looked up once when the holder is built so binding code
 * can reuse them.
 */
package com.mivorix.mushaf.mushafapplication.data

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mivorix.mushaf.mushafapplication.R
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

class MushafViewHolder(itemView: View?) : ChildViewHolder(itemView) {
    var mushafName: TextView
    var mushafInfo: ImageView
    var mushafLayout: LinearLayout
    var mushafSubName: TextView

    fun setMushafName(name: String) {
        mushafName.text = name
    }

    /**
     * itemView!! throws NullPointerException if the holder is built with a null view, before any
     * field is set.
     */
    init {
        mushafName = itemView!!.findViewById(R.id.mushaf_name)
        mushafInfo = itemView!!.findViewById(R.id.mushaf_info)
        mushafLayout = itemView!!.findViewById(R.id.mushaf_layout)
        mushafSubName = itemView!!.findViewById(R.id.mushaf_sub_name)
    }
}
