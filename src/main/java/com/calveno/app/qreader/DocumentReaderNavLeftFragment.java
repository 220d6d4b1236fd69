package com.calveno.app.qreader;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.calveno.app.R;
import com.calveno.app.adapter.DialogDocumentListViewAdapter;
import com.calveno.app.interfaces.DocumentReaderNavLeftCallbacks;
import com.calveno.app.model.Document;

import java.util.List;

/**
 * Left drawer of the reader. Tab 0 lists the documents of the selected subject; picking one calls
 * DocumentReaderNavLeftCallbacks.onNavigationDrawerItemSelected with its position. Tab 1 holds the
 * current document's contents (collate list, add buttons, table of contents), which
 * DocumentReaderFragment fills and switches to through the activity's views.
 */
public class DocumentReaderNavLeftFragment extends Fragment {

    private DocumentReaderNavLeftCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private TabHost mTabHost;
    private TextView mSectionTitle;
    private DialogDocumentListViewAdapter mDrawerAdapter;
    private String mSection = "";
    Context context;

    public DocumentReaderNavLeftFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document_reader_nav_left, container, false);
        context = getActivity();

        mSectionTitle = view.findViewById(R.id.left_nav_section_title);

        // Tab 0: the subject's documents; tab 1: the open document's contents.
        mTabHost = view.findViewById(R.id.tab_host_left);
        mTabHost.setup();
        mTabHost.addTab(mTabHost.newTabSpec("documents").setIndicator("Documents").setContent(R.id.left_nav_tab_documents));
        mTabHost.addTab(mTabHost.newTabSpec("contents").setIndicator("Contents").setContent(R.id.left_nav_tab_contents));

        mDrawerListView = view.findViewById(R.id.left_nav_document_list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        return view;
    }

    private void selectItem(int position) {
        if (mDrawerLayout != null) {
            closeDrawer();
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * The section (the selected subject's name) labels the documents tab.
     */
    public void setSection(String section) {
        mSection = section;
        ((TextView) mTabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).setText(mSection);
    }

    public void setSectionTitle(String title) {
        mSectionTitle.setText(title);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The drawer is the DrawerLayout child that holds this fragment: the fragment's own view,
        // or the container around it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        while (mFragmentContainerView.getParent() != drawerLayout) {
            mFragmentContainerView = (View) mFragmentContainerView.getParent();
        }
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The toolbar's home button opens and closes this drawer.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        setHasOptionsMenu(true);
    }

    public void updateAdapter(List<Document> documents) {
        mDrawerAdapter = new DialogDocumentListViewAdapter(context, documents);
        mDrawerListView.setAdapter(mDrawerAdapter);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mCallbacks = (DocumentReaderNavLeftCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DocumentReaderNavLeftCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
