/*
 * Feeds a ListView with the user's store books and reuses the wishlist row layout with its delete
 * icon hidden. Each row shows the item's name, description and an image loaded with Picasso, and
 * setNewData swaps the backing list and redraws everything.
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
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.uimodel.StoreMyBooksListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StoreMyBooksAdapter extends BaseAdapter {
    Context context;
    ArrayList<StoreMyBooksListItem> myBooksItems;
    CommonFunctions cf;

    public StoreMyBooksAdapter(Context context, ArrayList<StoreMyBooksListItem> myBooks) {
        this.context = context;
        this.myBooksItems = myBooks;
        cf = new CommonFunctions(context);
    }

    @Override
    public int getCount() {
        return myBooksItems.size();
    }

    @Override
    public StoreMyBooksListItem getItem(int position) {
        return myBooksItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids do not stay with an item across setNewData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled convertView is reused as it is, so every field below is set again on each
        // call. Inflating with a null parent means the layout params from the XML root are not
        // applied.
        if (convertView == null) convertView = mInflater.inflate(R.layout.store_wishlist_item, null);

        StoreMyBooksListItem item = getItem(position);

        ImageView wishlistImage = (ImageView) convertView.findViewById(R.id.wishlist_image);
        TextView wishlistTitle = (TextView) convertView.findViewById(R.id.wishlist_title);
        TextView wishlistDescription = (TextView) convertView.findViewById(R.id.wishlist_description);
        ImageView wishlistDelete = (ImageView) convertView.findViewById(R.id.wishlist_delete);

        wishlistTitle.setText(item.getName());
        wishlistDescription.setText(item.getDescription());
        // getImage is passed to Picasso unchanged, with no placeholder or error image set.
        Picasso.with(context).load(item.getImage()).into(wishlistImage);

        // The delete icon is hidden on every bind, which also covers rows recycled from an earlier
        // list.
        wishlistDelete.setVisibility(View.GONE);
        return convertView;
    }

    public void setNewData(ArrayList<StoreMyBooksListItem> data){
        // The list is held by reference, so later changes to it need another notify call.
        this.myBooksItems =data;
        notifyDataSetChanged();
    }


}
