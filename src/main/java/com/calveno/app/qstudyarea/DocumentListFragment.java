/*
 * Shows one tab of documents in a RecyclerView. newInstance packs the subject, tab id and layout
 * choice into the fragment arguments, and onAttach and onCreateView read them back. onCreateView
 * picks a list, grid or staggered layout and loads the first list through getData. onResume
 * reloads that list half a second later and hands it to the same adapter.
 */
package com.calveno.app.qstudyarea;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calveno.app.R;
import com.calveno.app.adapter.DocumentListAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;

import java.util.List;

public class DocumentListFragment extends Fragment{

    RecyclerView doc_recycler_view;
    DocumentListAdapter docListAdapter;
    List<Document> DocList;
    CommonFunctions cf;
    CalvenoFunction qf;
    Context context;

    String SelectedSubject="All Subjects";
    int ARG_TAB_ID=0;
    /**
     * Chooses the layout manager in onCreateView: 2 gives a grid, 3 a staggered grid, and any
     * other value a plain vertical list.
     */
    int VIEW_MANAGER_ID;

    /**
     * The keys put here must match those read back in onAttach and onCreateView.
     */
    public static DocumentListFragment newInstance(String SelectedSubject,int tabId,int viewManagerId) {
        Bundle args = new Bundle();
        args.putString("SelectedSubject",SelectedSubject);
        args.putInt("ARG_TAB_ID",tabId);
        args.putInt("VIEW_MANAGER_ID",viewManagerId);
        DocumentListFragment fragment = new DocumentListFragment();
        fragment.setArguments(args);
        return fragment;
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.context =getActivity();
        if(cf == null) {
            cf = new CommonFunctions(this.context);
        }
        if(qf == null) {
            qf = new CalvenoFunction(this.context);
        }

        // getArguments() is null for a fragment created without arguments, so these reads then
        // throw.
        this.ARG_TAB_ID=getArguments().getInt("ARG_TAB_ID");
        this.SelectedSubject=getArguments().getString("SelectedSubject");
        this.VIEW_MANAGER_ID=getArguments().getInt("VIEW_MANAGER_ID");

        Log.d("ARG_SECTION_ID ONCREATE",SelectedSubject + " "+ARG_TAB_ID);
        setHasOptionsMenu(false);

        View rootView= inflater.inflate(R.layout.fragment_document, container, false);
        doc_recycler_view=(RecyclerView)rootView.findViewById(R.id.doc_recycler_view);
        doc_recycler_view.setHasFixedSize(true);
        RecyclerView.LayoutManager mDocLayoutManager;
        if (VIEW_MANAGER_ID==2){
            mDocLayoutManager= new GridLayoutManager(getActivity(),cf.get_grid_numbers());
            doc_recycler_view.setLayoutManager(mDocLayoutManager);
        }
        else if (VIEW_MANAGER_ID==3){
            mDocLayoutManager= new StaggeredGridLayoutManager(cf.get_grid_numbers(),StaggeredGridLayoutManager.VERTICAL);
            doc_recycler_view.setLayoutManager(mDocLayoutManager);
        }
        else{
            mDocLayoutManager = new LinearLayoutManager(getActivity());
            doc_recycler_view.setLayoutManager(mDocLayoutManager);
        }

        DocList = getData();
        docListAdapter=new DocumentListAdapter(getActivity(),DocList,VIEW_MANAGER_ID,this);
        doc_recycler_view.setAdapter(docListAdapter);

        return rootView;
    }

    public List<Document> getData(){
        //Documents of the selected subject and tab, followed by the Help and Recommendation entries

        List<Document> documents = qf.ListDocumentsBySubjectAndDocumentType(qf.getSelectedSubject(),ARG_TAB_ID);

        // Both entries are added after the query results, so they sit at the end of the list each
        // time getData runs. The list returned by the helper must accept add().
        Document d_help=new Document(qf.getUserId(),"Help","help",0,qf.getSubject("All Subjects"),"https://blog.learnapp.example/help/?platform=App","");
        documents.add(d_help);

        Document d_recc=new Document(qf.getUserId(),"Recommendation","qref",0,qf.getSubject("All Subjects"),"qref","");
        documents.add(d_recc);

        return documents;

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The subject and tab are read here as well as in onCreateView, so they are set as soon as
        // the fragment is attached. The layout id is read only in onCreateView.
        SelectedSubject=getArguments().getString("SelectedSubject");
        ARG_TAB_ID=getArguments().getInt("ARG_TAB_ID");
    }


    @Override
    public void onResume() {
        Log.d("DocListFrag","onResume");

        // A no-argument Handler binds to the calling thread's looper, here the main thread, so the
        // reload runs on the UI thread 500 ms after resume. docListAdapter is already set because
        // onCreateView runs before onResume.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DocList=getData();
                docListAdapter.setData(DocList);
                docListAdapter.notifyDataSetChanged();
            }
        },500);
        super.onResume();
    }
}
