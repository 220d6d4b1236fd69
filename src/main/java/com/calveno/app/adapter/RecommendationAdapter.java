/*
 * Shows each NavigationItemOnline as a row with its title and thumbnail. getView reuses row views
 * through ViewHolder and loads thumbnails with Picasso, falling back to the reference icon when a
 * row has no image URL.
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
import com.calveno.app.uimodel.NavigationItemOnline;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Online recommendations in a ListView: title and thumbnail per row, in the same row layout as
 * the reader's document list. Item clicks are handled by the caller.
 */
public class RecommendationAdapter extends BaseAdapter {
    private Context context;
    private List<NavigationItemOnline> recommendations;

    public RecommendationAdapter(Context context, List<NavigationItemOnline> recommendations) {
        this.context = context;
        // Kept by reference, not copied, so the caller's later edits show once the ListView is
        // told the data changed.
        this.recommendations = recommendations;
    }

    @Override
    public int getCount() {
        return recommendations.size();
    }

    @Override
    public NavigationItemOnline getItem(int position) {
        return recommendations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not stable ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.reader_linearunit, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.doc_name);
            holder.image = (ImageView) convertView.findViewById(R.id.doc_img);
            // Hidden once at inflation; recycled rows keep it hidden, so binding never touches it.
            convertView.findViewById(R.id.doc_description).setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NavigationItemOnline item = recommendations.get(position);
        holder.text.setText(item.getTitle());
        // Picasso rejects an empty path, so a missing thumbnail shows the reference icon.
        if (item.getImage_url() != null && !item.getImage_url().equals("")) {
            // Placeholder and error images are the same icon used when there is no URL, so every
            // state looks alike.
            Picasso.with(context)
                    .load(item.getImage_url())
                    .placeholder(R.drawable.ic_format_qref)
                    .error(R.drawable.ic_format_qref)
                    .into(holder.image);
        } else {
            // Cancels a load still pending from this view's previous row, which would otherwise
            // overwrite the icon when it finishes.
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.ic_format_qref);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView image;
    }
}
