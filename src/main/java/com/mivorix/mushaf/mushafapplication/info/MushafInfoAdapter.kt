package com.mivorix.mushaf.mushafapplication.info

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivorix.mushaf.mushafapplication.R
import timber.log.Timber

/**
 * Adapter used as helper to Recycler view held in [MushafInfoIndexActivity].
 *
 * @param activity the activity instance.
 */
class MushafInfoAdapter(private val activity: Activity): RecyclerView.Adapter<MushafInfoAdapter.ViewHolder>() {
    /**
     * Array list holds all [MushafInfo].
     */
    private var mushafInfos: ArrayList<MushafInfo>? = ArrayList()
    /**
     * Responsible for setting the array list used in adapter
     * and then call for [RecyclerView.Adapter.notifyDataSetChanged]
     * to tell the adapter to load new data.
     *
     * @param mushafInfos the [MushafInfo] used in adapter.
     */
    fun setMushafInfos(mushafInfos: ArrayList<MushafInfo>) {
        // Empties the list the adapter held until now, then swaps in the caller's list. The
        // adapter keeps a reference to the caller's list rather than a copy.
        this.mushafInfos!!.clear()
        this.mushafInfos = mushafInfos
        // Full refresh, because the old and new lists share no positions.
        notifyDataSetChanged()
    }
    /**
     * Override [RecyclerView.Adapter.onCreateViewHolder] to inflate
     * the recycle view with index layout and return it to be used in adapter.
     *
     * @param parent first param used to get the top parent of the created view holder.
     * @param viewType second param used to get the type of the recycle view.
     *
     * @return [ViewHolder] layout to be used in [activity].
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.index_layout, parent, false)
        return ViewHolder(view)
    }
    /**
     * Override [RecyclerView.Adapter.onBindViewHolder] to bind adapter with the holder
     * then decide what to be visible and hidden.
     *
     * @param holder param used to bind adapter with it.
     * @param position param used to decide which [MushafInfo] object will be represented in view.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position comes from RecyclerView and is always below getItemCount, so indexing stays in
        // range.
        val mushafInfo = mushafInfos!![position]
        holder.mTxtName.text = mushafInfo.name
        Timber.d("onBindViewHolder: $mushafInfo")
        // Red is the default colour on every bind. Recycled holders must be reset here, because
        // the else branch may have turned an earlier row black.
        holder.mTxtName.setTextColor(Color.RED)
        // Gson fills fields by reflection and skips Kotlin null checks. A key missing from the
        // JSON therefore leaves color or sub null despite their non-null types. An item with a
        // color is a heading: it shows no page and is not clickable.
        if (mushafInfo.color != null){
            holder.mTxtPage.visibility = View.GONE
            holder.mArrow.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
        } else {
            // A non-heading row that also has sub is drawn black. Rows without sub keep the red
            // set above.
            if (mushafInfo.sub != null) holder.mTxtName.setTextColor(Color.BLACK)
            holder.mTxtPage.visibility = View.VISIBLE
            holder.mArrow.visibility = View.VISIBLE
            // Page text is read back by the click listener, so it must hold only digits.
            holder.mTxtPage.text = mushafInfo.page.toString()
            // The listener is set only on non-heading rows; a heading clears it.
            holder.itemView.setOnClickListener{
                // Returns the chosen page to the caller under "page_extra" and closes the index.
                // toInt throws if the text is not a plain integer.
                activity.setResult(Activity.RESULT_OK,
                        Intent().putExtra("page_extra", holder.mTxtPage.text.toString().toInt()))
                activity.finish()
            }
        }
    }
    /**
     * Override [RecyclerView.Adapter.getItemCount] to inform the listeners
     * by the current item count held by adapter.
     *
     * @return the total count of the [mushafInfos]
     */
    override fun getItemCount(): Int {
        // Stays valid after setMushafInfos, because mushafInfos is never left null once the new
        // list is assigned.
        return mushafInfos!!.size
    }
    /**
     * The default view holder used in [onCreateViewHolder] and
     * [onBindViewHolder]
     */
    inner class ViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the view that represents [MushafInfo.name]
         */
        var mTxtName: TextView = itemView.findViewById(R.id.txt_name)
        /**
         * Holds the view that represents [MushafInfo.page]
         */
        var mTxtPage: TextView = itemView.findViewById(R.id.txt_page)
        /**
         * Holds the view that represents the arrow
         * used in item layout
         */
        var mArrow: ImageView = itemView.findViewById(R.id.arrow)
    }
}
