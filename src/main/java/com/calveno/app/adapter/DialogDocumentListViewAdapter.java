/*
 * Backs a dialog's document list with a search filter. AllDocuments keeps the list that was passed
 * in, while Documents is a separate copy that rows are drawn from. filter rebuilds the shown copy
 * from qf.SearchDocuments and appends every document from the full list whose extension is qref.
 * SetData replaces only the shown copy.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DialogDocumentListViewAdapter extends BaseAdapter {
    private Context context;
    private List<Document> Documents;
    private List<Document> AllDocuments;
    private LayoutInflater inflater = null;
    int i = 0;
    CommonFunctions cf;
    CalvenoFunction qf;

    public DialogDocumentListViewAdapter(Context context, List<Document> Documents) {
        this.context = context;

        // Because Documents is its own copy, clearing it in filter leaves the caller's full list
        // intact.
        AllDocuments = Documents;
        this.Documents = new ArrayList<Document>();
        this.Documents.addAll(AllDocuments);

        cf = new CommonFunctions(context);
        qf=new CalvenoFunction(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return Documents.size();
    }


    /**
     * Only the shown list changes and no redraw is requested, so the view updates on the next
     * notifyDataSetChanged.
     */
    public void SetData(List<Document> data){
        this.Documents.clear();
        this.Documents.addAll(data);
    }

    @Override
    public Document getItem(int position) {
        return Documents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // A new row also hides the description view once. A recycled row was created here, so it
        // keeps that view hidden.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.reader_linearunit, null);
            final ViewHolder holder = new ViewHolder();

            holder.text = (TextView) vi.findViewById(R.id.doc_name);
            holder.image = (ImageView) vi.findViewById(R.id.doc_img);
            vi.findViewById(R.id.doc_description).setVisibility(View.GONE);



            if (Documents.size() <= 0) {
                holder.text.setText("No Data");

            } else {
                // Set the results into TextViews
                Document document =   Documents.get(position);
                holder.text.setText(document.getTitle());
                // The qref icon is loaded first as the default. If qf.setFileImage throws, the
                // catch loads that icon again.
                Picasso.with(context).load(R.drawable.ic_format_qref).into(holder.image);
                try {
                    qf.setFileImage(holder.image, document.getExtension(), document.getLocationLocal(),document.getLocationImageLocal(),1);
                }
                catch (Exception e){
                    Picasso.with(context).load(R.drawable.ic_format_qref).into(holder.image);
                }

            }
            vi.setTag(holder);
        } else {

            // A recycled row reuses its holder and is filled the same way as a new one.
            final ViewHolder holder = (ViewHolder) vi.getTag();
            Document document =   Documents.get(position);
            holder.text.setText(document.getTitle());
            Picasso.with(context).load(R.drawable.ic_format_qref).into(holder.image);
            try {
                qf.setFileImage(holder.image, document.getExtension(), document.getLocationLocal(),document.getLocationImageLocal(),1);
            }
            catch (Exception e){
                Picasso.with(context).load(R.drawable.ic_format_qref).into(holder.image);
            }

        }

        return vi;
    }

    // Filter

    public void filter(String charText) {
        // Lower-casing uses the default locale before the text is passed to the search.
        charText = charText.toLowerCase();
        Log.d("DialogFilter", charText);
        Log.d("DialogFilterAllD", ""+AllDocuments.size());
        Log.d("DialogFilterD", ""+Documents.size());

        // The shown list is cleared first so that each call rebuilds it from scratch, not on top
        // of an earlier result.
        Documents.clear();
        if (charText.length() == 0) {
            // when Search box is empty
            Documents.addAll(AllDocuments);
        } else {
            // when Search box have something
            Documents.addAll(qf.SearchDocuments(charText));

            // Every qref document in the full list is appended whatever the query, after the
            // search results.
            for (Document doc : AllDocuments) {
                if (doc.getExtension().equals("qref")) {
                    Documents.add(doc);
                }
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Caches the title and icon views of one row in the view tag.
     */
    public static class ViewHolder {
        public TextView text;
        public ImageView image;
    }
}
