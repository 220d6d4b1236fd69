package com.calveno.app.qreader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calveno.app.R;
import com.calveno.app.adapter.RecyclerItemClickListener;
import com.calveno.app.adapter.RecyclerViewTextCardAdapter;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.radaee.reader.PDFLayoutView;
import com.woxthebox.draglistview.DragListView;
import in.nashapp.epublibdroid.EpubReaderView;
import java.util.ArrayList;
import java.util.List;

public class DocumentReaderFragment extends Fragment
{

    private String DOCUMENT_EXT = "";
    private String FILE_LOCATION = "";
    private String FILE_EXT = "";


    private boolean selectEnabled;
    boolean fullscreen;

    private Context context;
    EpubReaderView epubReaderView;
    PDFLayoutView PV;

    LinearLayout linearLayout;
    FloatingActionButton actionButton;

    CalvenoFunction qf;

    DocumentFile DocFile;
    Document Doc;


    /**
     * Rebuilds the left navigation drawer for the current document: collate list, add buttons and
     * table of contents. Each call attaches fresh click listeners and adapters.
     */
    private void UpdateLeftNavigationTOC() {
        RelativeLayout leftNavTocLayout = (RelativeLayout) getActivity().findViewById(R.id.left_nav_toc_layout);
        TextView leftNavTocText = (TextView) getActivity().findViewById(R.id.left_nav_toc_text);
        ImageView leftNavTocImage = (ImageView) getActivity().findViewById(R.id.left_nav_toc_image);
        RecyclerView leftNavTocList = (RecyclerView) getActivity().findViewById(R.id.left_nav_toc_list);

        LinearLayout leftNavAddLayout = (LinearLayout) getActivity().findViewById(R.id.add_document_layout);

        RelativeLayout leftNavCollateLayout = (RelativeLayout) getActivity().findViewById(R.id.left_nav_collate_layout);
        ImageView leftNavCollateImage = (ImageView) getActivity().findViewById(R.id.left_nav_collate_image);
        DragListView leftNavCollateList = (DragListView) getActivity().findViewById(R.id.left_nav_collate_list);

        ImageView addStudyArea = (ImageView) getActivity().findViewById(R.id.document_file_add_studyarea);
        ImageView addFile = (ImageView) getActivity().findViewById(R.id.document_file_add_file);
        ImageView addImage = (ImageView) getActivity().findViewById(R.id.document_file_add_image);
        ImageView addUrl = (ImageView) getActivity().findViewById(R.id.document_file_add_weblink);


        // add document specific
        if ((this.Doc != null) && DOCUMENT_EXT.equals("dir")) {
            leftNavCollateLayout.setVisibility(View.VISIBLE);
            leftNavAddLayout.setVisibility(View.VISIBLE);
            leftNavCollateList.setVisibility(View.VISIBLE);
        } else {
            leftNavCollateLayout.setVisibility(View.GONE);
            leftNavAddLayout.setVisibility(View.GONE);
            leftNavCollateList.setVisibility(View.GONE);
        }

        // adding is only offered for user directories
        if (this.Doc == null || !qf.is_user_directory(this.Doc)){
            // This overrides the VISIBLE set above, so a "dir" document only shows the add buttons
            // when it is a user directory.
            leftNavAddLayout.setVisibility(View.GONE);
        }


        addStudyArea.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close the navigationLeft view
                        HideLeftNavigationBar();
                        AddDocumentToDocument();
                    }
                });

        addFile.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close the navigationLeft view
                        HideLeftNavigationBar();
                        AddFileToDocument();
                    }
                });

        addImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close the navigationLeft view
                        HideLeftNavigationBar();
                        AddImageToDocument();
                    }
                });

        addUrl.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close the navigationLeft view
                        HideLeftNavigationBar();
                        AddUrlToDocument();
                    }
                });


        // collate list adapter
        leftNavCollateList.getRecyclerView().setVerticalScrollBarEnabled(true);
        DocumentFileAdapterI mItemArray = new DocumentFileAdapterI(context, Doc, null);
        leftNavCollateList.setLayoutManager(new LinearLayoutManager(getContext()));
        leftNavCollateList.setAdapter(mItemArray, true);
        leftNavCollateList.setCanDragHorizontally(false);

        leftNavCollateList.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop at the same position is not a reorder, so move is only called for a real
                // change of position.
                if (fromPosition != toPosition) {
                    move(fromPosition, toPosition);
                }
            }
        });


        // The collate list always starts expanded here, with the arrow in its open state.
        RotateAnimationOpenDropDown(leftNavCollateImage, false);
        leftNavCollateList.setVisibility(View.VISIBLE);
        leftNavCollateLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggle the collate list
                        if (leftNavCollateList.getVisibility() == View.VISIBLE) {
                            leftNavCollateList.setVisibility(View.GONE);
                            RotateAnimationOpenDropDown(leftNavCollateImage, true);
                        } else {
                            leftNavCollateList.setVisibility(View.VISIBLE);
                            RotateAnimationOpenDropDown(leftNavCollateImage, false);
                        }
                    }
                }
        );


        leftNavTocLayout.setVisibility(LinearLayout.VISIBLE);
        leftNavTocList.setVisibility(LinearLayout.VISIBLE);


        // only located epub and pdf files have a table of contents
        if ((!FILE_EXT.equals("epub") && !FILE_EXT.equals("pdf")) || FILE_LOCATION.equals("")) {
            leftNavTocLayout.setVisibility(LinearLayout.GONE);
            leftNavTocList.setVisibility(LinearLayout.GONE);
        } else if (FILE_EXT.equals("pdf")) {
            // check bookmarks for pdf
            if (PV != null && PV.PDFGetDoc() != null) {
                ArrayList<String> collectUrl =
                        ProcessPDFBookmarks((PV.PDFGetDoc().GetOutlines()), 0);
                // A PDF with no outline entries gets no TOC section.
                if (collectUrl.size() < 1) {
                    leftNavTocLayout.setVisibility(LinearLayout.GONE);
                    leftNavTocList.setVisibility(LinearLayout.GONE);
                }
            }
        } else if (FILE_EXT.equals("epub")) {
            // An epub with one chapter or fewer gets no TOC section, because there is nothing to
            // jump between.
            if (epubReaderView != null && epubReaderView.ChapterList.size() <= 1) {
                leftNavTocLayout.setVisibility(LinearLayout.GONE);
                leftNavTocList.setVisibility(LinearLayout.GONE);
            }
        } else {
            leftNavTocLayout.setVisibility(LinearLayout.VISIBLE);
            leftNavTocList.setVisibility(LinearLayout.VISIBLE);
        }

        RotateAnimationOpenDropDown(leftNavTocImage, true);

        // When a DocFile is open or the document is a directory, the TOC starts collapsed and is
        // labelled with the file title. Otherwise it starts expanded under a generic label.
        if ((DocFile != null) || this.DOCUMENT_EXT.equals("dir")) {
            // For a "dir" document DocFile can be null, and getTitle would then throw. The catch
            // falls back to a bare "TOC: " label.
            try {
                leftNavTocText.setText("TOC: " + DocFile.getTitle());
            } catch (Exception e) {
                leftNavTocText.setText("TOC: ");
            }
            leftNavTocList.setVisibility(View.GONE);
            RotateAnimationOpenDropDown(leftNavTocImage, true);
        } else {
            leftNavTocText.setText("Table of Contents");
            leftNavTocList.setVisibility(View.VISIBLE);
            RotateAnimationOpenDropDown(leftNavTocImage, false);
        }



        leftNavTocLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // toggle the toc view
                        if (leftNavTocList.getVisibility() == View.VISIBLE) {
                            leftNavTocList.setVisibility(View.GONE);
                            RotateAnimationOpenDropDown(leftNavTocImage, true);
                        } else {
                            leftNavTocList.setVisibility(View.VISIBLE);
                            RotateAnimationOpenDropDown(leftNavTocImage, false);
                        }
                    }
                }
        );


        // When both lists end up collapsed or hidden, the left tab host is moved to its first tab.
        // Directory documents keep their current tab.
        if ((leftNavTocList.getVisibility() == View.GONE) &&  (leftNavCollateList.getVisibility() == View.GONE))     {
            if (!this.DOCUMENT_EXT.equals("dir")) {
                // go to the first tab
                TabHost tabLayout = (TabHost) getActivity().findViewById(R.id.tab_host_left);
                tabLayout.setCurrentTab(0);
            }
        }


        // set onclick setup for pdf bookmarks
        if (FILE_EXT.equals("pdf")) {
            if (PV != null && PV.PDFGetDoc() != null) {
                ArrayList<String> collectUrl =
                        ProcessPDFBookmarks((PV.PDFGetDoc().GetOutlines()), 0);

                ArrayList<String> outlines = new ArrayList<>();
                ArrayList<Integer> pages = new ArrayList<>();
                int i = 0;
                while (i < collectUrl.size()){
                    try{
                        // The page is read from the last "***" piece and the title from the first,
                        // so "   Intro***3" gives the entry "   Intro" and page 3. Entries whose
                        // page is not an integer are logged and skipped.
                        String[] array = collectUrl.get(i).split("\\*\\*\\*");
                        outlines.add(array[0]);
                        pages.add(Integer.parseInt(array[array.length-1]));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    i++;
                }

                if (outlines.size() > 0) {
                    String[] sitesArray = outlines.toArray(new String[outlines.size()]);

                    leftNavTocList.setLayoutManager(new LinearLayoutManager(context));

                    RecyclerViewTextCardAdapter mAdapter = new RecyclerViewTextCardAdapter(context, sitesArray);
                    leftNavTocList.setAdapter(null);

                    leftNavTocList.setAdapter(mAdapter);

                    leftNavTocList.addOnItemTouchListener(
                            new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // go to the bookmarked page
                                    if (PV != null && PV.PDFGetDoc() != null) {
                                        // The list position is used directly as an index into
                                        // pages, so outlines and pages must hold the same entries
                                        // in the same order.
                                        PV.PDFGotoPage(pages.get(position));
                                        // close the navigationLeft view
                                        HideLeftNavigationBar();
                                    }
                                }
                            })
                    );
                }
            }
        } else if (FILE_EXT.equals("epub")) {
            if (epubReaderView != null) {
                List<EpubReaderView.Chapter> chapterList = epubReaderView.ChapterList;
                if (chapterList.size() > 0) {
                    ArrayList<String> outlines = new ArrayList<>();

                    for (int i = 0; i < chapterList.size(); i++) {
                        outlines.add(chapterList.get(i).getName());
                    }

                    String[] sitesArray = outlines.toArray(new String[outlines.size()]);

                    leftNavTocList.setLayoutManager(new LinearLayoutManager(context));

                    RecyclerViewTextCardAdapter mAdapter = new RecyclerViewTextCardAdapter(context, sitesArray);
                    leftNavTocList.setAdapter(null);

                    leftNavTocList.setAdapter(mAdapter);

                    leftNavTocList.addOnItemTouchListener(
                            new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view, int position) {
                                    // go to the chapter
                                    if (epubReaderView != null) {
                                        // The chapter index matches the list position because
                                        // outlines was filled in ChapterList order. An offset of
                                        // 0.0f opens the chapter at its start.
                                        epubReaderView.GotoPosition(position, 0.0f);
                                        // close the navigationLeft view
                                        HideLeftNavigationBar();
                                    }
                                }
                            })
                    );
                }
            }
        }


    }

    // flattens the outline tree into "title***page" entries, indented by depth
    private ArrayList<String> ProcessPDFBookmarks(com.radaee.pdf.Document.Outline current, int level){
        // Walks the outline depth first: each entry, then all of its children, then its next
        // sibling. A null outline gives an empty list.
        ArrayList<String> Urls = new ArrayList<>();
        while (current != null)
        {
            String space = "";
            for (int i=0; i<level; i++){
                // Three spaces per nesting level, so a level 2 entry starts with six spaces. The
                // indentation is kept in the displayed TOC text.
                space += "   ";
            }

            String outline = space + current.GetTitle();
            // The "***" separator must stay in step with the split in UpdateLeftNavigationTOC,
            // which reads the page number back out of this string.
            String outlineUrls = outline +"***"+ current.GetDest();
            Urls.add(outlineUrls);

            final com.radaee.pdf.Document.Outline child = current.GetChild();
            if (child != null) {
                Urls.addAll(ProcessPDFBookmarks(child, level+1));
            }
            current = current.GetNext();
        }
        return Urls;
    }

    private void HideLeftNavigationBar() {
        ((DocumentReaderNavLeftFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).closeDrawer();
    }

    private void OpenLeftNavigationBar() {
        ((DocumentReaderNavLeftFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).openDrawer();
    }

    /**
     * Any active text selection is ended before the toolbars are hidden or shown.
     */
    private void ToggleFullscreen() {
        if (selectEnabled) {
            DisableTextSelection();
        }

        if (!fullscreen) {
            EnterFullscreen();
        } else {
            ExitFullscreen();
        }
    }

    private void ExitFullscreen() {
        DocumentReaderActivity.actionBar.show();
        LinearLayout bottomToolbar = (LinearLayout) getActivity().findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.VISIBLE);
        actionButton.show();
        // The flag is set only after the views are restored, and ToggleFullscreen reads it to
        // choose the next direction.
        fullscreen = false;
    }

    private void EnterFullscreen() {
        DocumentReaderActivity.actionBar.hide();
        LinearLayout bottomToolbar = (LinearLayout) getActivity().findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.GONE);
        linearLayout.setVisibility(View.GONE);
        actionButton.hide();
        // ExitFullscreen must show exactly what is hidden here: the action bar, the bottom
        // toolbar, linearLayout and the action button.
        fullscreen = true;
    }


}
