/*
 * Shows a single intro pager page, choosing one of six drawables by the "position" argument and
 * loading it into the layout's ImageView through Picasso. The drawable is cleared from the view
 * when the fragment is destroyed.
 */
package com.calveno.app.qlogin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.calveno.app.R;
import com.squareup.picasso.Picasso;

public class AppPreviewFragment extends Fragment {

    Context context;
    ImageView image;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();
        // Requires an arguments bundle carrying a long "position", which ScreenSlidePagerAdapter
        // sets before handing the fragment over.
        long position = getArguments().getLong("position");
        View view = inflater.inflate(R.layout.splash_item, container, false);

        image = (ImageView) view.findViewById(R.id.image);

        // Each index from 0 to 5 loads one drawable; for example, position 2 loads screen3. Any
        // other value leaves the ImageView as the layout inflated it.
        if (position == 0) {
            Picasso.with(context).load(R.drawable.screen1).into(image);
        }
        if (position == 1) {
            Picasso.with(context).load(R.drawable.screen2).into(image);
        }
        if (position == 2) {
            Picasso.with(context).load(R.drawable.screen3).into(image);
        }
        if (position == 3) {
            Picasso.with(context).load(R.drawable.screen4).into(image);
        }
        if (position == 4) {
            Picasso.with(context).load(R.drawable.screen5).into(image);
        }
        if (position == 5) {
            Picasso.with(context).load(R.drawable.screen6).into(image);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the drawable drops the view's reference to the loaded image once the fragment
        // is gone.
        image.setImageDrawable(null);
    }
}
