package com.calveno.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.app.R;
import com.calveno.app.uimodel.NavigationItem;

import java.util.List;

/**
 * Icon-and-text rows for a ListView, used for action dialogs and chapter lists. The row layout is
 * passed in (action_items or action_items_list_card); it must hold an ImageView R.id.image and a
 * TextView R.id.text. Callers read the picked row back with getItem(position).getText().
 */
public class SimpleImageTextAdapter extends ArrayAdapter<NavigationItem> {
    private int layoutRes;

    public SimpleImageTextAdapter(Context context, List<NavigationItem> items, int layoutRes) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
    }

    private static class ViewHolder {
        ImageView image;
        TextView text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NavigationItem item = getItem(position);
        holder.image.setImageDrawable(item.getIcon());
        holder.text.setText(item.getText());
        return convertView;
    }
}
