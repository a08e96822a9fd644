// Stand-in for thoughtbot expandable-recycler-view's ExpandableRecyclerViewAdapter: shows each
// group as a header row followed, while the group is expanded, by one row per item. Positions
// are worked out from expandableList.expandedGroupIndexes each time, so a subclass may change
// that array and then call notifyDataSetChanged().
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import java.util.List;

/**
 * Lays out each group's header and, while it is expanded, its items as one flat list of rows, and
 * finds a row by walking the groups again on every call. Unlike the library, this stub has no
 * toggleGroup, isGroupExpanded, onSaveInstanceState or onRestoreInstanceState, so expanded groups
 * are not kept across a configuration change. A header is toggled by a click listener that the
 * adapter sets on its itemView, not through the holder's own group-click listener.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int GROUP = 2;
    public static final int CHILD = 1;

    public final ExpandableList expandableList;
    private GroupExpandCollapseListener listener;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup<?>> groups) {
        expandableList = new ExpandableList(groups);
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup<?> group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup<?> group);

    public void setOnGroupExpandCollapseListener(GroupExpandCollapseListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < expandableList.groups.size(); g++) {
            count += 1 + expandedCount(g);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CHILD) {
            return onCreateChildViewHolder(parent, viewType);
        }
        GVH holder = onCreateGroupViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(v -> toggle(holder));
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        ExpandableGroup<?> group = expandableList.groups.get(at[0]);
        if (at[1] < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            groupHolder.showExpanded(expandableList.expandedGroupIndexes[at[0]]);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, at[1]);
        }
    }

    /** Opens or closes the group of the clicked header, then tells the header and the listener. */
    private void toggle(GVH holder) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int g = locate(position)[0];
        ExpandableGroup<?> group = expandableList.groups.get(g);
        boolean expanded = !expandableList.expandedGroupIndexes[g];
        expandableList.expandedGroupIndexes[g] = expanded;
        if (expanded) {
            notifyItemRangeInserted(position + 1, group.getItemCount());
        } else {
            notifyItemRangeRemoved(position + 1, group.getItemCount());
        }
        holder.showExpanded(expanded);
        if (listener != null) {
            if (expanded) {
                listener.onGroupExpanded(group);
            } else {
                listener.onGroupCollapsed(group);
            }
        }
    }

    private int expandedCount(int g) {
        return expandableList.expandedGroupIndexes[g] ? expandableList.groups.get(g).getItemCount() : 0;
    }

    /** The group index and the item index (-1 for the header) of a flat position. */
    private int[] locate(int position) {
        int start = 0;
        for (int g = 0; g < expandableList.groups.size(); g++) {
            int end = start + 1 + expandedCount(g);
            if (position < end) {
                return new int[] {g, position - start - 1};
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("no row at " + position);
    }

    /** The groups and which of them are expanded (all collapsed at first). */
    public static final class ExpandableList {
        public final List<? extends ExpandableGroup<?>> groups;
        public boolean[] expandedGroupIndexes;

        ExpandableList(List<? extends ExpandableGroup<?>> groups) {
            this.groups = groups;
            this.expandedGroupIndexes = new boolean[groups.size()];
        }
    }
}
