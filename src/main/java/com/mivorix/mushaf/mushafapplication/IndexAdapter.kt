/*
 * Fills an index list with either surahs from Sora.soras or juz' start pages from Joz2.joz2List.
 * The mode is fixed when the adapter is constructed. Binding and item count both branch on that
 * mode, so positions always index the same list. Tapping a row hands that row's page back to the
 * hosting activity as its result and closes the activity.
 */
package com.mivorix.mushaf.mushafapplication

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivorix.mushaf.mushafapplication.data.Joz2
import com.mivorix.mushaf.mushafapplication.data.Sora

class IndexAdapter(private val activity: Activity, data: Any) : RecyclerView.Adapter<IndexAdapter.ViewHolder>() {
    private lateinit var sora: Sora
    private var isSora: Boolean = false

    init {
        // Only the type of data matters: a Sora lists surahs, anything else lists juz'
        isSora = data is Sora
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.index_layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each branch assigns page; the click listener below captures this value.
        var page = 0
        if (isSora) {
            sora = Sora.soras[position]
            holder.mTxtName.text = sora.name
            holder.mTxtPage.text = sora.page.toString()
            page = sora.page
        } else {
            page = Joz2.joz2List[position]
            holder.mTxtPage.text = page.toString()
            // Juz' rows are numbered from one, so position 0 formats juz2_text with 1, position 1
            // with 2, and so on.
            holder.mTxtName.text = activity.getString(R.string.juz2_text, (position+1))
        }
        // The listener is replaced on every bind, so a recycled holder never keeps an older row's
        // page. The caller gets RESULT_OK with the page under the "page_extra" key.
        holder.view.setOnClickListener { _ ->
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("page_extra", page))
            activity.finish()
        }
    }

    override fun getItemCount(): Int {
        // The count follows the same mode flag as binding, so onBindViewHolder never reads past
        // the end of the list it indexes.
        return if (isSora) Sora.soras.size else Joz2.joz2List.size
    }

    inner class ViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {
        internal val mTxtName: TextView = mView.findViewById(R.id.txt_name)
        internal val mTxtPage: TextView = mView.findViewById(R.id.txt_page)
        internal val view: View = mView.findViewById(R.id.layout)
    }
}
