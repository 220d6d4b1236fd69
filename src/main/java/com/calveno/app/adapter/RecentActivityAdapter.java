/*
 * Lists recently used documents as cards with title, subject name, a category label derived from
 * the extension, and a thumbnail. Tapping a card opens the document in the reader. The menu button
 * offers the same Open, Revise, Manage, Delete and Remove Offline actions as ItemListAdapter, and
 * the last two are confirmed in a dialog. A confirmed delete removes the entry from the backing
 * list, deletes it through CalvenoFunction, rebinds the list and sends a refresh broadcast.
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
import com.calveno.app.model.DocumentSubject;
import com.calveno.app.qreader.RecallActivity;
import com.calveno.app.qstudyarea.ContentDetailActivity;

import java.util.List;

public class RecentActivityAdapter extends RecyclerView.Adapter<RecentActivityAdapter.ViewHolder> {

    /**
     * Context used for inflation, popup menus, dialogs and starting the Revise and Manage
     * activities.
     */
    Context context;
    /**
     * Held without copying, so a confirmed Delete also removes the entry from the list the caller
     * passed in.
     */
    private List<Document> docs;
    DocumentSubject documentSubjects;
    CommonFunctions cf;
    CalvenoFunction qf;

    /**
     * Takes the list first and the context last, an argument order different from
     * ItemListAdapter's.
     */
    public RecentActivityAdapter(List<Document> docs,DocumentSubject documentSubjects, Context context) {
        this.docs = docs;
        this.context = context;
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
        this.documentSubjects=documentSubjects;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every entry uses the single recent activity card layout whatever the view type.
        View view = LayoutInflater.from(context).inflate(R.layout.recent_activity_card, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Replaces only the list reference and sends no change notification, so the caller must notify
     * the adapter for the new items to appear.
     */
    public void setData(List<Document> docs) {
        this.docs = docs;
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // The click listeners capture this entry, so later taps act on the document bound here.
        final Document document = getItem(position);
        holder.title.setText(docs.get(position).getTitle());
        // Shows the subject name followed by a space, or an empty string when the document has no
        // subject; this also clears text left on a recycled card.
        holder.subject.setText(docs.get(position).getSubject() != null ? docs.get(position).getSubject().getSubjectName() + " " : "");
        // Passes the fixed mode 3 to setFileImage, where ItemListAdapter passes its own layout
        // mode.
        qf.setFileImage(holder.imageView, document.getExtension(), document.getLocationLocal(), document.getLocationImageLocal(), 3);
        String type = "";
        // Picks the category by substring checks, and the first match wins. JPG or jpg, png or mp4
        // give Multimedia; then pdf, epub or dir give Book / Course; then qquiz gives Quiz; then
        // http gives Weblink. Anything else, for example txt, leaves the label empty.
        if (docs.get(position).getExtension().contains("JPG") || docs.get(position).getExtension().contains("jpg") || docs.get(position).getExtension().contains("png") || docs.get(position).getExtension().contains("mp4")) {
            type = "| Multimedia";
        } else if (docs.get(position).getExtension().contains("pdf") || docs.get(position).getExtension().contains("epub") || docs.get(position).getExtension().contains("dir")) {
            type = "| Book / Course";
        }else if (docs.get(position).getExtension().contains("qquiz")) {
            type = "| Quiz";
        }else if (docs.get(position).getExtension().contains("http")) {
            type = "| Weblink";
        }
        // Always set, even to the empty string, so a recycled card drops its old label.
        holder.type.setText(type);
        // Tapping the card opens the document in the reader, the same as the Open menu item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qf.OpenDocumentInReader(document);
            }
        });
        // The popup is built again on each tap, so the Remove Offline item reflects the document's
        // state at that moment.
        holder.doc_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, holder.doc_menu);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                // The download item is never offered from this list.
                popup.getMenu().findItem(R.id.popup_download).setVisible(false);
                // Remove Offline is shown only when the document has a local copy and its local
                // location is not a web link.
                if (qf.isDocumentOffline(document) && !cf.is_weblink(document.getLocationLocal()))
                    popup.getMenu().findItem(R.id.popup_offline).setVisible(true);
                else
                    popup.getMenu().findItem(R.id.popup_offline).setVisible(false);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        // Dispatch compares the clicked item's title text, so the titles in
                        // popup_menu must match these strings exactly for an action to run.
                        if (item.getTitle().equals("Open")) {
                            qf.OpenDocumentInReader(document);
                        }else if(item.getTitle().equals("Revise")){
                            // Opens RecallActivity for this document's local id, with GOTO_BOOK
                            // set to true.
                            Intent i=new Intent(context,RecallActivity.class);
                            i.putExtra("DOCUMENT_LOCAL_ID",document.getId());
                            i.putExtra("GOTO_BOOK",true);
                            context.startActivity(i);
                        } else if(item.getTitle().equals("Manage")){
                            // Opens ContentDetailActivity with the local location under filenames
                            // and the id under document_id, logging the location under the tag
                            // Manage Tags.
                            Intent i = new Intent(context, ContentDetailActivity.class);
                            i.putExtra("filenames", document.getLocationLocal());
                            i.putExtra("document_id", document.getId());
                            Log.d("Manage Tags",document.getLocationLocal());
                            context.startActivity(i);
                        } else if(item.getTitle().equals("Delete")){
                            // Locates the document in the current list by equals, so the confirm
                            // handler can remove it by index.
                            for (int i=0;i<docs.size();i++) {
                                if(docs.get(i).equals(document)){
                                    final int documentIndex=i;
                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                    alertDialog.setTitle("Delete Document \""+document.getTitle()+"\"?");
                                    alertDialog.setMessage("This action will also delete the all pins associated. Confirm?");
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Delete",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Removes the entry from the list, then deletes the
                                                    // stored document, dismisses the dialog and rebinds
                                                    // every card. It then sends COURSE_DETAIL_REFRESH
                                                    // for any registered receiver.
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
                                    // If show throws, the exception is ignored; no dialog appears
                                    // and nothing is deleted.
                                    try {
                                        alertDialog.show();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (item.getTitle().equals("Remove Offline")) {
                            // Web links get a message instead of the confirmation dialog, matching
                            // the check that already hides this item for them.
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
                                                    // Removes only the local copy; the entry stays
                                                    // listed, and the full rebind refreshes its
                                                    // thumbnail and menu state.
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
                                } catch (Exception e) {
                                }
                            } else {
                                cf.showMessage("Cannot make weblink online only", 2);
                            }
                        }
                        // Reports every click as handled, including titles matched by no branch.
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reflects the current list, so the count drops by one after a confirmed Delete.
        return docs.size();
    }

    /**
     * Returns the entry at position in the current list; position must lie between 0 and size
     * minus 1.
     */
    public Document getItem(int position) {
        return docs.get(position);
    }

    /**
     * Caches the card's title, subject, type label, thumbnail and menu button views, found once
     * when the card is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subject;
        TextView type;
        ImageView imageView;
        ImageView doc_menu;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.recent_title);
            subject = view.findViewById(R.id.subject_names);
            type = view.findViewById(R.id.type);
            imageView = view.findViewById(R.id.img_thumbnail);
            doc_menu = view.findViewById(R.id.doc_menu);
        }
    }
}
