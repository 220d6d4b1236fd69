/*
 * Shows Document entries in a RecyclerView, either as linear rows or as grid cells depending on
 * the mode id given at construction. Binding a row sets the title and a thumbnail through
 * CalvenoFunction. Tapping the row opens the document in the reader. The menu button opens a popup
 * to open, revise, manage, delete or remove the local copy. Delete and Remove Offline ask for
 * confirmation first; a confirmed delete removes the entry from the shared list, deletes it
 * through CalvenoFunction, refreshes the adapter and sends a refresh broadcast.
 */
package com.calveno.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.recyclerview.widget.RecyclerView;

import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.qreader.RecallActivity;
import com.calveno.app.qstudyarea.ContentDetailActivity;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
    /**
     * Context used to inflate rows and popup menus, build the confirmation dialogs and start the
     * Revise and Manage activities.
     */
    Context context;
    /**
     * The constructor and setData store the given list without copying, so a confirmed Delete also
     * removes the entry from the list the caller holds.
     */
    List<Document> docs;
    /**
     * Layout mode: 1 selects the linear row layout and any other value the grid layout; the same
     * value is also passed to setFileImage for every thumbnail.
     */
    int VIEW_MANAGER_ID;
    CalvenoFunction qf;
    CommonFunctions cf;

    /**
     * Both helpers are created once per adapter from the same context and reused for every bind
     * and every menu action.
     */
    public ItemListAdapter(Context context, List<Document> docs,int VIEW_MANAGER_ID) {
        this.context = context;
        this.docs = docs;
        this.VIEW_MANAGER_ID=VIEW_MANAGER_ID;
        qf=new CalvenoFunction(context);
        cf=new CommonFunctions(context);
    }

    /**
     * Caches the title, thumbnail and menu-button views of one inflated row, so binding does not
     * repeat the findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView doc_name; // document title
        public ImageView doc_img; // document thumbnail
        public ImageView doc_menu; // popup menu button

        public ViewHolder(View itemView) {
            super(itemView);
            doc_name = (TextView) itemView.findViewById(R.id.doc_name);
            doc_img = (ImageView) itemView.findViewById(R.id.doc_img);
            doc_menu = (ImageView) itemView.findViewById(R.id.doc_menu);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Mode 1 inflates the linear row, and mode 2 inflates the grid cell; every other value
        // also falls through to the grid cell, so an unknown id still yields a usable view.
        if(VIEW_MANAGER_ID==1)
            view = LayoutInflater.from(context).inflate(R.layout.linearlist_unit, parent, false);
        else if(VIEW_MANAGER_ID==2)
            view = LayoutInflater.from(context).inflate(R.layout.gridlist_unit, parent, false);
        else {
            //for grid column
            view = LayoutInflater.from(context).inflate(R.layout.gridlist_unit, parent, false);
        }
        return new ViewHolder(view);
    }

    /**
     * Only replaces the list reference and does not notify the RecyclerView, so the caller has to
     * call notifyDataSetChanged or a similar method for the new items to show.
     */
    public void setData(List<Document> docs){
        this.docs=docs;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Document document = docs.get(position);
        holder.doc_name.setText(document.getTitle());
        // Passes the extension, both local paths and the layout mode so setFileImage can pick and
        // load the image for this row.
        qf.setFileImage(holder.doc_img,document.getExtension(),document.getLocationLocal(),document.getLocationImageLocal(),VIEW_MANAGER_ID);
        // Entries with extension qref or help get no menu button, so none of the popup actions can
        // be reached for them. Visibility is set in both branches because a recycled holder keeps
        // the previous row's setting. getExtension must not return null here.
        if(document.getExtension().equals("qref") || document.getExtension().equals("help"))
            holder.doc_menu.setVisibility(View.GONE);
        else
            holder.doc_menu.setVisibility(View.VISIBLE);

        // The popup is rebuilt on every tap, so the offline item reflects the document's state at
        // that moment rather than at bind time.
        holder.doc_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, holder.doc_menu);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                // The download item is never offered from this list.
                popup.getMenu().findItem(R.id.popup_download).setVisible(false);
                // Remove Offline appears only when isDocumentOffline is true and the local
                // location is not a web link.
                if(qf.isDocumentOffline(document) && !cf.is_weblink(document.getLocationLocal()))
                    popup.getMenu().findItem(R.id.popup_offline).setVisible(true);
                else
                    popup.getMenu().findItem(R.id.popup_offline).setVisible(false);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Actions are chosen by comparing the clicked item's title text, so the
                        // titles in popup_menu must match these strings exactly for an action to
                        // run.
                        if(item.getTitle().equals("Open")){
                            qf.OpenDocumentInReader(document);
                        } else if(item.getTitle().equals("Revise")){
                            // Opens RecallActivity for this document by its local id, with
                            // GOTO_BOOK set to true.
                            Intent i=new Intent(context,RecallActivity.class);
                            i.putExtra("DOCUMENT_LOCAL_ID",document.getId());
                            i.putExtra("GOTO_BOOK",true);
                            context.startActivity(i);
                        } else if(item.getTitle().equals("Manage")){
                            // Opens ContentDetailActivity with the document's local location under
                            // filenames and its id under document_id; the location is also logged
                            // under the tag Manage Tags.
                            Intent i = new Intent(context, ContentDetailActivity.class);
                            i.putExtra("filenames", document.getLocationLocal());
                            i.putExtra("document_id", document.getId());
                            Log.d("Manage Tags",document.getLocationLocal());
                            context.startActivity(i);
                        } else if(item.getTitle().equals("Delete")){
                            // Finds the document's current position by equals, so the confirm
                            // handler knows which index to remove from the list.
                            for (int i=0;i<docs.size();i++) {
                                if(docs.get(i).equals(document)){
                                    final int documentIndex=i;
                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                    alertDialog.setTitle("Delete Document \""+document.getTitle()+"\"?");
                                    alertDialog.setMessage("This action will also delete the all pins associated. Confirm?");
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Delete",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Removes the entry from the in-memory list, then
                                                    // deletes the stored document, dismisses the dialog,
                                                    // and rebinds the whole list. Finally it sends the
                                                    // COURSE_DETAIL_REFRESH broadcast for any registered
                                                    // receiver.
                                                    docs.remove(documentIndex);
                                                    qf.deleteDocument(document);
                                                    dialog.dismiss();
                                                    notifyDataSetChanged();
                                                    context.sendBroadcast(new Intent("com.calveno.app.COURSE_DETAIL_REFRESH"));
                                                }
                                            });
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    // An exception thrown by show is caught and dropped; in that
                                    // case no dialog appears and nothing is deleted.
                                    try {
                                        alertDialog.show();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if(item.getTitle().equals("Remove Offline")){
                            // Web links are refused with a message instead of the dialog; this
                            // repeats the check that already hides the menu item for them.
                            if (!cf.is_weblink(document.getLocationLocal())) {
                                try {
                                    new BottomDialog.Builder(context)
                                            .setTitle("Remove Offline for Document \"" + document.getTitle() + "\"?")
                                            .setContent("This action will remove the files from the device but will not delete it from the cloud. Confirm?")
                                            .setPositiveText("Remove Offline")
                                            .setPositiveBackgroundColor(cf.getColor(R.color.myAccentColor))
                                            .onPositive(new BottomDialog.ButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull BottomDialog dialog) {
                                                    // Deletes only the local copy, so the entry stays in
                                                    // the list; notifyDataSetChanged rebinds every row
                                                    // so thumbnails and menus are refreshed.
                                                    qf.DeleteDocumentLocal(document);
                                                    dialog.dismiss();
                                                    notifyDataSetChanged();
                                                }
                                            }).setNegativeText("Cancel")
                                            .onNegative(new BottomDialog.ButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull BottomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }catch (Exception e){}
                            } else {
                                cf.showMessage("Cannot make weblink online only", 2);
                            }
                        }
                        // Returns true for every item, including titles matched by no branch, so
                        // the click always counts as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });
        // Tapping anywhere on the row opens the document the same way as the Open menu item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qf.OpenDocumentInReader(document);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the current list, so after a confirmed Delete the count is one lower.
        return docs.size();
    }
}
