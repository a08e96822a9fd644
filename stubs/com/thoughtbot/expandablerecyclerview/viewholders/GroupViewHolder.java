// Stand-in for thoughtbot expandable-recycler-view's GroupViewHolder: a group's header row. The
// adapter toggles the group when the row is clicked and shows the state through expand() and
// collapse(), which subclasses override (a new row shows a collapsed group).
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

public class GroupViewHolder extends RecyclerView.ViewHolder {
    private boolean shownExpanded;

    public GroupViewHolder(View itemView) {
        super(itemView);
    }

    public void expand() {
    }

    public void collapse() {
    }

    /** Calls expand() or collapse() when the row shows the other state. */
    public void showExpanded(boolean expanded) {
        if (expanded != shownExpanded) {
            shownExpanded = expanded;
            if (expanded) {
                expand();
            } else {
                collapse();
            }
        }
    }
}
