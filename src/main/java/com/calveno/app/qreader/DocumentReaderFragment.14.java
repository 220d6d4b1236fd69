package com.calveno.app.qreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.nex3z.notificationbadge.NotificationBadge;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentQuiz;
import com.rm.freedrawview.FreeDrawView;
import java.util.List;

import org.json.JSONArray;

import top.defaults.colorpicker.ColorPickerPopup;

/**
 * Reader screen for one document. It holds the drawer adapters for the document's addons, the
 * image-note drawing dialog and the quiz attempt list.
 */
public class DocumentReaderFragment extends Fragment {

    // Function Class
    CommonFunctions cf ;
    CalvenoFunction qf ;

    // Context
    private Context context;

    // Arguments
    private int toc_id;

    // Models
    Document Doc ;
    DocumentFile DocFile ;
    List<DocumentAddon> all_document_filtered ;

    // Webview
    WebView WV ;

    public class DocumentReaderNavRightCategoryAdpaterI extends ExpandableRecyclerAdapter<DocumentAddonCategoryHolder, DocumentAddonHolder> {
        private LayoutInflater mInflator;

        /**
         * Every parent item must be a DocumentAddonCategory and every child a DocumentAddon. The
         * bind methods cast without checking.
         */
        public DocumentReaderNavRightCategoryAdpaterI(
                Context context,
                List<? extends ParentListItem> parentItemList) {
            super(parentItemList);
            mInflator = LayoutInflater.from(context);
        }

        @Override
        public DocumentAddonCategoryHolder onCreateParentViewHolder(
                ViewGroup parentViewGroup) {
            View view = mInflator.inflate(R.layout.document_addon_nav_category, parentViewGroup, false);
            return new DocumentAddonCategoryHolder(view);
        }

        @Override
        public DocumentAddonHolder onCreateChildViewHolder(
                ViewGroup childViewGroup) {
            View view = mInflator.inflate(R.layout.document_addon, childViewGroup, false);
            return new DocumentAddonHolder(view);
        }

        @Override
        public void onBindParentViewHolder(DocumentAddonCategoryHolder parentViewHolder, int position, ParentListItem parentListItem) {
            DocumentAddonCategory c = (DocumentAddonCategory) parentListItem;
            parentViewHolder.bind(c);
        }

        @Override
        public void onBindChildViewHolder(DocumentAddonHolder childViewHolder, int position,
                                          Object childListItem) {
            DocumentAddon qAddon = (DocumentAddon) childListItem;
            childViewHolder.bind(qAddon);
        }
    }

    /**
     * Flat drawer list of addons. Each row shows an icon chosen by addon type and, for type 2, by
     * the destination document's path. Tapping a row closes the drawers and opens that addon.
     */
    public class DocumentReaderNavRightAdpaterI extends RecyclerView.Adapter<DocumentReaderNavRightAdpaterI.DocAddonHolder> {

        Context context ;
        List<DocumentAddon> document_addon ;

        CalvenoFunction qf ;
        CommonFunctions cf ;

        public DocumentReaderNavRightAdpaterI(Context context, List<DocumentAddon> document_addon) {
            this.context = context ;
            this.document_addon = document_addon ;

            qf = new CalvenoFunction(context) ;
            cf = new CommonFunctions(context) ;
        }

        /**
         * Video and YouTube destinations get view type 1. Everything else gets type 2, including
         * an addon with no destination document.
         */
        @Override
        public int getItemViewType(int position) {

            DocumentAddon qAddon = document_addon.get(position) ;

            Document phpDocument = qAddon.getDestinationDocument();
            if(phpDocument != null) {
                String path = phpDocument.getLocationLocal();
                if ( cf.is_video(path) == true || cf.is_youtube_video(path)) {
                    return 1;
                } else {
                    return 2;
                }
            } else {
                return 2;
            }
        }

        @Override
        public DocAddonHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_addon, null);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_addon, null);
            }

            return new DocAddonHolder(view) ;
        }

        @Override
        public void onBindViewHolder(DocAddonHolder holder, int position) {

            final DocumentAddon addon = document_addon.get(position) ;

            // The description is the default label. A type 2 addon with a destination document
            // replaces it with that document's title.
            holder.text.setText(addon.getDescription());
            if(addon.getAddonType() == 2)
            {
                if(addon.getDestinationDocument() != null) {
                    holder.text.setText(addon.getDestinationDocument().getTitle()) ;
                }
            }

            // Both are hidden on every bind, so a recycled holder never shows a badge from an
            // earlier item.
            holder.pin_number.setVisibility(View.INVISIBLE);
            holder.pin_image.setVisibility(View.INVISIBLE);
            long diff = System.currentTimeMillis() - addon.getCreatedTimeDevice();
            diff = diff / 1000;
            
            if(addon.getAddonType() == 1) {
                holder.image.setImageResource(R.drawable.ic_pin_note);
            }


            // Type 1 is not matched in this chain and keeps the note icon set above.
            if(addon.getAddonType() == 99)
            {
                holder.image.setImageResource(R.drawable.ic_pin_add);
            } else if(addon.getAddonType() == 2)
            {
                // The order of these checks decides the icon: audio first, then user directory,
                // qdoc and html. The wikipedia and slideshare host checks must stay ahead of the
                // generic web-link branch, which matches the same http/https paths. YouTube links
                // fall through to setFileImage.
                try {
                    String path = addon.getDestinationDocument().getLocationLocal();
                    String ext = addon.getDestinationDocument().getExtension() ;
                    String image = addon.getDestinationDocument().getLocationImageLocal() ;
                    if(cf.is_audio(path))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_audio);
                    } else if(qf.is_user_directory(addon.getDestinationDocument()))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_qcollate);
                    } else if(cf.get_file_ext(path).equals("qdoc"))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_qdoc);
                    } else if(cf.get_file_ext(path).equals("html"))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_weblink);
                    } else if((cf.get_file_ext(path).equals("http") || cf.get_file_ext(path).equals("https")) && path.contains("wikipedia.org"))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_wiki);
                    } else if((cf.get_file_ext(path).equals("http") || cf.get_file_ext(path).equals("https")) && path.contains("slideshare.net"))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_slideshare);
                    } else if((cf.get_file_ext(path).equals("http") || cf.get_file_ext(path).equals("https")) && !cf.is_youtube_video(path))
                    {
                        holder.image.setImageResource(R.drawable.ic_pin_weblink);
                    } else {
                        holder.image.setPadding(cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0), cf.ConvertIntoPixel(0));
                        qf.setFileImage(holder.image, ext, path, image, 1);
                    }
                } catch (Exception e)
                {
                    holder.image.setImageResource(R.drawable.ic_helpers_show);
                }
            } else if(addon.getAddonType() == 3)
            {
                holder.image.setImageResource(R.drawable.ic_pin_highlight);
            } else if(addon.getAddonType() == 4)
            {
                holder.image.setImageResource(R.drawable.ic_pin_bookmark);
            }

            {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close End Drawer
                        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                        drawer.closeDrawers() ;

                        OpenDocumentAddon(addon) ;

                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return document_addon.size();
        }

        public class DocAddonHolder extends RecyclerView.ViewHolder {

            public TextView text;
            public ImageView image ;
            public ImageView menu ;
            public NotificationBadge pin_number ;
            public ImageView pin_image ;

            public DocAddonHolder(View view) {
                super(view);

                text = (TextView) view.findViewById(R.id.text) ;
                image = (ImageView) view.findViewById(R.id.image) ;
                menu = (ImageView) view.findViewById(R.id.menu) ;
                pin_number = (NotificationBadge) view.findViewById(R.id.pin_number) ;
                pin_image = (ImageView) view.findViewById(R.id.pin_image) ;

                // INVISIBLE alone still reserves the menu's space. Width 0 removes it from the row
                // layout as well.
                ViewGroup.LayoutParams params = menu.getLayoutParams();
                params.width = 0;
                menu.setLayoutParams(params) ;
                menu.setVisibility(View.INVISIBLE) ;
            }
        }
    }

    /**
     * Opens a drawing dialog. Saving writes the drawing as a PNG, creates a document and a type 2
     * addon pointing at it on the current page, then stores both in the background.
     */
    public void ImageNote() {
        // The dialog is created before the listeners so the save and close handlers can dismiss
        // it. Its view is attached only after all buttons are wired.
        final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context).create();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_drawview, null, false);

        final com.rm.freedrawview.FreeDrawView draw_view = (com.rm.freedrawview.FreeDrawView) dialogView.findViewById(R.id.draw_view) ;
        final ImageView draw_color = (ImageView) dialogView.findViewById(R.id.draw_color) ;
        final ImageView draw_eraser = (ImageView) dialogView.findViewById(R.id.draw_eraser) ;
        ImageView draw_undo = (ImageView) dialogView.findViewById(R.id.draw_undo) ;
        ImageView draw_redo = (ImageView) dialogView.findViewById(R.id.draw_redo) ;
        ImageView draw_ocr = (ImageView) dialogView.findViewById(R.id.draw_ocr) ;
        ImageView draw_save = (ImageView) dialogView.findViewById(R.id.draw_save) ;
        ImageView draw_close = (ImageView) dialogView.findViewById(R.id.draw_close) ;

        draw_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new ColorPickerPopup.Builder(context)
                        .initialColor(ContextCompat.getColor(context, R.color.white)) // Set initial color
                        .enableAlpha(false) // Enable alpha slider or not
                        .okTitle("Choose")
                        .cancelTitle("Cancel")
                        .showIndicator(true)
                        .showValue(true)
                        .build()
                        .show(v, new ColorPickerPopup.ColorPickerObserver() {
                            @Override
                            public void onColorPicked(int color) {
                                draw_view.setPaintColor(color);
                                // Picking a colour also resets the width to 1 dp, undoing the
                                // eraser's 12 dp stroke.
                                draw_view.setPaintWidthDp(1);
                                draw_color.setColorFilter(color) ;
                            }

                            @Override
                            public void onColor(int color, boolean fromUser) {}
                        });

            }
        });

        draw_eraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The eraser is white paint at 12 dp, not a transparent stroke. It only looks like
                // erasing where the drawing sits on white.
                draw_view.setPaintColor(ContextCompat.getColor(context, R.color.white));
                draw_view.setPaintWidthDp(12);
            }
        });

        draw_redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                draw_view.redoLast() ;
            }
        });

        draw_undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                draw_view.undoLast() ;
            }
        });

        draw_ocr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.showMessage("OCR Clicked", 2) ;

                draw_view.getDrawScreenshot(new FreeDrawView.DrawCreatorListener() {
                    @Override
                    public void onDrawCreated(Bitmap draw) {

                    }

                    @Override
                    public void onDrawCreationError() {

                    }
                });
            }
        });

        draw_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                draw_view.getDrawScreenshot(new FreeDrawView.DrawCreatorListener() {
                    @Override
                    public void onDrawCreated(Bitmap draw) {

                        int mod_count = 0 ;
                        if(all_document_filtered != null) {
                            // size % 10 keeps mod_count in 0..9, so the stagger starts over every
                            // ten addons. A null list counts as zero.
                            mod_count = all_document_filtered.size()%10 ;
                        }

                        // Create Document for Image Note
                        String localfile = qf.get_download_path()+ "tempfiles/image_note.png" ;
                        cf.saveBitmap(draw, localfile);
                        final Document new_doc = qf.addDocumentQuite(cf.getFileTitle(localfile), cf.get_file_ext(localfile),
                                3, Doc.getSubject(), "", "") ;
                        // The document is added before the copy because its id names the copy's
                        // destination. Its location then points at that copy rather than the
                        // shared temp file, which every later image note overwrites.
                        new_doc.setLocationLocal(qf.CopyFileToUserFolder(localfile, new_doc.getId()));

                        // Stagger the note position by the number of existing addons
                        float position = (float) (mod_count * 0.05) + 0.1f ;
                        // Type 2 is the kind the drawer adapter labels with the destination
                        // document's title and picks an icon for from its path, so the note is
                        // listed under new_doc's title.
                        final DocumentAddon addon = qf.addDocumentAddonQuite(2, new_doc.getTitle(),
                                getSourceDocumentForOpenedFile(), DocFile,
                                toc_id, get_page(), getProgress(position), 0.9f, position,
                                0, 0, new_doc, null, 0, 0, 0.0f);

                        // The list is refreshed and the dialog closed at once. The two update
                        // calls run afterwards on their own thread, so they have not finished when
                        // UpdateFragment runs. new_doc and addon are final so that thread can
                        // capture them.
                        UpdateFragment(true);
                        alertDialog.dismiss() ;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                qf.UpdateDocument(new_doc) ;
                                qf.UpdateDocumentAddon(addon) ;
                            }
                        }).start();
                    }

                    @Override
                    public void onDrawCreationError() {

                    }
                });
            }
        });

        draw_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss() ;
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    class GetChangedUrl {
        @JavascriptInterface
        public void onUrlChange(String url){
            Log.d("WVUrlChangeMain", url);
            changeWVUrl(2, WV, url) ;
        }
    }

    /**
     * Lists a user's quiz attempts by how long ago each was made.
     */
    private class QuizAttemptAdapter extends RecyclerView.Adapter<QuizAttemptAdapter.ViewHolder> {

        List<DocumentQuiz> allAttempts ;
        Context context ;

        public QuizAttemptAdapter(Context context, List<DocumentQuiz> allAttempts) {
            this.allAttempts = allAttempts ;
            this.context = context ;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView textView;

            public ViewHolder(View view) {
                super(view);

                textView = (TextView) view.findViewById(R.id.card_list_item_text) ;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // A 6 dp margin on each side, converted to pixels for the layout params.
                params.setMargins(cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6), cf.ConvertIntoPixel(6));
                textView.setLayoutParams(params);
            }
        }

        // Usually involves inflating a layout from XML and returning the holder
        @Override
        public QuizAttemptAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_card, parent, false);

            // Return a new holder instance
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        // Involves populating data into the item through holder
        @Override
        public void onBindViewHolder(QuizAttemptAdapter.ViewHolder holder, int position) {

            // The listener reads the list at the position captured at bind time.
            holder.textView.setText(cf.getTimeAgo(allAttempts.get(position).getCreatedTimeDevice())) ;
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only processed attempts open the report. The URL carries the attempt id and
                    // the remember-me code. Other attempts just show a message.
                    if(allAttempts.get(position).isProcessed())
                    {
                        cf.WebViewActivity("Report", qf.getWebsiteUrl(true) + "/user/attempt.php?method=view_attempt&attempt_id=" + allAttempts.get(position).getAttemptId() + "&rememberme=" + qf.getRemembermeCode());

                    } else {
                        cf.showMessage("This is not yet processed. Please try after sometime.", 2) ;
                    }
                }
            });
        }

        // Returns the total count of items in the list
        @Override
        public int getItemCount() {
            return allAttempts.size();
        }
    }

    public void HighlightSentences(JSONArray array)
    {
        cf.alertDialog("Highlight All Clicked", array.toString());
    }

    /**
     * Drawer group for addons. It exposes them as its children and always starts collapsed.
     */
    public class DocumentAddonCategory implements ParentListItem {

        private int image ;
        private String mName;
        private List<DocumentAddon> documentAddons ;

        public DocumentAddonCategory(String name, List<DocumentAddon> documentAddons, int image) {
            this.mName = name;
            this.documentAddons = documentAddons ;
            this.image = image;
        }

        public String getName() {
            return mName;
        }

        public int getImage() {
            return image;
        }

        @Override
        public List<?> getChildItemList() {
            return documentAddons;
        }

        @Override
        public boolean isInitiallyExpanded() {
            return false;
        }
    }

    private void AddDocumentToDocumentMultiSelect()
    {
    }

}
