/*
 * Supplies a drag-reorderable list of subject names. Each row shows the name greyed when the
 * subject is archived, plus a menu button for rename, archive or unarchive, and delete. updateData
 * rebuilds the rows from qf.ListSubjectArray(2); it runs from the constructor and again after
 * every rename, archive, unarchive and delete, each time followed by notifyDataSetChanged. Every
 * action looks the subject up again by its name through qf.getSubject, so names act as keys.
 * Archive and delete are refused for the subject whose name matches qf.getSelectedSubject(), and
 * rename and delete both set the "NavUpdated" preference to false.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.DocumentSubject;
import com.woxthebox.draglistview.DragItemAdapter;

import fr.maxcom.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row is a Pair<Long, String>: first is the id returned by getUniqueItemId, and second is the
 * subject name that is shown and used as the key for every lookup.
 */
public class SubjectAdapter extends DragItemAdapter<Pair<Long, String>, SubjectAdapter.ViewHolder> {

    /**
     * The layout inflated for each row in onCreateViewHolder; it is set in the constructor before
     * any view holder is built.
     */
    private int mLayoutId;
    /**
     * View id of the drag handle inside that layout, passed to each ViewHolder's super
     * constructor.
     */
    private int mGrabHandleId;
    Context context;
    /**
     * Listing, lookup by name, rename, delete and the currently selected subject all go through
     * this object.
     */
    CalvenoFunction qf;
    /**
     * Used to set the "NavUpdated" preference and to show the messages that refuse an archive or
     * delete.
     */
    CommonFunctions cf;

    public SubjectAdapter(Context context) {
        this.context = context;
        qf = new CalvenoFunction(context);
        cf = new CommonFunctions(context);
        // Stable ids come from getUniqueItemId, so a row keeps its identity across rebinds and
        // moves.
        setHasStableIds(true);
        mLayoutId = R.layout.edit_list_item_subject;
        mGrabHandleId = R.id.reorder_handle;
        // The list is loaded last, after the layout and handle ids are in place.
        updateData();
    }

    /**
     * Ids are list indexes at load time, so every reload renumbers them: subjects A, B, C get ids
     * 0, 1, 2, and after B is deleted and the list reloaded, C gets id 1.
     */
    private void updateData() {
        List<String> ListArray;
        // Row order follows the order of the returned list.
        ListArray = qf.ListSubjectArray(2);

        ArrayList<Pair<Long, String>> mItemArray;

        mItemArray = new ArrayList<>();
        for (int i = 0; i < ListArray.size(); i++) {
            mItemArray.add(new Pair<>((long) i, ListArray.get(i)));
        }
        // Replaces mItemList wholesale; subjectExists and the click handlers read from it.
        setItemList(mItemArray);

    }

    @Override
    public SubjectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new SubjectAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SubjectAdapter.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // The name doubles as the lookup key for qf.getSubject and as the row's view tag.
        final String text = mItemList.get(position).second;
        holder.subject_name.setText(text);
        // Looked up on every bind, so the colour reflects the archived flag at bind time; both
        // branches set a colour because a recycled row would otherwise keep its previous one.
        DocumentSubject dcs = qf.getSubject(text);
        if (dcs.isArchived()) {
            Log.d("archivedList", "archived : " + text);
            holder.subject_name.setTextColor(ContextCompat.getColor(context, R.color.myTextInputHintColor));
        } else {
            holder.subject_name.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
        }
        // Rows named exactly "All Subjects" or "All" get no menu, so they can't be renamed,
        // archived or deleted here; every other row has its click listener set again on each bind.
        if (text.equals("All Subjects") || text.equals("All")) {
            // no edit , delete button
            holder.subject_menu.setVisibility(View.GONE);
        } else {
            holder.subject_menu.setVisibility(View.VISIBLE);

            holder.subject_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // popup menu with Rename, Archive and Delete
                    PopupMenu popup = new PopupMenu(context, holder.subject_menu);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.edit_subjects, popup.getMenu());

                    // The name is read at click time from mItemList at the holder's current position.
                    final String original_name = mItemList.get(holder.getAdapterPosition()).second;
                    // Rechecked at click time, so the menu follows the current archived flag
                    // rather than the one from the last bind.
                    DocumentSubject dcs = qf.getSubject(original_name);
                    // For an archived subject the archive item is retitled "Unarchive"; because
                    // the listener below dispatches on titles, that item then reaches the
                    // Unarchive branch instead of Archive.
                    if (dcs.isArchived()) {
                        for (int i = 0; i < popup.getMenu().size(); i++) {
                            if (popup.getMenu().getItem(i).getItemId() == R.id.popup_archive) {
                                //this is archive
                                popup.getMenu().getItem(i).setTitle("Unarchive");
                            }
                        }
                    }
                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Dispatch is by exact title text, so it relies on the menu titles
                            // being "Rename", "Archive" and "Delete"; an item with any other title
                            // matches no branch and does nothing.
                            if (item.getTitle().equals("Rename")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FloatingDialog);
                                TextView titleView = new TextView(context);
                                titleView.setText("Rename Subject");
                                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TitleSize));
                                titleView.setPadding(10, 10, 10, 10);
                                builder.setCustomTitle(titleView);

                                // Set up the input
                                final EditText input = new EditText(context);
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                // Prefilled with the current name so the user edits it instead of
                                // retyping it.
                                input.setText(original_name);
                                builder.setView(input);

                                // Set up the buttons
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // rename only when the name changed
                                        if (original_name.equals(input.getText().toString())) {
                                            dialog.dismiss();
                                        } else if (!subjectExists(input.getText().toString())) {
                                            // Reached only when the text differs from the old name
                                            // and no loaded row has it exactly; the check is
                                            // case-sensitive, so "Math" is allowed beside "math".
                                            DocumentSubject dcs = qf.getSubject(original_name);
                                            qf.renameSubject(dcs, input.getText().toString());
                                            //if any of the nav item is selected, that should be changed too
                                            cf.setSharedPreferencesBoolean("NavUpdated", false);
                                            dialog.dismiss();
                                            // Reload then notify, so the renamed row is rebuilt
                                            // from fresh data and the ids are renumbered by index.
                                            updateData();
                                            notifyDataSetChanged();
                                        } else {

                                            // Shown when the typed name exactly matches another
                                            // row, for example renaming "Physics" to an existing
                                            // "Chemistry".
                                            Toast t = Toast.makeText(context, "Subject \"" + input.getText().toString() + "\" already exists", Toast.LENGTH_SHORT);
                                            t.show();
                                        }
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            } else if (item.getTitle().equals("Archive")) {

                                // The name is compared with the selected subject; a match shows a
                                // message instead of the confirmation dialog.
                                DocumentSubject opened_subject = qf.getSelectedSubject();
                                if (original_name.equals(opened_subject.getSubjectName())) {
                                    //cannot archive
                                    cf.showMessage("Cannot Archive opened Subject", 2);
                                } else {


                                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FloatingDialog);
                                    TextView titleView = new TextView(context);
                                    titleView.setText("Archive Subject?");
                                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TitleSize));
                                    titleView.setPadding(10, 10, 10, 10);
                                    builder.setCustomTitle(titleView);

                                    // Set up the message
                                    TextView input = new TextView(context);
                                    input.setText("Are you sure you want to Archive \"" + original_name + "\"");
                                    input.setPadding(10, 10, 10, 10);
                                    builder.setView(input);

                                    // Set up the buttons
                                    builder.setPositiveButton("Archive", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DocumentSubject dcs = qf.getSubject(original_name);
                                            // The flag is set on the object returned by
                                            // getSubject; the reload and notify then rebind the
                                            // rows, and each row re-reads the flag through
                                            // getSubject to pick its colour.
                                            dcs.setArchived(true);
                                            updateData();
                                            notifyDataSetChanged();
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    builder.show();
                                }
                            } else if (item.getTitle().equals("Unarchive")) {
                                // Unlike archive and delete, this needs no confirmation and is
                                // allowed even for the selected subject.
                                DocumentSubject dcs = qf.getSubject(original_name);
                                dcs.setArchived(false);
                                updateData();
                                notifyDataSetChanged();
                            } else if (item.getTitle().equals("Delete")) {

                                // The same selected-subject guard as for archive, applied before
                                // the confirmation dialog opens.
                                DocumentSubject opened_subject = qf.getSelectedSubject();
                                if (original_name.equals(opened_subject.getSubjectName())) {
                                    //cannot delete
                                    cf.showMessage("Cannot Delete opened Subject", 2);
                                } else {


                                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FloatingDialog);
                                    TextView titleView = new TextView(context);
                                    titleView.setText("Delete Subject?");
                                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TitleSize));
                                    titleView.setPadding(10, 10, 10, 10);
                                    builder.setCustomTitle(titleView);

                                    // Set up the message
                                    TextView input = new TextView(context);
                                    input.setText("Are you sure you want to delete \"" + original_name + "\"");
                                    input.setPadding(10, 10, 10, 10);
                                    builder.setView(input);

                                    // Set up the buttons
                                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DocumentSubject dcs = qf.getSubject(original_name);
                                            // After the delete, "NavUpdated" is set to false as
                                            // for rename, and the list is reloaded without the
                                            // subject.
                                            qf.deleteSubject(dcs);
                                            //if any of the nav item is selected, that should be changed too
                                            cf.setSharedPreferencesBoolean("NavUpdated", false);
                                            updateData();
                                            notifyDataSetChanged();
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    builder.show();
                                }
                            }
                            // Every branch ends here; false reports the menu click as not
                            // consumed.
                            return false;
                        }
                    });
                    //noinspection RestrictedApi
                    popup.show();
                }
            });
        }

        // Tags the row view with its subject name.
        holder.itemView.setTag(text);
    }

    @Override
    public long getUniqueItemId(int position) {
        // Returns the index assigned by updateData, not an id read from the subject.
        return mItemList.get(position).first;
    }

    /**
     * Linear, case-sensitive scan of the rows currently loaded; only names in the list from
     * ListSubjectArray(2) are checked.
     */
    private boolean subjectExists(String name) {
        for (Pair<Long, String> item : mItemList) {
            if (item.second.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView subject_name;
        public ImageView subject_menu;

        public ViewHolder(final View itemView) {
            // The handle id marks the view that starts a drag; false is passed as the long-press
            // flag, so a long press on the row itself does not start one.
            super(itemView, mGrabHandleId, false);
            subject_name = itemView.findViewById(R.id.item_name);
            // This default colour is overwritten on every bind by the archived check.
            subject_name.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
            subject_menu = itemView.findViewById(R.id.item_menu);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Long clicks report true and plain clicks do nothing, so a row acts only through its
            // menu and handle.
            return true;
        }
    }


}
