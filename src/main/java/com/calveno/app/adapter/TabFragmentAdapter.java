/*
 * Backs a pager of four fixed tabs. Each tab is a DocumentListFragment for the same subject and
 * view manager id, told apart by the tab index. Returning POSITION_NONE from getItemPosition makes
 * the pager drop and rebuild every page whenever notifyDataSetChanged is called.
 */
package com.calveno.app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calveno.app.qstudyarea.DocumentListFragment;

public class TabFragmentAdapter extends FragmentPagerAdapter {

    private String[] tabTitles = new String[]{"  All  ", "  Books/Courses  ", "  Notes  ", "  Multimedia  "};
    String SelectedSubject;
    int VIEW_MANAGER_ID=0;

    public TabFragmentAdapter(FragmentManager fm, String SelectedSubject, int VIEW_MANAGER_ID) {
        super(fm);
        this.SelectedSubject = SelectedSubject;
        this.VIEW_MANAGER_ID = VIEW_MANAGER_ID;
    }


    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public Fragment getItem(int position) {
        // The index matches getPageTitle, so position 1 creates the fragment for the tab titled
        // "Books/Courses".
        return DocumentListFragment.newInstance(SelectedSubject, position, VIEW_MANAGER_ID);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
