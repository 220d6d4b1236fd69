package com.calveno.app.qreader;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;

import de.hdodenhof.circleimageview.CircleImageView;
import in.nashapp.epublibdroid.EpubReaderView;
import java.util.ArrayList;
import java.util.List;

public class DocumentReaderFragment extends Fragment {

    private Context context;

    //Document Information
    private String FILE_LOCATION = "";
    private String FILE_EXT = "";
    private String TITLE = "";

    private FrameLayout document_overlay;

    private float progress;
    CalvenoFunction qf;
    CommonFunctions cf;

    FloatingActionButton actionButton;

    private long click_detect_time = 0;

    //Drag offsets of the marker being moved
    private int _xDelta;
    private int _yDelta;

    //Document Related Information
    Document Doc;
    DocumentFile DocFile;
    PDFLayoutView PV;
    EpubReaderView epubReaderView;

    DocumentAddon LastOpened;

    private int toc_id;

    /**
     * -21800 is the value the tap start coordinates are reset to after every completed tap or
     * drag.
     */
    private int intialx = -21800, intialy = -21800;


    Dialog dialog;

    /**
     * Builds a two-layer marker: a 42 dp background pin (img1) with a 36 dp icon (img) centered on
     * top. The marker is placed on document_overlay at the addon's stored screen fractions. Type 1
     * is a note and type 2 is a link to another document.
     */
    private void show_marker(final DocumentAddon doc_addon) {
        final CircleImageView img = new CircleImageView(context);
        final CircleImageView img1 = new CircleImageView(context);
        final FrameLayout fl = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cf.ConvertIntoPixel(36), cf.ConvertIntoPixel(36));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        img.setLayoutParams(params);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(cf.ConvertIntoPixel(42), cf.ConvertIntoPixel(42));
        params1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        img1.setLayoutParams(params1);

        if (doc_addon.getAddonType() == 2) {

            Document added_doc = doc_addon.getDestinationDocument();
            if (added_doc == null) {
                img1.setImageResource(R.drawable.color_pin_document);
            } else {

                if (cf.is_video(added_doc.getLocationLocal()) || cf.is_audio(added_doc.getLocationLocal()) || cf.is_youtube_video(added_doc.getLocationLocal())) {
                    img1.setImageResource(R.drawable.color_pin_media);
                } else if (cf.is_image(added_doc.getLocationLocal())) {
                    img1.setImageResource(R.drawable.color_pin_image);
                } else {
                    if (added_doc.getExtension().equals("http") || added_doc.getExtension().equals("https")) {
                        img1.setImageResource(R.drawable.color_pin_weblink);
                    } else {
                        img1.setImageResource(R.drawable.color_pin_document);
                    }

                }
            }
        }

        if (doc_addon.getAddonType() == 1) {
            img.setImageResource(R.drawable.ic_pin_note_2);
        }

        // The icon reflects the linked content. If the destination document is null, the resulting
        // NullPointerException is caught and the fallback icon is shown.
        if (doc_addon.getAddonType() == 2) {
            //Show the icon corresponding to the linked content
            try {

                String file_location = doc_addon.getDestinationDocument().getLocationLocal();
                String file_ext = doc_addon.getDestinationDocument().getExtension();
                String thumb_holder = doc_addon.getDestinationDocument().getLocationImageLocal();
                //Show media icon based on location
                if (cf.is_audio(file_location)) {
                    img.setImageResource(R.drawable.ic_pin_audio);
                } else if (qf.is_user_directory(doc_addon.getDestinationDocument())) {
                    img.setImageResource(R.drawable.ic_pin_qcollate);
                } else if (cf.get_file_ext(file_location).equals("qdoc")) {
                    img.setImageResource(R.drawable.ic_pin_qdoc);
                } else if (cf.get_file_ext(file_location).equals("html")) {
                    img.setImageResource(R.drawable.ic_pin_weblink);
                } else if ((cf.get_file_ext(file_location).equals("http") || cf.get_file_ext(file_location).equals("https")) && file_location.contains("wikipedia.org")) {
                    img.setImageResource(R.drawable.ic_pin_wiki);
                } else if ((cf.get_file_ext(file_location).equals("http") || cf.get_file_ext(file_location).equals("https")) && file_location.contains("slideshare.net")) {
                    img.setImageResource(R.drawable.ic_pin_slideshare);
                } else if ((cf.get_file_ext(file_location).equals("http") || cf.get_file_ext(file_location).equals("https")) && (!cf.is_youtube_video(file_location))) {

                    img.setImageResource(R.drawable.ic_pin_weblink);
                } else {
                    // Padding is cleared so the file thumbnail fills the whole circle.
                    img.setPadding(cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0));
                    qf.setFileImage(img, file_ext, file_location, thumb_holder, 1);
                }

            } catch (Exception E) {
                img.setImageResource(R.drawable.ic_helpers_show);
            }
        }


        // Margins are recomputed from the stored fractions, so markers follow the current screen
        // size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cf.ConvertIntoPixel(42), cf.ConvertIntoPixel(42));
        //place the marker at the addon's stored position

        layoutParams.leftMargin = cf.get_screen_width_pecentage_size(doc_addon.getPositionX());
        layoutParams.topMargin = cf.get_screen_height_pecentage_size(doc_addon.getPositionY());
        fl.addView(img1);
        fl.addView(img);

        fl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                view.getLayoutParams();
                // Marker positions snap down to a grid of 48 dp, converted to pixels. With a grid
                // of 144 px, a raw offset of 300 becomes (300 / 144) * 144 = 288. Integer division
                // rounds toward zero, so negative offsets snap toward 0 rather than down.
                final int grid = cf.ConvertIntoPixel(48);
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();

                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:


                        intialx = (int) X;
                        intialy = (int) Y;
                        click_detect_time = System.currentTimeMillis();
                        FrameLayout.LayoutParams lParams1 = (FrameLayout.LayoutParams) view.getLayoutParams();
                        // The finger's offset inside the marker is kept so that dragging moves the
                        // marker by the finger's travel instead of jumping its corner under the
                        // finger.
                        _xDelta = X - lParams1.leftMargin;
                        _yDelta = Y - lParams1.topMargin;
                        break;

                    case MotionEvent.ACTION_UP:

                        // Travel is measured as a fraction of the screen size, so the tap
                        // threshold does not depend on resolution. On a 1080 px wide screen, 0.01
                        // allows under 10.8 px of horizontal travel.
                        float results_x_motion = Math.abs(((float) intialx - X) / cf.get_screen_width());
                        float results_y_motion = Math.abs(((float) intialy - Y) / cf.get_screen_height());

                        long results_time = System.currentTimeMillis() - click_detect_time;
                        //a short tap with almost no movement opens the addon, otherwise the marker is moved
                        if (results_time < 200 && results_x_motion < .01 && results_y_motion < .01) {
                            OpenDocumentAddon(doc_addon);
                            click_detect_time = 0;

                            intialx = -21800;
                            intialy = -21800;

                        } else {

                            // This uses the same snapping as ACTION_MOVE, so the stored position
                            // matches where the marker was last drawn.
                            SetDocumentAddonNewLocation(doc_addon, ((X - _xDelta) / grid) * grid, ((Y - _yDelta) / grid) * grid);

                            //save the location data
                            UpdateDocumentAddonData(true);


                            intialx = -21800;
                            intialy = -21800;

                        }
                        break;

                    case MotionEvent.ACTION_MOVE:

                        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) view.getLayoutParams();
                        layoutParams1.leftMargin = ((X - _xDelta) / grid) * grid;
                        layoutParams1.topMargin = ((Y - _yDelta) / grid) * grid;
                        view.setLayoutParams(layoutParams1);
                        break;
                }
                document_overlay.invalidate();
                // Every event is consumed so the document underneath does not also react to taps
                // and drags on a marker.
                return true;
            }
        });
        fl.setLayoutParams(layoutParams);
        document_overlay.addView(fl);

    }

    /**
     * Keeps one type 5 record per open document holding the reading position: TOC entry, page,
     * progress and view time. An existing record is updated in place. Otherwise a new one is
     * created and saved. Nothing happens while Doc is null.
     */
    private void UpdateLastOpenedData() {

        if (Doc != null && LastOpened != null) {
            try {
                LastOpened.setSourceDocument(Doc);
                LastOpened.setSourceDocumentFile(DocFile);
                LastOpened.setSourceTocNumber(toc_id);
                LastOpened.setSourceProgress(progress);
                LastOpened.setSourcePageNumber(get_page());
                LastOpened.setLastViewedTimeDevice(System.currentTimeMillis());
            } catch (Exception E) {
                E.printStackTrace();
            }

            try {
                // This is in its own try because DocFile may be null here.
                Log.d("LastOpenedSave", DocFile.getTitle() + " " + toc_id + " " + get_page() + " " + getProgress(0));
            } catch (Exception E) {

            }
        } else if (Doc != null) {
            LastOpened = qf.addDocumentAddonQuite(5, "", Doc, DocFile, toc_id, get_page(), getProgress(0), 0, 0, 0, 0, null, null, 0, 0, 0);
            LastOpened.save();
        }

    }


    /**
     * Draws saved highlights (addon type 3, not deleted) onto the open PDF. The owner lookup
     * prefers the Document that matches the file's local or remote location, then the DocumentFile
     * id, then Doc. Any failure is only printed and skips the rest.
     */
    private void PDFhighlight() {
        try {
            List<DocumentAddon> results = new ArrayList<>();
            if (cf.get_file_ext(FILE_LOCATION).equals("pdf")) {

                if (DocFile != null) {
                    Document this_doc = qf.getDocumentbyLocation(DocFile.getFileLocationLocal(), DocFile.getFileLocationRemote());
                    if (this_doc != null) {
                        results = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted=?", String.valueOf(this_doc.getId()), "3", "0");
                    } else {
                        results = DocumentAddon.find(DocumentAddon.class, "source_document_file = ? and addon_type = ? and is_deleted=?", String.valueOf(DocFile.getId()), "3", "0");
                    }
                } else if (Doc != null) {
                    results = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted=?", String.valueOf(Doc.getId()), "3", "0");
                }

                for (int i = 0; i < results.size(); i++) {

                    Page page = PV.PDFGetDoc().GetPage(results.get(i).getSourcePageNumber());

                    page.ObjsStart();

                    // The range runs from the caret position to caret position plus length, in
                    // page character offsets. On success, the new annotation is taken to be the
                    // last one on the page.
                    if (page.AddAnnotMarkup((int) results.get(i).getCaretPosition(), (int) (results.get(i).getCaretPosition() + results.get(i).getCaretLength()), 3)) {
                        Page.Annotation annot = page.GetAnnot(page.GetAnnotCount() - 1);
                        annot.SetFillColor(ContextCompat.getColor(context, R.color.highlight));
                        annot.SetLocked(true);
                        annot.SetReadOnly(true);
                        // The annotation carries the addon id as its name so it can be matched
                        // back to its record. It is locked and read-only, so it cannot be edited
                        // in the viewer.
                        annot.SetName("" + results.get(i).getId());
                    }

                    // Each page is closed after its highlight is added, including when the markup
                    // fails.
                    page.Close();
                }
            }
        } catch (Exception E) {
            E.printStackTrace();
        }

    }

    /**
     * Applies saved highlights to the EPUB after a 1000 ms delay, posted on the calling thread's
     * Looper. Only highlights whose TOC number equals the current toc_id are applied, so this must
     * run again after a chapter change.
     */
    private void EPUBhighlight() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    List<DocumentAddon> results = new ArrayList<DocumentAddon>();
                    if (cf.get_file_ext(FILE_LOCATION).equals("epub")) {

                        if (DocFile != null) {
                            Document this_doc = qf.getDocumentbyLocation(DocFile.getFileLocationLocal(), DocFile.getFileLocationRemote());
                            if (this_doc != null) {
                                results = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted=?", String.valueOf(this_doc.getId()), "3", "0");
                            } else {
                                results = DocumentAddon.find(DocumentAddon.class, "source_document_file = ? and addon_type = ? and is_deleted=?", String.valueOf(DocFile.getId()), "3", "0");
                            }
                        } else if (Doc != null) {
                            results = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted=?", String.valueOf(Doc.getId()), "3", "0");
                        }

                        for (int i = 0; i < results.size(); i++) {
                            DocumentAddon doc_addon = results.get(i);
                            if (doc_addon.getSourceTocNumber() == toc_id) {
                                Log.d("EPUBHIGHLIGHT", doc_addon.getSourceTocNumber() + " " + toc_id + " " + doc_addon.getExtraInfo());
                                // ExtraInfo is passed unchanged as the locator of the highlighted
                                // text.
                                epubReaderView.Annotate(doc_addon.getExtraInfo(), epubReaderView.METHOD_HIGHLIGHT, "#ffeb3b");
                            }
                        }
                    }

                } catch (Exception E) {
                    E.printStackTrace();
                }
            }

        }, 1000);

    }

    // Functions for Setting Changes

    //For Setting the Document Addon New Location
    private void SetDocumentAddonNewLocation(DocumentAddon doc_addon, int x, int y) {
        // Pixel coordinates are stored as fractions of the screen size, clamped to [0.05, 0.9] on
        // each axis. For example, x = 1000 on a 1080 px screen gives 0.926, which is stored as
        // 0.9, keeping the marker on screen.
        float positionX = ((float) x / cf.get_screen_width());
        float positionY = ((float) y / cf.get_screen_height());

        positionX = (positionX < .05) ? (float) .05 : positionX;
        positionX = (positionX > .9) ? (float) .9 : positionX;

        positionY = (positionY < .05) ? (float) .05 : positionY;
        positionY = (positionY > .9) ? (float) .90 : positionY;

        try {
            // The record is reloaded by id, so the change is applied to the stored row and not to
            // the instance captured by the touch listener. The remote update runs only when
            // getDocumentAddonId() is positive. Any exception is logged and the move is dropped.
            DocumentAddon doc_addon_new = DocumentAddon.findById(DocumentAddon.class, doc_addon.getId());
            doc_addon_new.setPositionX(positionX);
            doc_addon_new.setPositionY(positionY);
            // Progress is derived from the vertical fraction, so a marker's progress follows where
            // it sits on the page.
            doc_addon_new.setSourceProgress(getProgress(positionY));
            Log.d("DocumentAddonLoc", doc_addon_new.toJSON().toString());

            if (doc_addon_new.getDocumentAddonId() > 0) {
                qf.UpdateDocumentAddon(doc_addon_new);
            }
        } catch (Exception e) {
            Log.d("DocumentAddonLoc", "Unable to Set Location");
        }
    }

    //For Generic Addon Click behaviour
    private void OpenDocumentAddon(final DocumentAddon doc_addon) {
        doc_addon.setLastViewedTimeDevice(System.currentTimeMillis());
        try {
            doc_addon.getSourceDocument().getLocationLocal();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            doc_addon.getSourceDocumentFile().getFileLocationLocal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Type 99 behaves like pressing the floating action button, and type 4 opens bookmarks.
        // Other types do nothing.
        if (doc_addon.getAddonType() == 99) {
            actionButton.performClick();
        } else if (doc_addon.getAddonType() == 1) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.note_dialog);

            TextView text = (TextView) dialog.findViewById(R.id.text);
            text.setText(doc_addon.getDescription());
            ImageView modify = (ImageView) dialog.findViewById(R.id.modify);
            ImageView delete = (ImageView) dialog.findViewById(R.id.delete);
            ImageView read = (ImageView) dialog.findViewById(R.id.read);
            ImageView share = (ImageView) dialog.findViewById(R.id.share);

            read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReadAloudText(doc_addon.getDescription());

                    dialog.dismiss();
                }
            });

            modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditNote(doc_addon);
                    dialog.dismiss();
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog is dismissed before deleting, and the fragment is refreshed so
                    // the removed marker disappears.
                    dialog.dismiss();
                    qf.deleteDocumentAddon(doc_addon);
                    UpdateFragment(true);
                }
            });
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cf.shareText(TITLE, doc_addon.getDescription() + "\n\nShared using Calveno");
                }
            });
            dialog.show();
        } else if (doc_addon.getAddonType() == 2) {

            final Document added_doc = doc_addon.getDestinationDocument();


            if (added_doc != null) {
                final Dialog dialog_pin = new Dialog(context, R.style.FloatingDialog);
                dialog_pin.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_pin.setContentView(R.layout.pin_dialog);

                ImageView img = (ImageView) dialog_pin.findViewById(R.id.img_thumbnail);
                final TextView text = (TextView) dialog_pin.findViewById(R.id.text);
                qf.setFileImage(img, added_doc.getExtension(), added_doc.getLocationLocal(), added_doc.getLocationImageLocal(), 1);

                text.setText(doc_addon.getDestinationDocument().getTitle());

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qf.OpenDocumentInReader(added_doc);
                        dialog_pin.dismiss();
                    }
                });

                ((ImageView) dialog_pin.findViewById(R.id.open)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qf.OpenDocumentInReader(added_doc);
                        dialog_pin.dismiss();
                    }
                });

                ((ImageView) dialog_pin.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qf.deleteDocumentAddon(doc_addon);
                        UpdateFragment(true);
                        dialog_pin.dismiss();
                    }
                });
                dialog_pin.show();
            } else {
                // A link whose destination no longer exists is deleted on first tap, and the user
                // is told.
                qf.deleteDocumentAddon(doc_addon);
                UpdateFragment(true);
                Toast.makeText(context, "The Reference Document is not available", Toast.LENGTH_SHORT).show();
            }


        } else if (doc_addon.getAddonType() == 3) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.note_dialog);

            TextView text = (TextView) dialog.findViewById(R.id.text);
            text.setText(doc_addon.getDescription());
            ImageView share = (ImageView) dialog.findViewById(R.id.share);
            ImageView modify = (ImageView) dialog.findViewById(R.id.modify);
            ImageView reader = (ImageView) dialog.findViewById(R.id.read);
            // Highlights reuse the note dialog with editing hidden. Only read, share and delete
            // are offered.
            modify.setVisibility(View.GONE);
            ImageView delete = (ImageView) dialog.findViewById(R.id.delete);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cf.shareText(TITLE, doc_addon.getDescription() + "\n\nShared using Calveno");
                }
            });
            reader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReadAloudText(doc_addon.getDescription());
                    dialog.dismiss();
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    qf.deleteDocumentAddon(doc_addon);
                    // Highlight drawing runs again after the delete, but highlights already drawn
                    // stay visible until the book is reopened, as the message says.
                    if (FILE_EXT.equals("pdf")) {
                        PDFhighlight();
                    } else if (FILE_EXT.equals("epub")) {
                        EPUBhighlight();
                    }
                    UpdateFragment(true);
                    cf.showMessage("Highlight will be removed when you reopen the book", 3);
                }
            });
            dialog.show();
        } else if (doc_addon.getAddonType() == 4) {
            OpenBookmarks(doc_addon);
        }
    }

    private void EditNote(final DocumentAddon doc_addon) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.note_dialog_edit);
        final EditText text = (EditText) dialog.findViewById(R.id.text);
        text.setText(doc_addon.getDescription());
        ((ImageView) dialog.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String note = text.getText().toString();
                // The edit is applied to a freshly loaded copy of the record. The remote update
                // runs only when getDocumentAddonId() is positive.
                DocumentAddon doc_addon1 = DocumentAddon.findById(DocumentAddon.class, doc_addon.getId());
                doc_addon1.setDescription(note);

                UpdateFragment(true);
                dialog.dismiss();

                if (doc_addon1.getDocumentAddonId() > 0) {
                    qf.UpdateDocumentAddon(doc_addon1);
                }
            }
        });
        dialog.show();
    }


}
