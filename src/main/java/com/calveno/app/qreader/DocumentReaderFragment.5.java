package com.calveno.app.qreader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;
import in.nashapp.epublibdroid.EpubReaderView;
import java.io.File;
import java.io.IOException;

/**
 * Reads a PDF through PDFLayoutView or an EPUB through EpubReaderView. A swipe or scroll past
 * either end of the document moves to the previous or next file, and selected text opens a
 * contextual action menu.
 */
public class DocumentReaderFragment extends Fragment {
    private String FILE_LOCATION_DECRYPT = "";
    private String TITLE = "";
    CommonFunctions cf;
    CalvenoFunction qf;
    int org_type_value;
    private long click_detect_time = 0;
    /**
     * Until the first ACTION_DOWN, these values sit far outside the 50-pixel long-press radius, so
     * an early ACTION_UP or ACTION_MOVE never starts text selection.
     */
    private int intialx = -21800;
    private int intialy = -21800;

    DocumentAddon LastOpened;
    private int page_number;
    private int toc_id;
    private float progress;
    private float progressStart;
    private float progressEnd;
    DocumentFile DocFile;
    boolean fullscreen;
    public String word_search;
    private String password;
    private boolean GotoLastPage;
    TextToSpeech tts;
    Boolean end_warning;

    ThemeFunction tf;
    PDFLayoutView PV;
    private Context context;
    private LinearLayout document_container;
    EpubReaderView epubReaderView;
    LinearLayout search_word_view;
    LinearLayout select_text_layout;
    private boolean selectEnabled;

    /*
     * IMPORTANT
     * <-----------------------------------------------------PDF READER FUNCTION--------------------------------------------------->
     * */
    private void PDFopen(com.radaee.pdf.Document pdf_content) {
        PV.PDFOpen(pdf_content, new PDFLayoutView.PDFLayoutListener() {
            @Override
            public void OnPDFOpenURI(String uri) {
                PinUrl(uri, "");
            }

            @Override
            public void OnPDFOpenJS(String js) {
                cf.showMessage("WIP:Open JS", 2);
            }

            @Override
            public void OnPDFOpenMovie(String path) {
                cf.showMessage("WIP:Open Movie", 2);
            }

            @Override
            public void OnPDFOpenSound(int[] format, String path) {
                cf.showMessage("WIP:Open Sound", 2);
            }

            @Override
            public void OnPDFOpenAttachment(String path) {
                cf.showMessage("WIP:PDF Attachment", 2);
            }

            @Override
            public void OnPDFOpen3D(String path) {
                cf.showMessage("WIP:Open 3D", 2);
            }

            @Override
            public void OnPDFPageModified(int pageno) {

            }

            @Override
            public void onPDFSearchFinished(boolean found) {

            }

            @Override
            public void onPDFPageRendered(int pageno) {

            }

            @Override
            public void onPDFCacheRendered(int pageno) {

            }

            @Override
            public void OnPDFZoomStart() {
                // While a zoom is in progress, selectEnabled is set so the long-press check in the
                // touch listener cannot start selection during a pinch. OnPDFZoomEnd clears it
                // again.
                selectEnabled = true;
            }

            @Override
            public void OnPDFZoomEnd() {
                selectEnabled = false;
            }

            @Override
            public boolean OnPDFDoubleTapped(PDFLayout pdfLayout, float v, float v1) {
                return false;
            }

            @Override
            public void OnPDFPageChanged(int i) {
                Log.d("PDFPageChange", i + " " + end_warning);
                // Records the page first, because UpdateFragment reads page_number.
                page_number = i;
                EnterFullscreen();
                UpdateFragment(false);
            }

            @Override
            public void OnPDFAnnotTapped(VPage vPage, Page.Annotation annotation) {
                if (annotation != null) {
                    // A positive destination is a page inside this document. Otherwise only http
                    // or https URIs are treated as links, and YouTube ones go to the in-app
                    // player.
                    if (annotation.GetDest() > 0) {
                        PV.PDFGotoPage(annotation.GetDest());
                    } else {
                        if (annotation.GetURI() != null && annotation.GetURI().startsWith("http")) {
                            if (cf.is_youtube_video(annotation.GetURI())) {
                                qf.PlayYouTubeVideo(getActivity(), annotation.GetURI());
                            } else {
                                PinUrl(annotation.GetURI(), "");
                            }
                        } else if (annotation.GetSound() != null) {
                            // GetSoundData fills format, but the array is not read afterwards.
                            int[] format = new int[1];
                            // Each media type is extracted to a file under the download tempfiles
                            // folder and opened externally. A null path means the embedded name
                            // would land outside that folder, so nothing is extracted.
                            String soundPath = tempFilePath(annotation.GetSound());
                            if (soundPath != null) {
                                annotation.GetSoundData(format, soundPath);
                                qf.OpenInExternalApp(new File(soundPath));
                            }
                        } else if (annotation.GetMovie() != null) {
                            String moviePath = tempFilePath(annotation.GetMovie());
                            if (moviePath != null) {
                                annotation.GetMovieData(moviePath);
                                qf.OpenInExternalApp(new File(moviePath));
                            }
                        } else if (annotation.Get3D() != null) {
                            String path3D = tempFilePath(annotation.Get3D());
                            if (path3D != null) {
                                annotation.Get3DData(path3D);
                                qf.OpenInExternalApp(new File(path3D));
                            }
                        } else if (annotation.GetAttachment() != null) {
                            String attachmentPath = tempFilePath(annotation.GetAttachment());
                            if (attachmentPath != null) {
                                annotation.GetAttachmentData(attachmentPath);
                                qf.OpenInExternalApp(new File(attachmentPath));
                            }
                        }
                    }
                }
            }

            @Override
            public void OnPDFBlankTapped() {
                ToggleFullscreen();

            }

            @Override
            public void OnPDFSelectEnd(String sel) {
                if (sel != null) {
                    PDFSelectionContextualMenu(sel);
                }
            }
        });
        PV.PDFSetView(3);
        try {
            // GotoLastPage opens at the final page, index count - 1. Otherwise the saved page is
            // restored when it passes the range check. Any exception skips both jumps.
            if (GotoLastPage) {
                page_number = PV.PDFGetDoc().GetPageCount() - 1;
                PV.PDFGotoPage(page_number);
                Log.d("GoToPage", page_number + " " + GotoLastPage);
            } else if (LastOpened != null && LastOpened.getSourcePageNumber() >= 0 && LastOpened.getSourcePageNumber() <= PV.PDFGetDoc().GetPageCount()) {
                page_number = LastOpened.getSourcePageNumber();
                PV.PDFGotoPage(page_number);
                Log.d("GoToPage", page_number + " " + GotoLastPage);
            }
            // Cleared after one use so a later open does not jump to the end again. It stays set
            // only if an exception is thrown above it.
            GotoLastPage = false;
        } catch (Exception e) {
        }


        PV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int xx = (int) event.getRawX();
                int yy = (int) event.getRawY();
                // Time since the last ACTION_DOWN. It is computed before the switch, so the
                // ACTION_DOWN branch itself does not use it.
                long timedifference = System.currentTimeMillis() - click_detect_time;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        click_detect_time = System.currentTimeMillis();
                        intialx = xx;
                        intialy = yy;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Long press: more than 1500 ms after the down event, and less than 50 px
                        // of movement on both axes. The same test runs on ACTION_MOVE so selection
                        // can start while the finger is still held.
                        if (!selectEnabled && timedifference > 1500 && Math.abs(xx - (intialx)) < 50 && Math.abs(yy - (intialy)) < 50) {
                            PDFEnableSelectText();
                        } else if (xx - intialx > cf.ConvertIntoPixel(100) && timedifference < 300) {
                            if (PV.PDFGetCurrPage() == 0) {
                                if (end_warning) {
                                    end_warning = false;
                                    PreviousFile();
                                } else {
                                    end_warning = true;
                                }

                            } else {
                                end_warning = false;
                            }

                        } else if (intialx - xx > cf.ConvertIntoPixel(100) && timedifference < 300) {
                            if (PV.PDFGetCurrPage() == PV.PDFGetDoc().GetPageCount() - 1) {
                                NextFile();
                            }
                            end_warning = false;
                        } else {
                            end_warning = false;
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!selectEnabled && timedifference > 1500 && Math.abs(xx - (intialx)) < 50 && Math.abs(yy - (intialy)) < 50) {
                            PDFEnableSelectText();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets PDFLayoutView still receive the event for its own scrolling
                // and zooming.
                return false;
            }
        });
        PV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
        ImageView findprev = search_word_view.findViewById(R.id.search_prev);
        ImageView findnext = search_word_view.findViewById(R.id.search_next);
        ImageView findclose = search_word_view.findViewById(R.id.search_close);
        findnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFindNextPDF();
            }
        });
        findprev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFindPrevPDF();
            }
        });
        findclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_word_view.setVisibility(View.GONE);
                word_search = "";
                PV.PDFRemoveAnnot();
                PV.PDFGotoPage(PV.PDFGetCurrPage());
            }
        });
        document_container.addView(PV);
    }

    /**
     * Returns a path under the tempfiles folder, or null if the canonical target leaves that
     * folder (for example a name with "..") or cannot be resolved.
     */
    private String tempFilePath(String name) {
        File base = new File(qf.get_download_path() + "/tempfiles");
        File target = new File(base, name);
        try {
            // The trailing separator stops a sibling such as "tempfilesX" from passing the prefix
            // test.
            String basePath = base.getCanonicalPath() + File.separator;
            if (target.getCanonicalPath().startsWith(basePath)) {
                return target.getPath();
            }
        } catch (IOException e) {
        }
        return null;
    }

    /*
     * IMPORTANT
     * <-----------------------------------------------------EPUB READER FUNCTION--------------------------------------------------->
     * */
    private void EPUBopen(String EPUB_FILE_LOCATION) {
        // temp starts as the original location and becomes the decrypted copy's path once the temp
        // file is created.
        String temp = EPUB_FILE_LOCATION;
        // The same EpubReaderView is reused across opens of this fragment.
        if (epubReaderView == null) {
            epubReaderView = new EpubReaderView(context);
        }
        try {
            if (password != null && !password.equals("")) {
                // The decrypted copy is cached in FILE_LOCATION_DECRYPT, so later opens reuse it
                // instead of decrypting again. The cache is only set after decrypt_file returns.
                if (!FILE_LOCATION_DECRYPT.equals("")) {
                    EPUB_FILE_LOCATION = FILE_LOCATION_DECRYPT;
                } else {
                    temp = File.createTempFile("decrypt_", ".epub").getAbsolutePath();
                    cf.decrypt_file(EPUB_FILE_LOCATION, temp, password);
                    FILE_LOCATION_DECRYPT = temp;
                    EPUB_FILE_LOCATION = FILE_LOCATION_DECRYPT;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            EPUB_FILE_LOCATION = temp;
        }
        epubReaderView.OpenEpubFile(EPUB_FILE_LOCATION);
        epubReaderView.setEpubReaderListener(new EpubReaderView.EpubReaderListener() {
            @Override
            public void OnChapterChangeListener(int chapterNumber) {
                EPUBhighlight();
            }

            @Override
            public void OnPageChangeListener(int chapterNumber, int chapterSize, float progressStart, float progressEnd) {
                EnterFullscreen();
                // Page numbers are 1-based and measured in steps of the view height minus 50. With
                // a 1050 px view, the step is 1000: scrollY 0 gives page 1, 1500 gives page 2, and
                // 2000 gives page 3.
                int height = epubReaderView.getHeight() - 50;
                page_number = (epubReaderView.getScrollY() + height) / height;
                DocumentReaderFragment.this.progressStart = progressStart;
                DocumentReaderFragment.this.progressEnd = progressEnd;
                // Progress is taken as the start of the visible range.
                progress = DocumentReaderFragment.this.progressStart;
                toc_id = chapterNumber;
                UpdateFragment(false);
            }


            @Override
            public void OnTextSelectionModeChangeListner(Boolean selectionModeEnabled) {
                if (selectionModeEnabled) {
                    // Selection mode always leaves fullscreen first, then shows the action menu.
                    if (fullscreen)
                        ToggleFullscreen();
                    selectEnabled = true;
                    EPUBSelectionContextualMenu();
                } else {
                    selectEnabled = false;
                    DisableTextSelection();
                }
            }

            @Override
            public void OnLinkClicked(String Url) {
                PinUrl(Url, "");
            }

            @Override
            public void OnBookStartReached() {
                PreviousFile();
            }

            @Override
            public void OnBookEndReached() {
                NextFile();
            }

            @Override
            public void OnSingleTap() {
                ToggleFullscreen();
            }


        });


    }

    /*
     * Important
     * <-----------------------------------------------Text Select Function--------------------------------------------->
     * */

    private void PDFEnableSelectText() {
        // The guard keeps repeated ACTION_MOVE events from re-arming selection once the long press
        // has fired.
        if (!selectEnabled) {
            EnterFullscreen();
            select_text_layout.setVisibility(View.GONE);
            cf.showMessage("Select Text Enabled", 3);
            PV.PDFSetSelect();
            Log.d("PVSelect", "started");
            selectEnabled = true;
        }
    }

    private void PDFSelectionContextualMenu(final String sel) {
        select_text_layout.setVisibility(View.GONE);
        EnterFullscreen();
        View itemView = getLayoutInflater().inflate(R.layout.contextual_selection_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.ContextDialog)
                .setView(itemView).create();
        //LAYOUT CHANGE FOR DIALOG
        Window dialog_window = dialog.getWindow();
        WindowManager.LayoutParams params = dialog_window.getAttributes();
        params.gravity = Gravity.TOP;
        // The touch height is measured as a fraction of the screen. Below the top 10% the menu is
        // placed 72 dp above the touch, otherwise 36 dp below it. For example, on a 2000 px screen
        // a touch at y=150 gives 0.075, so the menu goes below.
        float percent = intialy / (float)cf.get_screen_height();
        if(percent > .1){
            params.y = (intialy) - cf.ConvertIntoPixel(72);
        }else{
            params.y = (intialy) + cf.ConvertIntoPixel(36);
        }
        dialog_window.setAttributes(params);
        dialog.show();
        ImageView st_c = itemView.findViewById(R.id.action_st_copy);
        ImageView st_s = itemView.findViewById(R.id.action_st_share);
        ImageView st_h = itemView.findViewById(R.id.action_st_highlight);
        ImageView st_r = itemView.findViewById(R.id.action_st_read_aloud);
        ImageView st_recommendation = itemView.findViewById(R.id.action_st_recommendation);
        ImageView st_g = itemView.findViewById(R.id.action_st_google);
        ImageView st_tr = itemView.findViewById(R.id.action_st_translate);
        ImageView st_cancel = itemView.findViewById(R.id.action_st_close);
        ImageView Qgenie = itemView.findViewById(R.id.q_genie);

        //disable recommendation, search, translate and share for organisation type 3
        if (org_type_value == 3) {
            st_recommendation.setEnabled(false);
            // ImageView.setAlpha(int) takes 0 to 255, so 130 is about half opacity and 100 is
            // slightly dimmer.
            st_recommendation.setAlpha(100);
            st_g.setEnabled(false);
            st_g.setAlpha(130);
            st_tr.setEnabled(false);
            st_tr.setAlpha(130);
            st_s.setEnabled(false);
            st_s.setAlpha(130);
        }
        //disable ai functionality when the "ai_tool" offering is missing
        if (!qf.hasOffering("ai_tool")) {
            Qgenie.setEnabled(false);
            Qgenie.setAlpha(130);
        }

        Drawable drawable1 = cf.DrawableTintedIcon(R.drawable.ic_share, R.color.ReaderIconColor);
        st_s.setImageDrawable(drawable1);
        final AnimationDrawable animated_continue = new AnimationDrawable();
        animated_continue.addFrame(cf.DrawableTintedIcon(R.drawable.ic_select_text, tf.GetBottomBarIconColorReader()), 300);
        animated_continue.addFrame(cf.DrawableTintedIcon(R.drawable.ic_select_text_solid, R.color.myAccentColor), 300);
        animated_continue.setOneShot(false);
        st_cancel.setImageDrawable(animated_continue);
        animated_continue.start();
        //Copy
        st_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "Text Copied", Toast.LENGTH_SHORT).show();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Calveno", sel);
                clipboard.setPrimaryClip(clip);
                DisableTextSelection();
                dialog.dismiss();
            }
        });
        //Translate
        st_tr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.Translate(sel);
                DisableTextSelection();
                dialog.dismiss();
            }
        });
        //Share
        st_s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.shareText(TITLE, sel + "\n\nShared using Calveno");
                DisableTextSelection();
                dialog.dismiss();
            }
        });
        //Read Aloud
        st_r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier speech is stopped and its engine released before the new selection
                // is read.
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                }
                ReadAloudText(sel);
                cf.showMessage("Preparing Text for Reading Aloud", 2);
                DisableTextSelection();
                dialog.dismiss();
            }
        });
        st_recommendation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only selections shorter than 100 characters (99 or fewer) are sent. Selection is
                // disabled and the dialog closed either way.
                if (sel.length() < 100) {
                    GetRecommendationDialog(sel);
                } else {
                    cf.showMessage("You can query max of 100 char", 2);
                }
                DisableTextSelection();
                dialog.dismiss();
            }
        });

        //Google Search
        st_g.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only selections shorter than 200 characters are passed on.
                if (sel.length() < 200) {
                    PinUrl(sel, "");
                } else {
                    cf.showMessage("You can query max of 200 char", 2);
                }
                DisableTextSelection();
                dialog.dismiss();
            }
        });

        //Cancel
        st_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.showMessage("Text Selection Disabled", 3);
                DisableTextSelection();
                dialog.dismiss();
            }
        });

        Qgenie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepted lengths are 2 to 49 characters. A single character or an empty
                // selection is rejected.
                if (sel.length() < 50) {
                    if (sel.length() <= 1) {
                        cf.showMessage("please select a valid text", 2);
                    } else {
                        GetQGenieWebView(sel);
                    }

                } else {
                    cf.showMessage("You can query max of 50 char", 2);
                }
                DisableTextSelection();
                dialog.dismiss();

            }
        });

        st_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Page page;
                try {

                    // The new markup annotation is expected to be the page's last one, which is
                    // why GetAnnot uses GetAnnotCount() - 1 below.
                    Log.d("Highlight", PV.PDFSetSelMarkup(0) + "");
                    page = PV.PDFGetDoc().GetPage(get_page());

                    // ObjsStart must run before ObjsGetCharIndex, which reads the page's text
                    // objects.
                    page.ObjsStart();
                    Log.d("Highlight",page.GetAnnotCount()+"");
                    Page.Annotation annot = page.GetAnnot(page.GetAnnotCount()-1);

                    PDFLayout.PDFPos pos = PV.GetSelectedStartAnnotPos();
                    VPage vpage = PV.GetSelectedEndAnnotPos();
                    float pdfx0 = (float) pos.x;
                    float pdfy0 = (float) pos.y;
                    float pdfx1 = vpage.ToPDFX(PV.m_hold_x, PV.m_hold_docx);
                    float pdfy1 = vpage.ToPDFY(PV.m_hold_y, PV.m_hold_docx);
                    float pnt[]={pdfx0,pdfy0};
                    // The character range starts at the selection's start point and spans
                    // sel.length() characters. For example, a start of 120 with a 15-character
                    // selection stores 120 to 135.
                    int from = page.ObjsGetCharIndex(pnt);
                    int to =0;
                    to=from+sel.length();
                    Log.d("Highlight",from+"\t"+to);
                    // Replacing each newline with a single space keeps the text's length, so the
                    // stored range still matches the saved text.
                    DocumentAddon HighlightedText = qf.addDocumentAddonQuite(3, sel.replaceAll("\n", " "), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(),
                            getProgress(0), from, to, from, sel.length(), null, null,
                            0, 0, 0.0f);
                    qf.UpdateDocumentAddon(HighlightedText);
                    annot.SetFillColor(ContextCompat.getColor(context,R.color.highlight));
                    annot.SetLocked(true);
                    annot.SetReadOnly(true);

                    page.AddAnnotMarkup(from, (from+sel.length()), 3);
                    page.Close();
                    UpdateFragment(true);
                    DisableTextSelection();
                    dialog.dismiss();

                } catch (Exception e) {
                }
            }
        });
    }
}
