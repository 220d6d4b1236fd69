// Stand-in for com.github.javiersantos.bottomdialogs.BottomDialog (BottomDialogs library), written
// from the app's callers: a confirmation sheet at the bottom of the screen with a title, a text and
// two buttons, built on material's BottomSheetDialog.
package com.github.javiersantos.bottomdialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomDialog {

    public interface ButtonCallback {
        void onClick(@NonNull BottomDialog dialog);
    }

    private final BottomSheetDialog dialog;

    private BottomDialog(final Builder builder) {
        Context context = builder.context;
        dialog = new BottomSheetDialog(context);
        int pad = dp(context, 24);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, dp(context, 16));

        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(title);
        }
        if (builder.content != null) {
            TextView content = new TextView(context);
            content.setText(builder.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            content.setPadding(0, dp(context, 12), 0, 0);
            root.addView(content);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(context, 16), 0, 0);
        if (builder.negativeText != null) {
            Button negative = new Button(context);
            negative.setText(builder.negativeText);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For both buttons, a set callback leaves the sheet open unless the callback
                    // calls dismiss(). The BottomDialogs library instead dismisses after the
                    // callback by default (autoDismiss). With no callback set, a tap only
                    // dismisses.
                    if (builder.negativeCallback != null) {
                        builder.negativeCallback.onClick(BottomDialog.this);
                    } else {
                        dismiss();
                    }
                }
            });
            buttons.addView(negative);
        }
        if (builder.positiveText != null) {
            Button positive = new Button(context);
            positive.setText(builder.positiveText);
            if (builder.positiveBackgroundColor != null) {
                positive.setBackgroundTintList(ColorStateList.valueOf(builder.positiveBackgroundColor));
            }
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.positiveCallback != null) {
                        builder.positiveCallback.onClick(BottomDialog.this);
                    } else {
                        dismiss();
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(context, 8);
            buttons.addView(positive, lp);
        }
        root.addView(buttons);
        dialog.setContentView(root);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String content;
        private String positiveText;
        private String negativeText;
        private Integer positiveBackgroundColor;
        private ButtonCallback positiveCallback;
        private ButtonCallback negativeCallback;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public Builder setPositiveBackgroundColor(int color) {
            this.positiveBackgroundColor = color;
            return this;
        }

        public Builder onPositive(ButtonCallback callback) {
            this.positiveCallback = callback;
            return this;
        }

        public Builder onNegative(ButtonCallback callback) {
            this.negativeCallback = callback;
            return this;
        }

        public BottomDialog show() {
            BottomDialog dialog = new BottomDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
