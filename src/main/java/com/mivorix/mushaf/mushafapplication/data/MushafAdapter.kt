/*
 * Binds grouped Mushaf entries into an expandable list, where headers show each group's title and
 * child rows show a mushaf's names plus an info button shown only when it has info. A listener set
 * at construction collapses the other open groups whenever one expands. Tapping a row or its info
 * button starts MainActivity with the mushaf and a flag that chooses normal or info mode.
 */
package com.mivorix.mushaf.mushafapplication.data

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mivorix.mushaf.mushafapplication.MainActivity
import com.mivorix.mushaf.mushafapplication.R
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class MushafAdapter(internal var context: Context, groups: List<ExpandableGroup<*>>) : ExpandableRecyclerViewAdapter<MushafHeaderViewHolder, MushafViewHolder>(groups) {

    init {
        // Keep only one group expanded: collapse every other open group
        this.setOnGroupExpandCollapseListener(object : GroupExpandCollapseListener {
            override fun onGroupExpanded(group: ExpandableGroup<*>?) {
                for (i in groups.indices)
                    if (group?.title != groups[i].title)
                        // Groups are matched by title, so a group sharing the opened group's title
                        // stays open; positions in the constructor list are used directly as
                        // indexes into expandedGroupIndexes.
                        if (expandableList.expandedGroupIndexes[i]) {
                            expandableList.expandedGroupIndexes[i] = false
                            notifyDataSetChanged()
                        }
            }

            override fun onGroupCollapsed(group: ExpandableGroup<*>?) {

            }
        })
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): MushafHeaderViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.mushaf_header_item, parent, false)
        return MushafHeaderViewHolder(view)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): MushafViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.mushaf_item, parent, false)
        return MushafViewHolder(view)
    }

    override fun onBindChildViewHolder(holder: MushafViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int) {

        // Every child must be a Mushaf with a non-null hasInfo, or binding throws.
        val mushaf = group!!.items[childIndex] as Mushaf

        if (mushaf.hasInfo!!)
            holder?.mushafInfo?.visibility = View.VISIBLE
        else
            holder?.mushafInfo?.visibility = View.GONE

        holder?.mushafName?.text = mushaf.arabicName
        holder?.mushafSubName?.text = mushaf.subName.toString()

        // Listeners are set again on every bind because holders are recycled, so each lambda
        // captures the mushaf bound this time.
        holder?.mushafLayout?.setOnClickListener { context.startActivity(Intent(context, MainActivity::class.java).putExtra(Constants.MUSHAF_EXTRA, mushaf).putExtra("is_info", false)) }
        holder?.mushafInfo?.setOnClickListener { context.startActivity(Intent(context, MainActivity::class.java).putExtra(Constants.MUSHAF_EXTRA, mushaf).putExtra("is_info", true)) }
    }

    override fun onBindGroupViewHolder(holder: MushafHeaderViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?) {
        group?.title?.let { holder!!.setTitle(it) }
    }
}
