package com.calveno.app.qreader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentFile;
import com.woxthebox.draglistview.DragItemAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentReaderFragment extends Fragment {

    private Context context;

    CalvenoFunction qf;
    CommonFunctions cf;
    Document Doc;
    DocumentFile DocFile;

    /**
     * Local location of the section currently open. Delete compares against it to refuse removing
     * that section.
     */
    private String FILE_LOCATION="";

    /**
     * Adapter for the draggable list of a document's sections (its DocumentFile records). Each
     * item is a pair of (load-time index, title). Titles act as the key that links a list row back
     * to its DocumentFile, so two sections with the same title always resolve to the first match
     * in docFiles.
     */
    public class DocumentFileAdapterI extends DragItemAdapter<Pair<Long, String>, DocumentFileAdapterI.ViewHolder> {
        Context context;
        Document doc;
        Dialog parentdialog;
        List<DocumentFile> docFiles;
        com.calveno.app.function.CalvenoFunction qf;
        CommonFunctions cf;
        private int mLayoutId;
        private int mGrabHandleId;

        public DocumentFileAdapterI(Context context, Document document, Dialog parentdialog) {
            this.context = context;
            this.doc=document;
            this.parentdialog=parentdialog;
            this.qf=new com.calveno.app.function.CalvenoFunction(context);
            cf=new CommonFunctions(context);
            // Stable ids let the drag list follow an item as it moves. getUniqueItemId supplies
            // them from the pair's first value.
            setHasStableIds(true);
            mLayoutId = R.layout.edit_list_item_sections;
            mGrabHandleId = R.id.reorder_handle;
            // When doc is null, nothing is loaded and the item list is never set.
            updateData();
        }

        /**
         * Reloads docFiles in query order and rebuilds the items. Ids restart at 0 on every
         * reload. For three sections A, B, C this gives (0,A), (1,B), (2,C), so a drag done before
         * a rename or delete is lost.
         */
        private void updateData() {
            if (doc != null) {
                docFiles = qf.ListDocumentFilesByDocument(doc);
                List<Pair<Long, String>> mItemArray = new ArrayList<>();
                for (int i = 0; i < docFiles.size(); i++) {
                    Log.d("DocFilesAdapter",docFiles.get(i).getTitle());
                    mItemArray.add(new Pair<>((long)i, docFiles.get(i).getTitle()));
                }
                setItemList(mItemArray);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            // mItemList follows the on-screen (dragged) order, while docFiles keeps query order.
            // The two agree only until the first drag.
            String text = mItemList.get(position).second;
            Log.d("DocFilesAdapter2",text);
            holder.item_name.setText(text);
            holder.item_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, not bind time, so a rebind after a reorder uses the
                    // current title at this position.
                    String text = mItemList.get(position).second;
                    // after a drag the item order can differ from docFiles, so match by title
                    if(!docFiles.get(position).getTitle().equals(text)){
                        for(int i=0;i<docFiles.size();i++) {
                            if (docFiles.get(i).getTitle().equals(text)) {
                                DocFile=docFiles.get(i);
                                QdocSave();
                                // A section whose location belongs to a Document with extension
                                // "dir" opens as a folder in the reader instead of as a file.
                                Document docExist=qf.getDocumentbyLocation(docFiles.get(i).getFileLocationLocal(),docFiles.get(i).getFileLocationRemote());
                                if(docExist!=null&&docExist.getExtension().equals("dir")){
                                    qf.OpenDocumentInReader(docExist);
                                    HideLeftNavigationBar();
                                }else {
                                    OpenDocumentFile(docFiles.get(i),null);
                                    HideLeftNavigationBar();
                                }
                                break;
                            }
                        }
                    }else{
                        DocFile=docFiles.get(position);
                        QdocSave();
                        Document docExist=qf.getDocumentbyLocation(docFiles.get(position).getFileLocationLocal(),docFiles.get(position).getFileLocationRemote());
                        if(docExist!=null&&docExist.getExtension().equals("dir")){
                            qf.OpenDocumentInReader(docExist);
                            HideLeftNavigationBar();
                        }else {
                            String document_location = docFiles.get(position).getFileLocationLocal();
                            // Pages on the site open in the web view with the remember-me code
                            // appended. "…/page" becomes "…/page?rememberme=CODE", and
                            // "…/page?a=1" becomes "…/page?a=1&rememberme=CODE".
                            if (document_location.startsWith(qf.getWebsiteUrl(true)) || document_location.startsWith(qf.getWebsiteUrl(false))) {
                                cf.WebViewActivity("Calveno", document_location + (document_location.contains("?") ? "&" : "?") + "rememberme=" + qf.getRemembermeCode());
                            } else {
                                OpenDocumentFile(docFiles.get(position), null);
                            }
                            HideLeftNavigationBar();
                        }
                    }
                }
            });
            String text2=mItemList.get(position).second;
            // Looked up by title for the same reason as the click handler. The preview icon is
            // chosen from the extension of the local location.
            for(int i=0;i<docFiles.size();i++){
                if(docFiles.get(i).getTitle().equals(text2)){
                    qf.setFileImage(holder.item_preview,cf.get_file_ext(docFiles.get(i).getFileLocationLocal()),docFiles.get(i).getFileLocationLocal(),"",1);
                    break;
                }
            }

            holder.item_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, holder.item_more);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu_edit_sections, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu entries are matched by their visible title, so changing the
                            // labels in popup_menu_edit_sections breaks both branches.
                            if (item.getTitle().equals("Rename")) {
                                // Captured when the menu entry is picked. The OK handler uses this
                                // name, not the current row, to find the record.
                                final String original_name=mItemList.get(position).second;
                                AlertDialog.Builder alert = new AlertDialog.Builder(context,R.style.FloatingDialog);

                                TextView  title=new TextView(context);
                                title.setText("Rename Section");
                                title.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TitleSize));
                                title.setPadding(10, 10, 10, 10);
                                alert.setCustomTitle(title);

                                final EditText input = new EditText(context);
                                input.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setHintTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setText(mItemList.get(position).second);
                                alert.setView(input);

                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if(!docFiles.get(position).getTitle().equals(original_name)){
                                            for(int i=0;i<docFiles.size();i++) {
                                                if (docFiles.get(i).getTitle().equals(original_name)) {
                                                    // Fetches the stored record by id, so the title
                                                    // change is applied to the persisted DocumentFile
                                                    // rather than the cached list entry.
                                                    DocumentFile document = com.orm.SugarRecord.findById(DocumentFile.class, docFiles.get(i).getId());
                                                    document.setTitle(input.getText().toString());
                                                    updateData();
                                                    notifyDataSetChanged();
                                                    UpdateFragment(false);
                                                    qf.UpdateDocumentFile(document);
                                                    break;
                                                }
                                            }
                                        }else{
                                            DocumentFile document = com.orm.SugarRecord.findById(DocumentFile.class, docFiles.get(position).getId());
                                            document.setTitle(input.getText().toString());
                                            updateData();
                                            notifyDataSetChanged();
                                            UpdateFragment(false);
                                            qf.UpdateDocumentFile(document);
                                        }
                                    }
                                });

                                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                                alert.show();
                            }else if (item.getTitle().equals("Delete")) {
                                // Same title-based lookup as rename. Only the first section with
                                // this title is deleted.
                                final String original_name=mItemList.get(position).second;
                                final AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.FloatingDialog);

                                TextView title=new TextView(context);
                                title.setText("Delete Section?");
                                title.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TitleSize));
                                title.setPadding(10, 10, 10, 10);
                                alert.setCustomTitle(title);

                                TextView input = new TextView(context);
                                input.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setHintTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setText("Are you sure you want to delete \"" + original_name + "\"");
                                input.setPadding(10, 10, 10, 10);
                                alert.setView(input);

                                alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (!docFiles.get(position).getTitle().equals(original_name)) {
                                            for (int i = 0; i < docFiles.size(); i++) {
                                                if (docFiles.get(i).getTitle().equals(original_name)) {
                                                    // The section open in the reader can't be deleted.
                                                    // The user gets a message instead, and nothing
                                                    // changes.
                                                    if(!docFiles.get(i).getFileLocationLocal().equals(FILE_LOCATION)){
                                                        // The file on disk is removed only when it lies
                                                        // under download_path + "userfiles/" + Doc id + "/".
                                                        // Sections stored elsewhere lose only their record.
                                                        // Doc must be non-null here, or this line throws.
                                                        if(docFiles.get(i).getFileLocationLocal().contains(qf.get_download_path()+"userfiles/"+Doc.getId()+"/")) {
                                                            File file = new File(docFiles.get(i).getFileLocationLocal());
                                                            file.delete();
                                                        }
                                                        DocumentFile document = com.orm.SugarRecord.findById(DocumentFile.class, docFiles.get(i).getId());
                                                        qf.deleteDocumentFile(document);
                                                        updateData();
                                                        notifyDataSetChanged();
                                                        UpdateFragment(false);
                                                        qf.UpdateDocumentFile(document);
                                                    }else{
                                                        cf.showMessage("Cannot delete opened section",2);
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            if(!docFiles.get(position).getFileLocationLocal().equals(FILE_LOCATION)){
                                                if(docFiles.get(position).getFileLocationLocal().contains(qf.get_download_path()+"userfiles/"+Doc.getId()+"/")) {
                                                    File file = new File(docFiles.get(position).getFileLocationLocal());
                                                    file.delete();
                                                }
                                                DocumentFile document = com.orm.SugarRecord.findById(DocumentFile.class, docFiles.get(position).getId());
                                                qf.deleteDocumentFile(document);
                                                updateData();
                                                notifyDataSetChanged();
                                                UpdateFragment(false);
                                                qf.UpdateDocumentFile(document);
                                            }else{
                                                cf.showMessage("Cannot delete opened section",2);
                                            }
                                        }
                                    }
                                });

                                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                                alert.show();
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            // The more (rename/delete) menu is hidden when doc is not a user directory.
            if(!qf.is_user_directory(doc)){
                holder.item_more.setVisibility(View.GONE);
            }

            // The row is tagged with its title as it was when bound.
            holder.itemView.setTag(text);
        }

        /**
         * Returns the load-time index, which stays with the item while it is dragged.
         */
        @Override
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }

        public class ViewHolder extends DragItemAdapter.ViewHolder {
            public TextView item_name;
            public ImageView item_more;
            public ImageView item_preview;

            public ViewHolder(final View itemView) {
                // Dragging starts from the reorder_handle view. The false argument means a long
                // press on the row does not start a drag.
                super(itemView, mGrabHandleId, false);
                item_name = (TextView) itemView.findViewById(R.id.item_name);
                item_more = (ImageView) itemView.findViewById(R.id.item_more);
                item_preview = (ImageView) itemView.findViewById(R.id.item_preview);
            }

            @Override
            public void onItemClicked(View view) {
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Consumes the long click so it does nothing further on the row.
                return true;
            }
        }
    }

}
