/*
 * Shows a collapsible group header row, sets its title text, and turns the arrow icon when the
 * library reports that the group expands or collapses.
 */
package com.mivorix.mushaf.mushafapplication.data

import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.mivorix.mushaf.mushafapplication.R
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

class MushafHeaderViewHolder(itemView: View?) : GroupViewHolder(itemView) {
    val headerTv = itemView!!.findViewById<TextView>(R.id.mushaf_header_tv)
    val arrow: ImageView = itemView!!.findViewById(R.id.list_item_genre_arrow)

    fun setTitle(name: String) {
        headerTv.text = name
    }

    override fun expand() {
        animateExpand()
    }

    override fun collapse() {
        animateCollapse()
    }

    private fun animateExpand() {
        // Turns from 360 to 180 degrees about the arrow's center over 300 ms, so the arrow ends
        // upside down.
        val rotate = RotateAnimation(360.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = 300
        // Keeps the final angle after the animation ends, so the arrow does not snap back.
        rotate.fillAfter = true
        arrow.animation = rotate
    }

    private fun animateCollapse() {
        val rotate = RotateAnimation(180.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = 300
        rotate.fillAfter = true
        arrow.animation = rotate
    }
}
