/*
 * Shows a list or grid of documents, each row with a thumbnail, its title and an overflow menu,
 * and opens a document in the reader when its row is tapped. The constructor takes the list to
 * show, a layout type and the hosting fragment, and stores the selected subject name that it reads
 * through qf. The popup menu dispatches on menu item titles to open, revise, manage, delete or
 * remove the offline copy of a document. Delete and Remove Offline are confirmed in a bottom
 * dialog before anything changes. Data arrives directly through setData or, through updateData,
 * from the parent fragment.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.qreader.RecallActivity;
import com.calveno.app.qstudyarea.ContentDetailActivity;
import com.calveno.app.qstudyarea.DocumentListFragment;

import java.util.List;

public class DocumentListAdapter extends RecyclerView.Adapter<DocumentListAdapter.ViewHolder> {
    /**
     * The documents being shown. setData and updateData replace this list wholesale, and a
     * confirmed delete shrinks it in place.
     */
    private List<Document> docs;
    /**
     * Selects the row layout: 1 inflates the linear list row and any other value inflates the grid
     * row. The value is also passed on to setFileImage.
     */
    public int AdapterType;
    private Context context;
    private static String SelectedSubject = "All Subjects";
    CommonFunctions cf;
    CalvenoFunction qf;
    /**
     * The hosting fragment, which updateData reads back and casts to DocumentListFragment.
     */
    private Fragment parent;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView doc_name;
        public ImageView doc_img, doc_menu;


        public ViewHolder(View v) {
            super(v);
            doc_name = (TextView) v.findViewById(R.id.doc_name);
            doc_img = (ImageView) v.findViewById(R.id.doc_img);
            doc_menu = (ImageView) v.findViewById(R.id.doc_menu);

        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public DocumentListAdapter(Context context, List<Document> myDataset, int adapterType, Fragment parent) {
        docs = myDataset;
        AdapterType = adapterType;

        this.context = context;
        this.parent = parent;
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);

        // Overwrites the class-wide selected subject name each time an adapter is built, so every
        // instance sees the value from the latest construction.
        SelectedSubject = qf.getSelectedSubject().getSubjectName();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v;
        // Type 2 and any unknown type both fall through to the grid row, so only 1 gives the list
        // row.
        if(AdapterType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.linearlist_unit, parent, false);
        }
        else if(AdapterType == 2){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridlist_unit, parent, false);

        }
        else{
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridlist_unit, parent, false);

        }
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Swaps the backing list without notifying the view; the caller must call notifyDataSetChanged
     * for the change to show.
     */
    public void setData(List<Document> documents){
        docs = documents;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Document document = docs.get(position);
        holder.doc_name.setText(document.getTitle());
        // Picks the thumbnail from the document's extension and its local file and image paths,
        // and passes AdapterType along.
        qf.setFileImage(holder.doc_img,document.getExtension(),document.getLocationLocal(),document.getLocationImageLocal(),AdapterType);

        // Documents with the extension qref or help get no menu. Both branches set visibility
        // because a recycled holder keeps the state of the document it showed before.
        if (document.getExtension().equals("qref")||document.getExtension().equals("help")) {
            holder.doc_menu.setVisibility(View.GONE);
        } else {
            holder.doc_menu.setVisibility(View.VISIBLE);
        }


        holder.doc_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, holder.doc_menu);
                //inflating menu from xml resource
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                // Download is always hidden here. Remove Offline is offered only when qf reports
                // the document as offline and its local location is not a web link.
                popup.getMenu().findItem(R.id.popup_download).setVisible(false);
                if(qf.isDocumentOffline(document) && !cf.is_weblink(document.getLocationLocal())){
                    popup.getMenu().findItem(R.id.popup_offline).setVisible(true);
                }
                else{
                    popup.getMenu().findItem(R.id.popup_offline).setVisible(false);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Actions are chosen by comparing the item's visible title, so the titles
                        // in popup_menu must match these strings exactly. A title that matches no
                        // branch does nothing, and the click is still reported as handled.
                        if(item.getTitle().equals("Open")){
                            qf.OpenDocumentInReader(document);
                        }
                        else if(item.getTitle().equals("Revise")){
                            // Revise opens RecallActivity for this document's id, with GOTO_BOOK
                            // set to true.
                            Intent intent = new Intent(context, RecallActivity.class);
                            intent.putExtra("DOCUMENT_LOCAL_ID", document.getId());
                            intent.putExtra("GOTO_BOOK", true);
                            context.startActivity(intent);
                        }
                        else if(item.getTitle().equals("Manage")){
                            // Manage passes the document's local location as filenames and its id
                            // as document_id.
                            Intent intent = new Intent(context, ContentDetailActivity.class);

                            intent.putExtra("filenames", document.getLocationLocal());
                            intent.putExtra("document_id",document.getId() );

                            Log.d("Manage Tags",document.getLocationLocal());
                            context.startActivity(intent);
                        }
                        else if(item.getTitle().equals("Delete")){
                            // Finds the document's index with equals before building the dialog.
                            // The index is captured so that the confirm callback removes that slot
                            // from docs and then deletes the document through qf.
                            for(int i = 0; i < docs.size(); i++){
                                if(docs.get(i).equals(document)){
                                    try{
                                        final int index = i;
                                        new BottomDialog.Builder(context)
                                                .setTitle("Delete Document \"" + document.getTitle() + "\"?")
                                                .setContent("This action will also delete the all pins associated. Confirm?")            // Text for custom view [Optional]
                                                .setPositiveText("Delete")
                                                .setPositiveBackgroundColor(cf.getColor(R.color.myAccentColor))
                                                .onPositive(new BottomDialog.ButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull BottomDialog dialog) {
                                                        // Removing the item from docs first lets
                                                        // notifyDataSetChanged redraw the list without the
                                                        // row, with no reload from the fragment.
                                                        docs.remove(index);
                                                        qf.deleteDocument(document);
                                                        dialog.dismiss();
                                                        notifyDataSetChanged();
                                                    }
                                                })
                                                .setNegativeText("Cancel")
                                                .onNegative(new BottomDialog.ButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull BottomDialog dialog) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();

                                    }catch (Exception e){

                                    }
                                }
                            }
                        }
                        else if(item.getTitle().equals("Remove Offline")){
                            // A web link is refused with a message instead of getting a
                            // confirmation dialog.
                            if(!cf.is_weblink(document.getLocationLocal())) {
                                try {
                                    new BottomDialog.Builder(context)
                                            .setTitle("Remove Offline for Document \"" + document.getTitle() + "\"?")
                                            .setContent("This action will remove the files from the device but will not delete it from the cloud. Confirm?")            // Text for custom view [Optional]
                                            .setPositiveText("Remove Offline")
                                            .setPositiveBackgroundColor(cf.getColor(R.color.myAccentColor))
                                            .onPositive(new BottomDialog.ButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull BottomDialog dialog) {
                                                    // The document is not removed from docs, so its row
                                                    // stays after the redraw.
                                                    qf.DeleteDocumentLocal(document);
                                                    dialog.dismiss();
                                                    notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeText("Cancel")
                                            .onNegative(new BottomDialog.ButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull BottomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } catch (Exception e) {

                                }
                            }
                            else{
                                cf.showMessage("Cannot make weblink online only",2);
                            }
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row outside the menu icon opens the document directly, the
                // same as Open.
                qf.OpenDocumentInReader(document);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return docs.size();
    }

    /////    ADAPTER FUNCTIONS
    public void updateData(){
        // Pulls the list back from the parent fragment and redraws it. The parent must be a
        // DocumentListFragment, or the cast throws ClassCastException.
        docs = ((DocumentListFragment)parent).getData();
        this.notifyDataSetChanged();
    }



}
