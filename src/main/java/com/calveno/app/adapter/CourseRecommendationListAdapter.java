/*
 * RecyclerView adapter that shows store books as cards, and one AdapterType chooses the layout for
 * every row. Each row shows the book name, a price and a thumbnail, and a tap opens
 * StoreBookDetailActivity with the book id, subject and coupon code. The price shows "Free" when
 * it is zero; otherwise it shows the amount with tax removed and a GST note. updateList swaps in a
 * new list and redraws.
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

public class CourseRecommendationListAdapter extends RecyclerView.Adapter<CourseRecommendationListAdapter.ViewHolder> {
    private List<StoreBookItem> storeBookItem;
    public int AdapterType;//1 -linear list unit, 2- gridlist, 3-discover grid unit, other-GridList horizontal unit
    private Context context;
    CommonFunctions cf;

    public CourseRecommendationListAdapter(Context context, List<StoreBookItem> storeBookItem, int adapterType) {
        this.storeBookItem = storeBookItem;
        this.AdapterType = adapterType;
        this.context = context;
        this.cf = new CommonFunctions(context);

    }

    @Override
    public CourseRecommendationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // The layout is chosen by AdapterType rather than viewType, so all rows of one adapter
        // share a layout.
        if(AdapterType==1){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.linearlist_unit, parent, false);
        }
        else if(AdapterType==2){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridlist_unit, parent, false);
        }
        else if(AdapterType==3){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridlist_discover_unit, parent, false);
        }
        else{
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gridlist_horizontal_unit, parent, false);
        }


        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final StoreBookItem item = storeBookItem.get(position);
        // All four layouts need views with the doc_name, doc_img, doc_menu and doc_price ids; a
        // missing one leaves a null holder field and binding throws.
        holder.doc_price.setVisibility(View.VISIBLE);
        // The price arrives as a string; non-numeric text throws NumberFormatException here.
        double price=Double.parseDouble(item.getPrice());
        holder.doc_name.setText(cf.setHTML(item.getBook_name()));


        String formatedPrice ="";
        // A tolerance is used instead of == so that a parsed value very close to zero still counts
        // as free.
        if (Math.abs(price - 0) < 0.000001) {
            formatedPrice = "Free";
        } else {
            // price without tax
            formatedPrice =
                    "&#8377;" +
                            String.format("%.2f", price / ((Double.parseDouble(item.getTotal_tax_percent())/100)+1)) +
                            " + GST";
        }
        holder.doc_price.setText(cf.setHTML(formatedPrice));

        // The placeholder is reset first because the holder may still show a previous book's
        // image.
        holder.doc_img.setImageResource(R.drawable.ic_format_book_placeholder);
        String url = storeBookItem.get(position).getThumbnail_url();

        // if thumbnail not available or invalid url in database
        if(url.startsWith("http://") || url.startsWith("https://")) {
            Picasso.with(context).load(url)
                    .placeholder(R.drawable.ic_format_book_placeholder)
                    .error(R.drawable.ic_format_book_placeholder)
                    .into(holder.doc_img);
        }
        else {
            // Cancelling keeps an earlier load for this recycled view from landing later over the
            // placeholder.
            Picasso.with(context).cancelRequest(holder.doc_img);
            holder.doc_img.setImageResource(R.drawable.ic_format_book_placeholder);
        }
        holder.doc_menu.setVisibility(View.GONE);


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // No new-task flag is set, so the context needs to be an Activity for this start
                // to succeed.
                Intent i = new Intent(context, StoreBookDetailActivity.class);
                // The list field is read at click time, so after updateList the position refers to
                // the new list.
                i.putExtra("store_book_id", storeBookItem.get(position).getStore_book_id());
                i.putExtra("query", storeBookItem.get(position).getSubject());
                i.putExtra("coupon_code", storeBookItem.get(position).getCoupon_code());
                context.startActivity(i);

            }
        });



    }

    /**
     * Static holder for the four views that every layout variant has.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView doc_name;
        public ImageView doc_img;
        public ImageView doc_menu;
        public TextView doc_price;

        public ViewHolder(View v) {
            super(v);
            doc_name = (TextView) v.findViewById(R.id.doc_name);
            doc_img = (ImageView) v.findViewById(R.id.doc_img);
            doc_menu = (ImageView) v.findViewById(R.id.doc_menu);
            doc_price = (TextView) v.findViewById(R.id.doc_price);
        }
    }

    @Override
    public int getItemCount() {
        return storeBookItem.size();
    }

    /**
     * Stores the given list itself and redraws all rows.
     */
    public void updateList(List<StoreBookItem> bookItems) {
        storeBookItem = bookItems;
        notifyDataSetChanged();
    }
}
