// Stand-in for com.wdullaer.materialdatetimepicker.date.DatePickerDialog (MaterialDateTimePicker
// library; its served versions need android.support), written from the app's callers: a
// platform DialogFragment showing android.widget.DatePicker in a dialog.
package com.wdullaer.materialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        /**
         * monthOfYear is zero-based (January is 0).
         */
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private Integer accentColor;

    /**
     * month is zero-based. Shown with show(android.app.FragmentManager, tag).
     */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    /**
     * Colour of the dialog's buttons; may be set after show(), before the dialog appears.
     */
    public void setAccentColor(int color) {
        accentColor = color;
        applyAccentColor();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                // After the activity is recreated the listener is gone; the choice is then dropped.
                if (listener != null) {
                    listener.onDateSet(DatePickerDialog.this, y, m, d);
                }
            }
        }, year, month, day);
    }

    @Override
    public void onStart() {
        super.onStart();
        applyAccentColor();
    }

    private void applyAccentColor() {
        if (accentColor != null && getDialog() instanceof AlertDialog) {
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accentColor);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(accentColor);
            }
        }
    }
}
