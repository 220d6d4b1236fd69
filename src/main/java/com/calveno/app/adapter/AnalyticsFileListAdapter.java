/*
 * Fills a ListView with analytics items, each row showing a title, the time spent in seconds and a
 * file icon. Rows are recycled through a ViewHolder kept in the view tag. The icon is set by
 * qf.setFileImage with the file's extension and location, plus the document's local image location
 * when a document is attached.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.uimodel.AnalyticsFileItem;

import java.util.List;

public class AnalyticsFileListAdapter extends BaseAdapter {

Context context;
    List<AnalyticsFileItem> analyticsitems;
    CalvenoFunction qf;
    CommonFunctions cf;

public AnalyticsFileListAdapter(Context context, List<AnalyticsFileItem> analyticsitems){
        this.context=context;
        this.analyticsitems=analyticsitems;
        qf=new CalvenoFunction(context);
        cf=new CommonFunctions(context);

        }
@Override
public AnalyticsFileItem getItem(int i) {
        return analyticsitems.get(i);
        }

@Override
public long getItemId(int i) {
        // The position is used as the id, so ids shift whenever the list changes.
        return i;
        }

@Override
public int getCount() {
        return analyticsitems.size();
        }

@Override
public View getView(int position, View convertView, ViewGroup parent) {

        final AnalyticsFileItem item=getItem(position);
        ViewHolder holder=null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated only when no recycled view is offered. Otherwise the holder saved in
        // the tag gives the cached child views.
        if(convertView==null){

        // Inflating with a null parent means the row's root layout_ attributes are not applied.
        convertView = inflater.inflate(R.layout.analytics_filelist_item, null);
        holder = new AnalyticsFileListAdapter.ViewHolder();
        holder.doc_name=(TextView)convertView.findViewById(R.id.doc_name);
        holder.doc_img=(ImageView)convertView.findViewById(R.id.doc_img);
        holder.doc_description=(TextView)convertView.findViewById(R.id.doc_description);
        convertView.setTag(holder);
        }else{
        holder = (AnalyticsFileListAdapter.ViewHolder) convertView.getTag();
        }


        holder.doc_name.setText(item.getTitle());
        // The seconds value is joined to text, e.g. a time spent of 45 shows "45 secs".
        holder.doc_description.setText(item.getTimeSpent()+" secs");

        // Only an item with an attached document passes its local image location. Otherwise null
        // goes in that argument.
        if(item.getDoc()!=null){
                qf.setFileImage(holder.doc_img, cf.get_file_ext(item.getFileLocation()), item.getFileLocation(),item.getDoc().getLocationImageLocal(),1);
        }else{
                qf.setFileImage(holder.doc_img, cf.get_file_ext(item.getFileLocation()), item.getFileLocation(),null,1);
        }
        return convertView;
        }

/**
 * Caches the three child views so a recycled row skips the findViewById lookups.
 */
private class ViewHolder{
    TextView doc_name;
    ImageView doc_img;
    TextView doc_description;
    }
        }
