// Stand-in for com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder (expandable
// RecyclerView library), written from the app's callers: the holder of a parent row, which
// ExpandableRecyclerAdapter expands or collapses when the row is tapped.
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ParentViewHolder extends RecyclerView.ViewHolder {

    private boolean expanded;

    public ParentViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called by the adapter with the row's state on every bind and on every tap.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Called when the user taps the row, with the state the row had before the tap (true: it
     * is being collapsed), after setExpanded has been given the new state. The app's arrow
     * animation reads the argument this way.
     */
    public void onExpansionToggled(boolean expanded) {
    }
}
