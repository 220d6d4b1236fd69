/*
 * Binds store book items to RecyclerView rows and picks one of three row layouts from the adapter
 * type set at construction. Each bind builds the book name and a price without tax as HTML. It
 * then shows a placeholder cover and loads the thumbnail with Picasso. A tap opens
 * StoreBookDetailActivity with the book's id and subject. The list is held by reference, so data
 * is swapped through updateList, which redraws every row.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.uimodel.StoreBookItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StoreListAdapter extends RecyclerView.Adapter<StoreListAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView doc_name;
        public ImageView doc_img;
        public ImageView doc_menu;


        public ViewHolder(View itemView) {
            super(itemView);

            doc_name=itemView.findViewById(R.id.doc_name);
            doc_img=(ImageView)itemView.findViewById(R.id.doc_img);
            doc_menu=(ImageView)itemView.findViewById(R.id.doc_menu);
        }


    }

    private List<StoreBookItem> storeBookItem;
    /**
     * Chooses the row layout: 1 inflates linearlist_unit, 2 and 3 both inflate gridlist_unit, and
     * any other value inflates gridlist_unit_locked. This class reads it only in
     * onCreateViewHolder, so a change affects only holders created after it.
     */
    public int AdapterType;
    private Context context;
    CommonFunctions cf;


    public StoreListAdapter(Context context, List<StoreBookItem> storeBookItem, int adapter_type) {
        this.storeBookItem = storeBookItem;
        this.AdapterType = adapter_type;
        this.context = context;
        cf=new CommonFunctions(context);
    }


    @Override
    public StoreListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {

        View itemView;


        if(AdapterType==1)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.linearlist_unit, parent, false);
        else if(AdapterType==2)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridlist_unit, parent, false);
        else if(AdapterType==3)
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridlist_unit, parent, false);
        else
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridlist_unit_locked, parent, false);

        StoreListAdapter.ViewHolder viewHolder = new StoreListAdapter.ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final StoreListAdapter.ViewHolder holder,
                                 final int position) {


        StoreBookItem book_item=storeBookItem.get(position);

        String price="";
        // Both price and total_tax_percent must be numeric strings, because parseDouble throws on
        // null or non-numeric text and the bind fails.
        double total_price=Double.parseDouble(book_item.getPrice());
        // Any value within 0.000001 of zero counts as free, so "0" and "0.00" both show Free.
        if(Math.abs(Double.parseDouble(book_item.getPrice()))<0.000001)
        {
            price="Free";
        }else {
            // shown price excludes the tax part of the stored total
            price="&#8377;"+String.format("%.2f",total_price/ (1+(Double.parseDouble(book_item.getTotal_tax_percent())/100))) + " + GST";
        }

        // For price "118" and tax "18", 118 / (1 + 18/100) gives "100.00 + GST" after the prefix.
        // Name and price are joined by a line break, with the price bold and enlarged.
        holder.doc_name.setText(cf.setHTML(book_item.getBook_name()+"<br><b><big>"+price+"</big></b>"));





        // Resetting to the placeholder first stops a reused row from showing the previous book's
        // cover while the new load runs.
        holder.doc_img.setImageResource(R.drawable.ic_format_book_placeholder);




        String thumbnailUrl =storeBookItem.get(position).getThumbnail_url();
        // Only http and https URLs are loaded, and a null URL throws here.
        if(thumbnailUrl.startsWith("http://") || thumbnailUrl.startsWith("https://"))
            Picasso.with(context)
                    .load(thumbnailUrl)
                    .placeholder(R.drawable.ic_format_book_placeholder)
                    .error(R.drawable.ic_format_book_placeholder)
                    .into(holder.doc_img);
        else {
            // Cancelling any pending Picasso load for this view stops a request from an earlier
            // bind from landing on the row after it has been reused.
            Picasso.with(context).cancelRequest(holder.doc_img);
            holder.doc_img.setImageResource(R.drawable.ic_format_book_placeholder);
        }

        holder.doc_menu.setVisibility(View.GONE);
        // The extras are read from the list when the row is clicked, using the position passed to
        // this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StoreBookDetailActivity.class);
                intent.putExtra("store_book_id", storeBookItem.get(position).getStore_book_id());
                intent.putExtra("query", storeBookItem.get(position).getSubject());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return storeBookItem.size();
    }

    public void updateList(List<StoreBookItem> storeBookItem) {
        this.storeBookItem = storeBookItem;
        // The list is held by reference, and notifyDataSetChanged rebinds every visible row
        // without item-level change tracking.
        notifyDataSetChanged();
    }
}
