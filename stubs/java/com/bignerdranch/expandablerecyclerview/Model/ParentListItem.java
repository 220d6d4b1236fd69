// Stand-in for com.bignerdranch.expandablerecyclerview.Model.ParentListItem (expandable
// RecyclerView library), written from the app's callers: a parent row and its child items.
package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

public interface ParentListItem {

    List<?> getChildItemList();

    boolean isInitiallyExpanded();
}
