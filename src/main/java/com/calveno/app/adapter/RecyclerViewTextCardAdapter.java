package com.calveno.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;

/**
 * One text card per string, used for the reader's table of contents. Row clicks are handled by
 * the caller through RecyclerItemClickListener, so the position is the index into titles.
 */
public class RecyclerViewTextCardAdapter extends RecyclerView.Adapter<RecyclerViewTextCardAdapter.ViewHolder> {
    private Context context;
    private String[] titles;

    public RecyclerViewTextCardAdapter(Context context, String[] titles) {
        this.context = context;
        this.titles = titles;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.card_list_item_text);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(titles[position]);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
