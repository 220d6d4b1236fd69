// Stand-in for top.defaults.colorpicker.ColorPickerPopup (ColorPicker library), written from the
// app's callers: a small dialog with a row of colour swatches; OK hands the chosen colour on.
package top.defaults.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ColorPickerPopup {

    /**
     * onColorPicked gets the colour chosen with OK; onColor gets every colour tapped before that.
     */
    public abstract static class ColorPickerObserver {

        public abstract void onColorPicked(int color);

        public void onColor(int color, boolean fromUser) {
        }
    }

    private static final int[] SWATCHES = {
            Color.BLACK, Color.WHITE, 0xFF9E9E9E, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF00BCD4, 0xFF4CAF50, 0xFF8BC34A, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548
    };

    private final Context context;
    private final int initialColor;
    private final boolean enableAlpha;
    private final String okTitle;
    private final String cancelTitle;
    private final boolean showIndicator;
    private final boolean showValue;
    private int color;

    private ColorPickerPopup(Builder builder) {
        context = builder.context;
        initialColor = builder.initialColor;
        enableAlpha = builder.enableAlpha;
        okTitle = builder.okTitle;
        cancelTitle = builder.cancelTitle;
        showIndicator = builder.showIndicator;
        showValue = builder.showValue;
    }

    /**
     * Opens the dialog; anchor is the view that was tapped (the dialog is centred on the screen).
     */
    public void show(View anchor, final ColorPickerObserver observer) {
        color = enableAlpha ? initialColor : (initialColor | 0xFF000000);
        final float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);

        final View indicator = new View(context);
        final TextView value = new TextView(context);
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(android.view.Gravity.CENTER_VERTICAL);
        if (showIndicator) {
            top.addView(indicator, new LinearLayout.LayoutParams(Math.round(40 * density), Math.round(40 * density)));
        }
        if (showValue) {
            value.setPadding(pad, 0, 0, 0);
            top.addView(value);
        }
        root.addView(top);

        final SeekBar alpha = new SeekBar(context);
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                indicator.setBackground(circle(color, density));
                value.setText(enableAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF));
            }
        };

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, pad, 0, pad);
        for (final int swatch : SWATCHES) {
            View view = new View(context);
            view.setBackground(circle(swatch, density));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.round(36 * density), Math.round(36 * density));
            lp.rightMargin = Math.round(8 * density);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = enableAlpha ? (swatch & 0xFFFFFF) | (alpha.getProgress() << 24) : swatch;
                    refresh.run();
                    observer.onColor(color, true);
                }
            });
            row.addView(view, lp);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(row);
        root.addView(scroll);

        if (enableAlpha) {
            alpha.setMax(255);
            alpha.setProgress(Color.alpha(color));
            alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & 0xFFFFFF) | (progress << 24);
                    refresh.run();
                    observer.onColor(color, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(alpha);
        }
        refresh.run();

        new AlertDialog.Builder(context)
                .setView(root)
                .setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        observer.onColorPicked(color);
                    }
                })
                .setNegativeButton(cancelTitle, null)
                .show();
    }

    private static GradientDrawable circle(int color, float density) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(Math.round(density), Color.GRAY);
        return drawable;
    }

    public static class Builder {

        private final Context context;
        private int initialColor = Color.WHITE;
        private boolean enableAlpha;
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            enableAlpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            showValue = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }
}
