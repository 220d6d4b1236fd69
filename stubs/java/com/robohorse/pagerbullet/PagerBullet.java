// Stand-in for com.robohorse.pagerbullet.PagerBullet (PagerBullet library), written from the app's
// callers: a ViewPager with a row of dots at the bottom marking the shown page.
package com.robohorse.pagerbullet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Holds a ViewPager with a bottom row of round 8dp dots, one per adapter page counted at
 * setAdapter; the selected dot is opaque white and the others translucent.
 */
public class PagerBullet extends FrameLayout {

    private final ViewPager viewPager;
    private final LinearLayout bullets;

    public PagerBullet(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        // Fragment pager adapters place their pages by the pager's id.
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bullets = new LinearLayout(context);
        bullets.setOrientation(LinearLayout.HORIZONTAL);
        bullets.setGravity(Gravity.CENTER);
        int pad = dp(12);
        bullets.setPadding(pad, pad, pad, pad);
        addView(bullets, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markBullet(position);
            }
        });
    }

    /**
     * Shows the adapter's pages with one dot per page.
     */
    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        bullets.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View bullet = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.leftMargin = dp(4);
            lp.rightMargin = dp(4);
            bullets.addView(bullet, lp);
        }
        markBullet(viewPager.getCurrentItem());
    }

    private void markBullet(int position) {
        for (int i = 0; i < bullets.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : Color.argb(119, 255, 255, 255));
            dot.setStroke(Math.max(1, dp(1)), Color.argb(119, 0, 0, 0));
            bullets.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
