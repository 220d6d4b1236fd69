// Stand-in for com.nex3z.notificationbadge.NotificationBadge (NotificationBadge library), written
// from the app's callers: a small round counter inflated from layouts.
package com.nex3z.notificationbadge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class NotificationBadge extends AppCompatTextView {

    public NotificationBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        int pad = Math.round(4 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        if (getBackground() == null) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(100 * context.getResources().getDisplayMetrics().density);
            background.setColor(Color.RED);
            setBackground(background);
        }
        // Nothing to show until a number is set.
        setVisibility(INVISIBLE);
    }

    /**
     * Shows number; 0 or less hides the badge.
     */
    public void setNumber(int number) {
        setText(String.valueOf(number));
        setVisibility(number > 0 ? VISIBLE : INVISIBLE);
    }
}
