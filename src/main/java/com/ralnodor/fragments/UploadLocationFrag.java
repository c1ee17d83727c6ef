/*
 * A dialog fragment that lists the campuses of one SchoolManager.SchoolInfo in a NumberPicker,
 * titled with the school's nameCh, and reports the chosen index. builder stores the SchoolInfo.
 * onAttach then copies the campus names into locationName and builds the AlertDialog that
 * onCreateDialog returns. Picker index i always stands for schoolInfo.campus.get(i). setValue
 * selects a campus by id, and the positive button sends the picked index together with the
 * SchoolInfo to OnValueChangeListener.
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
import com.ralnodor.tools.SchoolManager;

/**
 * This is a dialog which tell the location of wantupload activity.
 */
public class UploadLocationFrag extends DialogFragment {
    private View rootView;
    private Context context;
    private NumberPicker pickerLocation;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private String[] locationName;
    private SchoolManager.SchoolInfo schoolInfo;
    private OnValueChangeListener onValueChangeListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unlike the degree dialog, this check is on the school rather than the listener, so a
        // fragment with no listener still builds and shows, and its picks are simply not reported.
        if (schoolInfo == null) {
            // Rebuilt by the system (a rotation, a restored process) without its school and
            // listener; the activity builds its own again, so this copy is removed before it
            // shows, with an empty dialog meanwhile.
            alertDialog = new AlertDialog.Builder(activity).create();
            dismiss();
            return;
        }
        // Rebuilds only for a new activity, so reattaching to the same one keeps the current pick.
        if (context != activity) {
            context = activity;
            initLocations();
            // Inflated with no parent because the AlertDialog hosts it through setView.
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_upload_locations, null, false);
            pickerLocation = (NumberPicker) rootView.findViewById(R.id.picker_upload_location);
            initPicker();
            builder = new AlertDialog.Builder(context);
            builder.setView(rootView);
            builder.setTitle(schoolInfo.nameCh);
            builder.setPositiveButton("确定", new MyOnPostiveClickListener());
            alertDialog = builder.create();
        }
    }

    /**
     * The only place schoolInfo is set, which is why a copy rebuilt by the system has none and
     * takes the dismiss branch in onAttach.
     */
    public static UploadLocationFrag builder(SchoolManager.SchoolInfo schoolInfo) {
        UploadLocationFrag uploadLocationFrag = new UploadLocationFrag();
        uploadLocationFrag.schoolInfo = schoolInfo;
        return uploadLocationFrag;
    }

    /**
     * This method would set the newest location.
     *
     * @param locationid
     */
    public void setValue(String locationid) {
        // Compares each campus id to locationid with equals; a null or unknown locationid matches
        // nothing and leaves the picker and listener untouched. It needs onAttach to have run,
        // since pickerLocation is created there.
        for (int index = 0; index < schoolInfo.campus.size(); index++) {
            if (schoolInfo.campus.get(index).id.equals(locationid)) {
                pickerLocation.setValue(index);
                if (onValueChangeListener != null) {
                    // Reports the index found, the same way the positive button does.
                    onValueChangeListener.onValueChange(schoolInfo, index);
                }
                break;
            }
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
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

    /**
     * Copies the names in list order so that name i labels campus i, which setValue and the
     * positive button both rely on.
     */
    private void initLocations() {
        int locationSize = schoolInfo.campus.size();
        locationName = new String[locationSize];
        for (int i = 0; i < locationSize; i++) {
            locationName[i] = schoolInfo.campus.get(i).name;
        }
    }

    private void initPicker() {
        pickerLocation.setDisplayedValues(locationName);
        pickerLocation.setMinValue(0);
        // With 3 campuses the picker runs from 0 to 2.
        pickerLocation.setMaxValue(locationName.length - 1);
        // Starts on the first campus.
        pickerLocation.setValue(0);
        // Stops at the first and last campus instead of wrapping around.
        pickerLocation.setWrapSelectorWheel(false);
    }

    private class MyOnPostiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The picker value is the campus index.
            int location = pickerLocation.getValue();
            if (onValueChangeListener != null) {
                onValueChangeListener.onValueChange(schoolInfo, location);
            }
        }
    }

    /**
     * Passes the SchoolInfo so the receiver can read schoolInfo.campus.get(position) for the id
     * and name.
     */
    public interface OnValueChangeListener {
        /**
         * This callback would fire the item which user choose.
         *
         * @param position 0 - (RawResource length - 1)
         */
        void onValueChange(SchoolManager.SchoolInfo schoolInfo, int position);
    }
}
