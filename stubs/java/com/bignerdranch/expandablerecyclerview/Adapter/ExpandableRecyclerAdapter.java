// Stand-in for com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter
// (expandable RecyclerView library; its served version is built on android.support), written
// from the app's callers: a RecyclerView adapter showing parent rows, each followed by its
// children while it is expanded. Tapping a parent row expands or collapses it.
package com.bignerdranch.expandablerecyclerview.Adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;

    /**
     * One row of the flattened list: a parent (with its expanded state) or a child.
     */
    private static class Row {
        final ParentListItem parent;
        final Object child;
        boolean expanded;
        int shownChildren;

        Row(ParentListItem parent, Object child) {
            this.parent = parent;
            this.child = child;
        }
    }

    private final List<Row> rows = new ArrayList<Row>();

    public ExpandableRecyclerAdapter(List<? extends ParentListItem> parentItemList) {
        for (ParentListItem parent : parentItemList) {
            Row row = new Row(parent, null);
            rows.add(row);
            if (parent.isInitiallyExpanded()) {
                row.expanded = true;
                for (Object child : children(parent)) {
                    rows.add(new Row(null, child));
                    row.shownChildren++;
                }
            }
        }
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, ParentListItem parentListItem);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childListItem);

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).parent != null ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_CHILD) {
            return onCreateChildViewHolder(viewGroup);
        }
        final PVH holder = onCreateParentViewHolder(viewGroup);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    toggle(holder, position);
                }
            }
        });
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        if (row.parent != null) {
            PVH parentHolder = (PVH) holder;
            parentHolder.setExpanded(row.expanded);
            onBindParentViewHolder(parentHolder, position, row.parent);
        } else {
            onBindChildViewHolder((CVH) holder, position, row.child);
        }
    }

    private void toggle(PVH holder, int position) {
        Row row = rows.get(position);
        boolean wasExpanded = row.expanded;
        row.expanded = !wasExpanded;
        holder.setExpanded(row.expanded);
        holder.onExpansionToggled(wasExpanded);
        if (wasExpanded) {
            for (int i = 0; i < row.shownChildren; i++) {
                rows.remove(position + 1);
            }
            notifyItemRangeRemoved(position + 1, row.shownChildren);
            row.shownChildren = 0;
        } else {
            List<?> children = children(row.parent);
            for (int i = 0; i < children.size(); i++) {
                rows.add(position + 1 + i, new Row(null, children.get(i)));
            }
            row.shownChildren = children.size();
            notifyItemRangeInserted(position + 1, children.size());
        }
    }

    private static List<?> children(ParentListItem parent) {
        List<?> children = parent.getChildItemList();
        return children == null ? new ArrayList<Object>() : children;
    }
}
