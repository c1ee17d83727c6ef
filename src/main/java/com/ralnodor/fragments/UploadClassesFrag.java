/*
 * Lets the user pick a class and one of its sub classes with two NumberPickers inside an
 * AlertDialog, and reports the chosen indices to an OnValueChangeListener. The list comes in
 * through the static builder factory. onAttach turns it into name arrays, inflates and configures
 * the pickers and builds the dialog that onCreateDialog later returns. Changing the top picker
 * reloads the sub picker, and setValue preselects by class id, so setValue needs the pickers built
 * in onAttach first.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ClassManager;

import java.util.ArrayList;

public class UploadClassesFrag extends DialogFragment {
    private Context context;
    private AlertDialog alertDialog;
    private AlertDialog.Builder builder;
    private NumberPicker pickerClasses;
    private NumberPicker pickerSubClasses;
    private String[] topClassName;
    private String[][] subClassName;
    private ArrayList<ClassManager.ClassInfo> classInfos;
    private OnValueChangeListener onValueChangeListener = null;
    private View rootView;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (classInfos == null) {
            // Rebuilt by the system (a rotation, a restored process) without its classes and
            // listener; the activity builds its own again, so this copy is removed before it
            // shows, with an empty dialog meanwhile.
            alertDialog = new AlertDialog.Builder(activity).create();
            dismiss();
            return;
        }

        // Builds the dialog once per activity; reattaching to the same activity keeps the existing
        // dialog and its selection.
        if (context != activity) {
            context = activity;
            initClasses();

            LayoutInflater inflater = activity.getLayoutInflater();
            rootView = inflater.inflate(R.layout.fragment_upload_classes, null,false);
            pickerClasses = (NumberPicker) rootView.findViewById(R.id.picker_upload_class);
            pickerSubClasses = (NumberPicker) rootView.findViewById(R.id.picker_upload_subclass);

            this.builder = new AlertDialog.Builder(context);
            initPicker();
            this.builder.setView(rootView);
            this.builder.setPositiveButton("确定", new MyOnPostiveClickListener());

            alertDialog = this.builder.create();

        }
    }

    /**
     * classInfos is kept in a field, not in the fragment arguments, so it exists only on instances
     * made here.
     */
    public static UploadClassesFrag builder(ArrayList<ClassManager.ClassInfo> classInfos) {
        UploadClassesFrag instance = new UploadClassesFrag();
        instance.classInfos = classInfos;
        return instance;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.onValueChangeListener = listener;
    }

    /**
     * Searches every sub class for a matching id. On a hit it selects the top class, reloads the
     * sub picker, then selects the sub class, in that order because reloading resets the sub
     * picker to 0. With no match nothing changes and the listener is not called.
     */
    public void setValue(String classid) {
        for(int i = 0; i<classInfos.size(); i++) {
            ArrayList<ClassManager.ClassInfo> subclass = classInfos.get(i).subclass;
            for(int j = 0; j<subclass.size(); j++) {
                if(subclass.get(j).classid.equals(classid) ){
                    pickerClasses.setValue(i);
                    setSubClassPicker(i);
                    pickerSubClasses.setValue(j);
                    if(onValueChangeListener != null) {
                        onValueChangeListener.onValueChange(classInfos, i, j);
                    }
                    return ;
                }
            }
        }
    }

    /**
     * Returns the dialog prebuilt in onAttach, which the lifecycle runs before this.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return alertDialog;
    }

    /**
     * Copies the names into arrays indexed like classInfos, so a picker value is also a list
     * index: value 2 on the top picker names classInfos.get(2).
     */
    private void initClasses() {
        int size = classInfos.size();
        topClassName = new String[size];
        subClassName = new String[size][];

        for (int i = 0; i < size; i++) {
            topClassName[i] = classInfos.get(i).name;
            ArrayList<ClassManager.ClassInfo> subClassInfos = classInfos.get(i).subclass;
            int subSize = subClassInfos.size();
            subClassName[i] = new String[subSize];
            for (int j = 0; j < subSize; j++) {
                subClassName[i][j] = subClassInfos.get(j).name;
            }
        }
    }

    /**
     * Expects at least one top class, and the first of them to have a sub class, since the sub
     * picker starts on subClassName[0]. Wrapping is off so both wheels stop at their ends.
     */
    private void initPicker() {
        pickerClasses.setDisplayedValues(topClassName);
        pickerClasses.setMinValue(0);
        pickerClasses.setMaxValue(topClassName.length - 1);
        pickerClasses.setValue(0);
        pickerClasses.setOnValueChangedListener(new OnTopClassScrollListener());
        pickerClasses.setWrapSelectorWheel(false);

        pickerSubClasses.setDisplayedValues(subClassName[0]);
        pickerSubClasses.setMinValue(0);
        pickerSubClasses.setMaxValue(subClassName[0].length-1);
        pickerSubClasses.setValue(0);
        pickerSubClasses.setWrapSelectorWheel(false);
    }

    /**
     * The max value drops to 0 first because NumberPicker rejects a displayed array shorter than
     * its current range: going from 8 sub classes to 3 would otherwise fail while the max is still
     * 7.
     */
    private void setSubClassPicker(int newVal) {
        pickerSubClasses.setMinValue(0);
        pickerSubClasses.setMaxValue(0);
        pickerSubClasses.setDisplayedValues(subClassName[newVal]);
        pickerSubClasses.setMaxValue(subClassName[newVal].length - 1);
        pickerSubClasses.setValue(0);
        pickerSubClasses.setWrapSelectorWheel(false);
    }

    /**
     * Receives the whole list plus both indices, so the choice is
     * classInfos.get(topPosition).subclass.get(subPosition).
     */
    public interface OnValueChangeListener {
        public  void onValueChange(ArrayList<ClassManager.ClassInfo> classInfos, int topPosition, int subPosition);
    }

    private class OnTopClassScrollListener implements NumberPicker.OnValueChangeListener {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if (newVal != oldVal) {
                // Each change of top class starts the sub picker at its first entry.
                UploadClassesFrag.this.setSubClassPicker(newVal);
            }
        }
    }

    private class MyOnPostiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reads both pickers as they stand when the button is pressed.
            int topPosition = pickerClasses.getValue();
            int subPosition = pickerSubClasses.getValue();
            if(UploadClassesFrag.this.onValueChangeListener != null) {
                UploadClassesFrag.this.onValueChangeListener.onValueChange(classInfos, topPosition, subPosition);
            }
        }
    }
}
