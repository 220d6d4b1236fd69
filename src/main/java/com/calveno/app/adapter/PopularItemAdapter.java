/*
 * Shows StoreBookItem entries as price-and-cover cards and opens StoreBookDetailActivity for the
 * tapped book. It uses the same card layout and the same price and thumbnail rules as
 * LatestItemAdapter. Unlike that adapter, it binds no suggestion text.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.uimodel.StoreBookItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PopularItemAdapter extends RecyclerView.Adapter<PopularItemAdapter.ViewHolder> {
    private List<StoreBookItem> storeBookItem;
    private Context context;

    CommonFunctions cf;


    /**
     * Stores the list reference as given; the helper created here turns the name and price strings
     * into HTML text.
     */
    public PopularItemAdapter(Context context, List<StoreBookItem> storeBookItem) {
        this.storeBookItem = storeBookItem;
        this.context = context;

        cf = new CommonFunctions(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A single card layout serves every view type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_popular_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        StoreBookItem item = storeBookItem.get(position);
        holder.doc_name.setText(cf.setHTML(item.getBook_name()));
        String text;
        // A parsed price whose magnitude is below 0.000001 shows as Free. Price and tax percent
        // must both parse as doubles, or binding throws.
        if (Math.abs(Double.parseDouble(item.getPrice())) < 0.000001) {
            text = "Free";
        } else {
            // The net price is price divided by one plus the tax fraction. For example, price 59
            // with tax percent 18 gives 59 / 1.18 = 50.00. It is shown with two decimals and a +
            // GST suffix.
            text = "&#8377;"
                    + String.format("%.2f", Double.parseDouble(item.getPrice()) / ((Double.parseDouble(item.getTotal_tax_percent()) / 100) + 1))
                    + " + GST";
        }
        holder.doc_price.setText(cf.setHTML(text));
        // Resets the cover first, so a recycled card never shows the previous book while the new
        // one loads.
        holder.doc_img.setImageResource(R.drawable.ic_format_book_placeholder);
        /**
         * ----- Qstore cover thumbnails setup----
         * */
        final String uri = storeBookItem.get(position).getThumbnail_url();
        // Covers are fetched only for http and https URLs, with the placeholder shown while
        // loading and again if the load fails.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            Picasso.with(context)
                    .load(uri)
                    .placeholder(R.drawable.ic_format_book_placeholder)
                    .error(R.drawable.ic_format_book_placeholder)
                    .into(holder.doc_img);
        } else {
            // Stops any pending Picasso load aimed at this view before showing the placeholder, so
            // a late result cannot overwrite it.
            Picasso.with(context).cancelRequest(holder.doc_img);
            holder.doc_img.setImageResource(R.drawable.ic_format_book_placeholder);
        }
        /**
         * ----- Qstore cover thumbnails setup----
         * */
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(PopularItemAdapter.this.context, StoreBookDetailActivity.class);
                // Uses the position captured at bind time to pick the item, then passes its store
                // book id and subject to the detail screen.
                i.putExtra("store_book_id",storeBookItem.get(position).getStore_book_id());
                i.putExtra("query", storeBookItem.get(position).getSubject());
                PopularItemAdapter.this.context.startActivity(i);
            }
        });


    }

    @Override
    public int getItemCount() {
        return storeBookItem.size();
    }

    /**
     * Keeps the name, price and cover views of one card, found once when the card is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView doc_name;
        public TextView doc_price;
        public ImageView doc_img;


        public ViewHolder(View itemView) {
            super(itemView);
            doc_name = (TextView) itemView.findViewById(R.id.doc_name);
            doc_img = (ImageView) itemView.findViewById(R.id.doc_img);
            doc_price = (TextView) itemView.findViewById(R.id.doc_price);
        }
    }
}
