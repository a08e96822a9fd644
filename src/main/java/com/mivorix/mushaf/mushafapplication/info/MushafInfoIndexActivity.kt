package com.mivorix.mushaf.mushafapplication.info

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivorix.mushaf.mushafapplication.R

/**
 * Used to handle the logic of controlling
 * the fragment [MushafInfoIndexActivity].
 *
 */
class MushafInfoIndexActivity : AppCompatActivity() {
    /**
     * Override [AppCompatActivity.onCreate] called
     * when tha activity start.
     *
     * @param savedInstanceState the saved state of the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.index_fragment)
        // The caller must supply "mushaf_name". Without it, the !! below throws.
        val mushafName = intent.getStringExtra("mushaf_name")
        // Set up recycle view adapter to update it
        // with new data shown in fragment.
        val mMushafInfoAdapter = MushafInfoAdapter(this)
        // An unknown name yields "", which fromJson turns into an empty list. The screen then
        // shows no rows instead of failing.
        val mushafInfo = MushafInfoManager.getMushafInfo(this, mushafName!!)
        mMushafInfoAdapter.setMushafInfos(MushafInfoManager.MushafInfoConverter.fromJson(mushafInfo))
        // Set up recycle view.
        val layoutManager = LinearLayoutManager(this)
        // R.id.recycler must exist in index_fragment, or this returns null and the assignment
        // below throws.
        val recyclerView = findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mMushafInfoAdapter
        // The divider follows the layout manager's orientation, which is vertical by default.
        val dividerItemDecoration = DividerItemDecoration(this, layoutManager.orientation)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }
}
