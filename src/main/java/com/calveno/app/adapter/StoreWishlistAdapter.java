/*
 * Lists wishlist items in a ListView and lets the user delete one after a confirmation dialog. A
 * confirmed delete calls qf.RemoveWishlistItem on a new background thread. It then posts to the
 * main looper to drop the item from the backing list, redraw and show a message. The backing list
 * is mutable state shared by binds, setData and these posted removals, and the removal changes it
 * on the main thread.
 */
package com.calveno.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.uimodel.StoreWishlistItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StoreWishlistAdapter extends BaseAdapter {
    Context context;
    ArrayList<StoreWishlistItem> wishlistItems;
    CommonFunctions cf;
    CalvenoFunction qf;

    public StoreWishlistAdapter(Context context, ArrayList<StoreWishlistItem> wishlist) {
        this.context = context;
        this.wishlistItems = wishlist;
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);
    }

    @Override
    public int getCount() {
        return wishlistItems.size();
    }

    @Override
    public StoreWishlistItem getItem(int position) {
        return wishlistItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) convertView = mInflater.inflate(R.layout.store_wishlist_item, null);

        StoreWishlistItem item = getItem(position);

        ImageView wishlistImage = (ImageView) convertView.findViewById(R.id.wishlist_image);
        TextView wishlistTitle = (TextView) convertView.findViewById(R.id.wishlist_title);
        TextView wishlistDescription = (TextView) convertView.findViewById(R.id.wishlist_description);
        ImageView wishlistDelete = (ImageView) convertView.findViewById(R.id.wishlist_delete);

        wishlistTitle.setText(item.getName());
        wishlistDescription.setText(item.getDescription());
        Picasso.with(context).load(item.getImage()).into(wishlistImage);

        // A new listener is set on each bind and captures the item object rather than the
        // position, so a recycled row's icon acts on the item it now shows.
        wishlistDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(StoreWishlistAdapter.this.context);
                dialog.setTitle("Confirm");
                dialog.setMessage("Are you sure you want to remove \"" + item.getName() + "\" from the cart?");
                dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // remove on the server off the UI thread, then update the list on the main thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the worker thread and blocks it until it returns. If it
                                // throws, the thread ends and the posted list update below never
                                // happens.
                                qf.RemoveWishlistItem(item.getWishlist_id());
                                // Adapter data and notifyDataSetChanged must be changed on the
                                // main thread, so the update is posted to a handler bound to the
                                // main looper.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removes the item captured at bind, then redraws
                                        // every row.
                                        wishlistItems.remove(item);
                                        notifyDataSetChanged();
                                        cf.showMessage("\"" + item.getName() + "\" was removed", 2);
                                    }
                                });
                            }
                        }).start();
                        // The dialog closes at once, and the removal finishes later with no
                        // progress shown meanwhile.
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        });

        return convertView;
    }

    public void setData(ArrayList<StoreWishlistItem> data){
        // Replaces the reference without copying, so any pending removal then acts on this new
        // list.
        this.wishlistItems=data;
        notifyDataSetChanged();
    }


}
