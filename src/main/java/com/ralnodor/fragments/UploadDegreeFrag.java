/*
 * A dialog fragment that shows two parallel resource arrays, labels in strDegree and values in
 * iDegree, as a NumberPicker and reports the chosen index through OnValueChangeListener. The whole
 * dialog is built in onAttach, so the listener must be set before the fragment is attached, and
 * onCreateDialog only returns what onAttach built. A picker index is also the index into both
 * arrays. setValue moves the picker to the entry with a given int value, and the positive button
 * reports the current pick.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;

import com.ralnodor.boxbuy.R;

/**
 * This is a dialog which tell the degree of wantupload activity.
 */
public class UploadDegreeFrag extends DialogFragment {
    private View rootView;
    private Context context;
    private NumberPicker pickerDegree;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private String[] strDegree;
    private int[] iDegree;
    private OnValueChangeListener onValueChangeListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (onValueChangeListener == null) {
            // Rebuilt by the system (a rotation, a restored process) without its listener; the
            // activity builds its own again, so this copy is removed before it shows, with an
            // empty dialog meanwhile.
            alertDialog = new AlertDialog.Builder(activity).create();
            dismiss();
            return;
        }
        // Rebuilds only for a new activity, so reattaching to the same activity keeps the picker
        // and its current value.
        if (context != activity) {
            context = activity;
            // strDegree[i] is the label shown for the value iDegree[i]; both arrays are read with
            // the same index.
            strDegree = activity.getResources().getStringArray(R.array.degree_str);
            iDegree = activity.getResources().getIntArray(R.array.degree_int);
            // Inflated with no parent because the AlertDialog becomes the view's container through
            // setView.
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_upload_degree, null, false);
            pickerDegree = (NumberPicker) rootView.findViewById(R.id.picker_upload_degree);
            initPicker();
            builder = new AlertDialog.Builder(context);
            builder.setView(rootView);
            builder.setTitle("成色");
            builder.setPositiveButton("确定", new MyOnPostiveClickListener());
            alertDialog = builder.create();
        }
    }

    /**
     * Returns a bare fragment; setOnValueChangeListener must follow before it is shown, or
     * onAttach dismisses it.
     */
    public static UploadDegreeFrag builder() {
        return new UploadDegreeFrag();
    }

    /**
     * This method would set the newest degree.
     *
     * @param degree
     */
    public void setValue(int degree) {
        // Linear search over the values; with duplicates the first match wins, and with no match
        // neither the picker nor the listener changes. It needs onAttach to have run, since
        // iDegree and pickerDegree are set there.
        int index;
        for (index = 0; index < iDegree.length; index++) {
            if (iDegree[index] == degree) {
                pickerDegree.setValue(index);
                if (onValueChangeListener != null) {
                    onValueChangeListener.onValueChange(iDegree, strDegree, index);
                }
                break;
            }
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On the dismiss path in onAttach this is the empty placeholder dialog.
        return alertDialog;
    }

    /**
     * The callback of alertdialog.
     *
     * @param onValueChangeListener
     */
    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    private void initPicker() {
        pickerDegree.setDisplayedValues(strDegree);
        pickerDegree.setMinValue(0);
        // Picker values are array indices; for 5 labels the range is 0 to 4.
        pickerDegree.setMaxValue(strDegree.length - 1);
        // Opens on the second entry, index 1, when there are labels.
        pickerDegree.setValue(strDegree.length > 0 ? 1 : 0);
        // Stops at the ends instead of wrapping from the last entry back to the first.
        pickerDegree.setWrapSelectorWheel(false);
    }

    private class MyOnPostiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The picker value is an index into both strDegree and iDegree.
            int position = pickerDegree.getValue();
            if (onValueChangeListener != null) {
                onValueChangeListener.onValueChange(iDegree, strDegree, position);
            }
        }
    }

    /**
     * Receives both arrays along with the index, so the receiver reads the label as
     * strDegree[position] and the value as iDegree[position].
     */
    public interface OnValueChangeListener {
        /**
         * This callback would fire the item which user choose.
         *
         * @param position 0 - (RawResource length - 1)
         */
        void onValueChange(int[] iDegree, String[] strDegree, int position);
    }


}
