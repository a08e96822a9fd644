/*
 * Shows one index tab as a vertical list with dividers, backed by IndexAdapter. Also supplies the
 * two-tab pager that creates these fragments. The pager stores a tab number starting from 1 under
 * the ARGS key. onViewCreated reads it back and picks the adapter's mode: tab 1 gives surahs and
 * any other number gives juz'. Each fragment builds its own adapter; the tabs share nothing beyond
 * the static lists.
 */
package com.mivorix.mushaf.mushafapplication

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivorix.mushaf.mushafapplication.data.Sora

class IndexFragment : Fragment() {
    private var tabNumber: Int = 0
    private var recyclerView: RecyclerView? = null
    private var mAdapter: IndexAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.index_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // arguments!! throws unless the fragment was created with an ARGS bundle, as
        // IndexPagerAdapter.getItem does.
        tabNumber = arguments!!.getInt(ARGS)
        recyclerView = view.findViewById(R.id.recycler)
        // The first tab shows surahs, the second juz'; the adapter picks by the data's type
        val dataRef: Any = if (tabNumber == 1) Sora("", 0) else 1
        // activity!! relies on the fragment being attached; the adapter later uses this activity
        // to set the result and finish.
        mAdapter = IndexAdapter(activity!!,dataRef)
        val layoutManager = LinearLayoutManager(context)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.setHasFixedSize(true)
        val mDividerItemDecoration = DividerItemDecoration(recyclerView!!.context,
                layoutManager.orientation)
        recyclerView!!.addItemDecoration(mDividerItemDecoration)
        recyclerView!!.adapter = mAdapter
    }

    /**
     * fm!! fails at construction when no manager is given. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
     * resumes only the visible tab's fragment.
     */
    class IndexPagerAdapter(fm: FragmentManager?, private val activity: Activity) : FragmentStatePagerAdapter(fm!!, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(i: Int): Fragment {
            val fragment = IndexFragment()
            val args = Bundle()
            // Pager position plus one: position 0 becomes tab 1 (surahs) and position 1 becomes
            // tab 2 (juz'), matching the titles in getPageTitle.
            args.putInt(ARGS, i + 1)
            fragment.arguments = args
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Every position other than 0 gets the parts title; getCount limits positions to 0 and
            // 1.
            return if (position == 0) activity.getString(R.string.surahs) else activity.getString(R.string.parts)
        }

        override fun getCount(): Int {
            return 2
        }
    }

    companion object {
        private const val ARGS = "args"
    }
}
