/*
 * Shows the user's orders in a ListView, where each item is an order stored as JSON text and
 * parsed again on every bind. A row shows the order number, date and total. It also fills a nested
 * ListView through StoreMyOrderItemAdapter, built fresh on each bind from the order_items array.
 * Parse errors and missing keys are caught and ignored, so a row can be left partly filled.
 * Tapping a row only shows a "View Invoice" message through cf.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreMyOrdersAdapter extends BaseAdapter {
    Context context;
    /**
     * Each entry is one order's JSON text, not a parsed object.
     */
    ArrayList<String> myOrdersItems;
    CommonFunctions cf;

    public StoreMyOrdersAdapter(Context context, ArrayList<String> myOrders) {
        this.context = context;
        this.myOrdersItems = myOrders;
        cf = new CommonFunctions(context);
    }

    @Override
    public int getCount() {
        return myOrdersItems.size();
    }

    @Override
    public String getItem(int position) {
        return myOrdersItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) convertView = mInflater.inflate(R.layout.store_order_item, null);

        // Any exception in this block is swallowed, including a JSONException from a missing key.
        // Fields set before the failure keep their new values, and later fields keep whatever the
        // reused view last showed.
        try {
            // Parsing happens on every bind, so scrolling repeats the work for each row shown.
            JSONObject myOrdersItemJson = new JSONObject(getItem(position));

            TextView order_number = (TextView) convertView.findViewById(R.id.order_number);
            TextView order_date = convertView.findViewById(R.id.order_date);
            TextView order_price = convertView.findViewById(R.id.order_price);
            ListView order_items = convertView.findViewById(R.id.order_items);


            // order_id is zero-padded to 16 digits, so 42 becomes OR0000000000000042. getLong
            // throws if the key is absent or not convertible, which skips the rest of the row.
            order_number.setText("OR" + String.format("%016d", myOrdersItemJson.getLong("order_id")));
            order_date.setText("Order Date: " + myOrdersItemJson.getString("order_created_at"));
            // The total is shown as received, without number formatting.
            order_price.setText("₹" + myOrdersItemJson.getString("order_value_total"));


            JSONArray array = myOrdersItemJson.getJSONArray("order_items");
            ArrayList<String> items = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                // Each array element is turned back into text with toString, so the nested adapter
                // can parse it the same way; a JSONObject element gives its JSON form.
                items.add(array.get(i).toString());
            }
            // A new nested adapter on each bind replaces whatever a recycled row held.
            StoreMyOrderItemAdapter adapter = new StoreMyOrderItemAdapter(items);
            order_items.setAdapter(adapter);


            // The listener is set on every bind and does not depend on which order the row shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cf.showMessage("View Invoice", 2);
                }
            });


        } catch (Exception e) {
        }

        return convertView;
    }

    public void setNewData(ArrayList<String> data) {
        this.myOrdersItems = data;
        notifyDataSetChanged();
    }

    /**
     * Nested adapter for one order's line items. Each item is JSON text with image, name,
     * purchase_start_at and purchase_end_at, and it borrows the outer adapter's context for
     * inflation and Picasso.
     */
    private class StoreMyOrderItemAdapter extends BaseAdapter {
        ArrayList<String> order_item_data = new ArrayList<String>();

        public StoreMyOrderItemAdapter(ArrayList<String> order_item_data) {
            this.order_item_data = order_item_data;
        }

        @Override
        public int getCount() {
            return order_item_data.size();
        }

        @Override
        public String getItem(int position) {
            return order_item_data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) StoreMyOrdersAdapter.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) convertView = mInflater.inflate(R.layout.store_orderitem_item, null);

            // As in the outer adapter, a missing key or bad JSON stops filling the row part-way
            // and shows no error.
            try {
                JSONObject item = new JSONObject(getItem(position));

                ImageView image = convertView.findViewById(R.id.image);
                TextView title = convertView.findViewById(R.id.title);
                TextView start_time = convertView.findViewById(R.id.start_time);
                TextView end_time = convertView.findViewById(R.id.end_time);

                Picasso.with(context).load(item.getString("image")).into(image);
                title.setText(item.getString("name"));
                start_time.setText("Purchase Start: " + item.getString("purchase_start_at"));
                end_time.setText("Purchase End:  " + item.getString("purchase_end_at"));

            } catch (Exception e) {
            }

            return convertView;
        }
    }
}
