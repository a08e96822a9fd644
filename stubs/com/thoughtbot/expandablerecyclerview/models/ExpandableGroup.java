// Stand-in for thoughtbot expandable-recycler-view's ExpandableGroup: a titled list of items
// that the adapter shows under one header.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableGroup<T> {
    private final String title;
    private final List<T> items;

    public ExpandableGroup(String title, List<T> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<T> getItems() {
        return items;
    }

    /** The number of items; a group without a list has none. */
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
