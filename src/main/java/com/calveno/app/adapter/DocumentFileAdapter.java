/*
 * Backs a drag-reorderable list of the files that belong to one document, each row showing a title
 * with rename and delete icons. The constructor fetches the files for the document through qf, and
 * updateData turns them into (index, title) pairs that become the drag base class's item list. The
 * rename and delete actions look the chosen title up in docFiles and change or delete the first
 * file whose title matches. They then call updateData and notifyDataSetChanged, so the list is
 * rebuilt from a fresh query. docFiles and the base class's mItemList are built together in
 * updateData, so a row's position and id match its index in docFiles.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class DocumentFileAdapter extends DragItemAdapter<Pair<Long, String>, DocumentFileAdapter.ViewHolder> {

    /**
     * The layout inflated for every row, and the id of the view inside it that starts a drag; both
     * are fixed in the constructor.
     */
    private int mLayoutId;
    private int mGrabHandleId;
    CommonFunctions cf;
    Context context;
    CalvenoFunction qf;
    Document doc;
    /**
     * The files of doc as last returned by the query in updateData; the rename and delete
     * callbacks search this list by title.
     */
    List<DocumentFile> docFiles;

    public DocumentFileAdapter(Context context, Document doc) {
        this.context = context;
        this.doc = doc;
        qf = new CalvenoFunction(context);
        cf = new CommonFunctions(context);
        // Stable ids need getUniqueItemId to return a steady id per item. Here that id is the
        // file's index in docFiles, so ids are unique within one rebuild but shift after a delete.
        setHasStableIds(true);
        mLayoutId = R.layout.edit_list_item;
        mGrabHandleId = R.id.reorder_handle;
        updateData();
    }

    /**
     * Replaces the whole item list. Each file becomes a pair of its index and its title, so three
     * files get the ids 0, 1 and 2 in query order.
     */
    private void updateData(){
        docFiles = qf.ListDocumentFilesByDocument(doc);
        ArrayList<Pair<Long, String>> mItemArray = new ArrayList<>();
        for(int i = 0; i < docFiles.size();i++){
            Log.d("DocFilesAdapter",docFiles.get(i).getTitle());
            mItemArray.add(new Pair<>(Long.valueOf(i), docFiles.get(i).getTitle()));
        }
        setItemList(mItemArray);
    }
    @Override
    public DocumentFileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        return new DocumentFileAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DocumentFileAdapter.ViewHolder holder, final int position) {
        // The base drag adapter binds its own state first; the row text comes from the same
        // mItemList that it keeps.
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).second;
        Log.d("DocFilesAdapter2",text);
        holder.item_name.setText(text);
        holder.item_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at click time rather than the bound position,
                // because a drag can move the row after binding. NO_POSITION means the row has no
                // place in the adapter right now, so the click is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                String name = mItemList.get(pos).second;
                for(int i = 0; i < docFiles.size();i++){
                    if(docFiles.get(i).getTitle().equals(name)){
                        break;
                    }
                }
            }
        });

        holder.item_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set up the input
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // The title is captured when the dialog opens and is used later to find the file,
                // so the rename works by title and not by position.
                final String original_name = mItemList.get(pos).second;
                AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.FloatingDialog);

                TextView myMsg = new TextView(context);
                myMsg.setText("Rename Section");
                myMsg.setTextColor(ContextCompat.getColor(context,R.color.myTextTitleColor));
                myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TitleSize));
                myMsg.setPadding(10,10,10,10);
                builder.setCustomTitle(myMsg);

                final EditText input = new EditText(context);
                input.setTextColor(ContextCompat.getColor(context,R.color.myTextTitleColor));
                input.setHintTextColor(ContextCompat.getColor(context,R.color.myTextTitleColor));
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // The field is prefilled with the current title so the user edits it in place.
                input.setText(original_name);

                builder.setView(input);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the first file whose title equals the original is renamed; when two
                        // files share a title, the later one is left unchanged.
                        for(int i =0 ; i < docFiles.size(); i ++){
                            if(docFiles.get(i).getTitle().equals(original_name)){
                                docFiles.get(i).setTitle(input.getText().toString());
                                // The item list is rebuilt from a new query instead of being
                                // edited in mItemList, then the whole list is redrawn.
                                updateData();
                                notifyDataSetChanged();
                                break;
                            }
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
            }
        });

        holder.item_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // As with rename, the file is found by the title shown when the dialog opened.
                final String original_name = mItemList.get(pos).second;
                AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.FloatingDialog);

                TextView myMsg = new TextView(context);
                myMsg.setText("Delete Section?");
                myMsg.setTextColor(ContextCompat.getColor(context,R.color.myTextTitleColor));
                myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TitleSize));
                myMsg.setPadding(10,10,10,10);
                builder.setCustomTitle(myMsg);

                final TextView DialogMessage = new TextView(context);
                DialogMessage.setTextColor(ContextCompat.getColor(context,R.color.myTextTitleColor));
                DialogMessage.setHintTextColor(ContextCompat.getColor(context,R.color.myTextTitleColor));
                DialogMessage.setInputType(InputType.TYPE_CLASS_TEXT);
                DialogMessage.setText("Are you sure you want to delete \"" + original_name + "\"");
                DialogMessage.setPadding(10,10,10,10);
                builder.setView(DialogMessage);
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for(int i =0 ; i < docFiles.size(); i ++){
                            // Deletes only the first title match and then reloads, so the
                            // remaining files are re-indexed. After deleting the middle one of
                            // three files, the ids become 0 and 1.
                            if(docFiles.get(i).getTitle().equals(original_name)){
                                docFiles.get(i).Delete();
                                updateData();
                                notifyDataSetChanged();
                                break;
                            }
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
            }
        });
        // Tags the row view with its title.
        holder.itemView.setTag(text);
    }

    @Override
    public long getUniqueItemId(int position) {
        // Returns the index assigned in updateData, which the stable-id setting relies on.
        return mItemList.get(position).first;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView item_name;
        public ImageView item_edit;
        public ImageView item_delete;

        public ViewHolder(final View itemView) {
            // The adapter's grab handle id marks the view that starts a drag; false turns off
            // starting a drag by long press.
            super(itemView, mGrabHandleId, false);
            item_name = (TextView) itemView.findViewById(R.id.item_name);
            item_edit = (ImageView) itemView.findViewById(R.id.item_edit);
            item_delete = (ImageView) itemView.findViewById(R.id.item_delete);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }

}
