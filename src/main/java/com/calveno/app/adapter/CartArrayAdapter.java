/*
 * RecyclerView adapter for duration options, each row showing a label and an icon picked by a
 * number. The label and number arrays are parallel: the row count comes from the labels, so the
 * number array must be at least as long.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.squareup.picasso.Picasso;

/**
 * Recycler View Adapter for rendering the list of duration options.
 */
public class CartArrayAdapter extends RecyclerView.Adapter<CartArrayAdapter.CartOptions> {

    Context context;
    String []duration;
    Integer[] duration_number;

    /**
     * The numbers come before the labels here, the reverse of the field order.
     */
    public CartArrayAdapter(Context context, Integer []duration_number, String[] duration){
        this.context=context;
        this.duration_number=duration_number;
        this.duration=duration;
    }

    /**
     * Holds the label and icon views of one inflated gridlist_menu row.
     */
    public class CartOptions extends RecyclerView.ViewHolder {
        public TextView doc_name;
        public ImageView doc_img;
        public CartOptions(View v) {
            super(v);
            doc_name = (TextView) v.findViewById(R.id.doc_name);
            doc_img = (ImageView) v.findViewById(R.id.doc_img);
        }
    }

    @Override
    public CartOptions onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the layout params while leaving
        // attachment to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gridlist_menu, parent, false);
        CartOptions viewHolder = new CartOptions(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CartOptions holder, final int position) {
        holder.doc_name.setText(duration[position]);

        // Each value in 1, 3, 6, 12, 24, 36, 48, 60 and 720 has its own drawable. Any other value
        // loads nothing, so a recycled holder keeps the icon of an earlier row. A null element
        // throws when unboxed for this comparison.
        if(duration_number[position]==1)
            Picasso.with(context).load(R.drawable.ic_duration_1).into(holder.doc_img);
        else if(duration_number[position]==3)
            Picasso.with(context).load(R.drawable.ic_duration_3).into(holder.doc_img);
        else if(duration_number[position]==6)
            Picasso.with(context).load(R.drawable.ic_duration_6).into(holder.doc_img);
        else if(duration_number[position]==12)
            Picasso.with(context).load(R.drawable.ic_duration_12).into(holder.doc_img);
        else if(duration_number[position]==24)
            Picasso.with(context).load(R.drawable.ic_duration_24).into(holder.doc_img);
        else if(duration_number[position]==36)
            Picasso.with(context).load(R.drawable.ic_duration_36).into(holder.doc_img);
        else if(duration_number[position]==48)
            Picasso.with(context).load(R.drawable.ic_duration_48).into(holder.doc_img);
        else if(duration_number[position]==60)
            Picasso.with(context).load(R.drawable.ic_duration_60).into(holder.doc_img);
        else if(duration_number[position]==720)
            Picasso.with(context).load(R.drawable.ic_duration_720).into(holder.doc_img);
        }

    @Override
    public int getItemCount() {
        // Only the label array's length is used for the count.
        return duration.length;
    }
}
