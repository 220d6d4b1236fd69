// Stand-in for com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder (expandable
// RecyclerView library), written from the app's callers: the holder of a child row.
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {

    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
