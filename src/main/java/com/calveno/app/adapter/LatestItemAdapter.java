/*
 * Shows store book items as cards with name, price, suggestion text and cover, and opens the
 * book's detail screen when a card is tapped. Each bind derives a net price from the item's price
 * and tax percentage, and loads an http or https cover with Picasso. Any other cover URL falls
 * back to a placeholder image.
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
import com.calveno.app.model.LatestStoreBookItem;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LatestItemAdapter extends RecyclerView.Adapter<LatestItemAdapter.ViewHolder> {
    private Context context;
    private List<LatestStoreBookItem> latestStoreBookItems;

    CommonFunctions cf;

    /**
     * Stores the list without copying; the helper created here formats the name and price text as
     * HTML.
     */
    public LatestItemAdapter(Context context, List<LatestStoreBookItem> latestStoreBookItems) {
        this.latestStoreBookItems = latestStoreBookItems;
        this.context = context;
        cf = new CommonFunctions(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every card uses the same card layout whatever the view type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_popular_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        LatestStoreBookItem item = latestStoreBookItems.get(position);
        holder.doc_name.setText(cf.setHTML(item.getBook_name()));
        String text;
        // Prices within 0.000001 of zero, such as 0 or 0.00, show as Free. Both the price and the
        // tax percent are parsed as doubles, so they must be numeric strings.
        if (Math.abs(Double.parseDouble(item.getPrice())) < 0.000001) {
            text = "Free";
        } else {
            // Removes the tax from the price. For example, price 118 with tax percent 18 gives 118
            // / (18 / 100 + 1) = 100.00. The result is formatted to two decimals between the HTML
            // entity prefix and a + GST suffix.
            text = "&#8377;"
                    + String.format("%.2f", Double.parseDouble(item.getPrice()) / ((Double.parseDouble(item.getTotal_tax_percent()) / 100) + 1))
                    + " + GST";
        }
        holder.doc_price.setText(cf.setHTML(text));
        // Shows the placeholder before any load, so a recycled card does not keep the previous
        // item's cover.
        holder.doc_img.setImageResource(R.drawable.ic_format_book_placeholder);


        holder.doc_suggestion.setText(item.getSuggestion_by());

        /**
         * ----- Qstore cover thumbnails setup----
         * */
        final String uri = latestStoreBookItems.get(position).getThumbnail_url();
        // Only http and https cover URLs are loaded; getThumbnail_url must not return null.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            Picasso.with(context)
                    .load(uri)
                    .placeholder(R.drawable.ic_format_book_placeholder)
                    .error(R.drawable.ic_format_book_placeholder)
                    .into(holder.doc_img);
        } else {
            // Cancels any load still pending for this recycled view; otherwise an earlier item's
            // cover could arrive later and replace the placeholder.
            Picasso.with(context).cancelRequest(holder.doc_img);
            holder.doc_img.setImageResource(R.drawable.ic_format_book_placeholder);
        }
        /**
         * ----- Qstore cover thumbnails setup----
         * */
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(LatestItemAdapter.this.context, StoreBookDetailActivity.class);
                // Reads the item at the position captured at bind time and passes its store book
                // id, with its subject under the query key.
                i.putExtra("store_book_id",latestStoreBookItems.get(position).getStore_book_id());
                i.putExtra("query", latestStoreBookItems.get(position).getSubject());
                LatestItemAdapter.this.context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return latestStoreBookItems.size();
    }

    /**
     * Holds the card's name, price, cover and suggestion views, looked up once per inflated card.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView doc_name;
        public TextView doc_price;
        public ImageView doc_img;
        public TextView doc_suggestion;


        public ViewHolder(View itemView) {
            super(itemView);
            doc_name = (TextView) itemView.findViewById(R.id.doc_name);
            doc_img = (ImageView) itemView.findViewById(R.id.doc_img);
            doc_price = (TextView) itemView.findViewById(R.id.doc_price);
            doc_suggestion = (TextView) itemView.findViewById(R.id.suggestion_by);
        }
    }
}
