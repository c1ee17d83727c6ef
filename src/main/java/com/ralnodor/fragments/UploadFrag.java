/*
 * Lets a logged-in user compose and publish an item listing with photos, title, price, amount,
 * description, category, condition and campus. A photo, whether taken by the camera or copied from
 * the gallery, lands in a timestamped file under FILE_DIR. A worker thread compresses it, then the
 * main thread adds its path to images and a thumbnail to the strip. Category, condition and campus
 * come from dialogs that open when their fields gain focus, and each choice is written into
 * uploadItemInfo. Publishing validates the form, then a background thread uploads every image and
 * then the item, posting progress and results to the main thread through handler. A mask covers
 * the form unless the user is authenticated at the latest school.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.activities.DetailsAty;
import com.ralnodor.activities.SchoolAuthAty;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ClassManager;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UploadManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.RequireLogin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UploadFrag extends Fragment {
    /**
     * Working directory for photo files, computed once when the class loads; onDestroy deletes the
     * plain files in it.
     */
    static  String FILE_DIR = Environment.getExternalStorageDirectory() + "/boxbuy/images";
    /**
     * The three request codes tell results apart in onActivityResult; they differ from each other
     * and from the 0 used for the image viewer and details screen.
     */
    static int     CAMERA_REQUEST_CODE = 100;
    static int     CHOOSE_REQUEST_CODE = 101;
    static int     AUTH_REQUEST_CODE   = 102;
    /**
     * Checked before the source chooser opens: the chooser appears only while images.size() < 5,
     * so a sixth photo is refused.
     */
    static int     MAX_IMAGE_NUMBER    = 5;

    /**
     * Implemented by the host activity; the login callbacks cast the context to this type, so a
     * host without it fails with ClassCastException at that click.
     */
    public interface UploadFragInterface{
        public void backtrack();
    }

    private Toast           toast;
    /**
     * Is 1 until the first thumbnail is shown, then 0, so the long-press hint appears once per
     * form; initData sets it back to 1.
     */
    private int             toastTimes;
    private Context         context;
    private ImageManager    imageManager;
    /**
     * Target path of the photo being added; set when the source chooser opens, filled by the
     * camera or the gallery copy, then read by addNewImage.
     */
    private String          filePath;
    /**
     * A single builder serves both the success and the failure dialogs, so title, message and
     * button are set again before each show; being non-cancelable, the dialog closes only through
     * its button.
     */
    private AlertDialog.Builder alertDialog;
    private AlertDialog     alertSort;
    /**
     * Holds the two-step category choice; replaced with a fresh instance by initData.
     */
    private SortClassId     sortClassId;
    private ClassSortAdapter       classSortAdapter;
    private AlertDialog     alertDegree;
    private AlertDialog     alertLocation;
    private UserManager.UserBasicInfo userBasicInfo;
    private UploadManager.UploadItemInfo uploadItemInfo;
    private UploadManager   uploadManager;
    private SchoolManager.SchoolInfo     schoolInfo;
    private SchoolManager   schoolManager;
    private UserManager     userManager;
    private ClassManager    classManager;
    private String          strForbidenHint;
    private String strClassFather;
    private String strClassChild;

    private ArrayList<Bitmap>       bitmaps;
    private ArrayList<ClassManager.ClassInfo>       classes;
    // after handing image, need upload to the server.
    private ArrayList<String>       images;

    private int[] location;


    private View            uploadQuick;

    private View            layoutTakePhoto;
    private LinearLayout    glyImages;
    private TextView        txtImageNumber;
    private EditText        edtTxtTitle;
    private EditText        edtTxtPrice;
    private EditText        edtTxtAmount;
    private EditText        edtTxtContent;
    private TextView        edtTxtSort;
    private ListView        listDegree;
    private ListView        listLocation;
    private GridView        gridSortView;
    private TextView        edtTxtDegree;
    private TextView        edtTextLocation;
    private Handler         handler;
    private View            layoutAuthorise;
    private View            layoutAuthoriseMask;
    /**
     * Written by the initialAuthorise worker and read by the authorise click on the main thread;
     * false only when the user is authenticated at a school other than the latest one.
     */
    private boolean         isInThisSchool;
    private View            layoutContainer;

    private LayoutInflater inflater;
    /**
     * Delete button currently revealed by a long press, or null; a thumbnail's focus loss hides it
     * and clears this field.
     */
    private ImageView       imgDeleteImage;
    private ProgressDialog          progressDialog;

    /**
     * Creates managers, toast, progress dialog and builder before onCreateView runs, because the
     * view setup and initData use them. If the login check is declined, the host is asked to
     * backtrack.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        new RequireLogin(context)
                .checkLogin(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((UploadFragInterface) context).backtrack();
                    }
                });

        imageManager  = ImageManager.getInstance(context);
        classManager  = ClassManager.getInstance(context);
        uploadManager = UploadManager.getInstance(context);
        schoolManager = SchoolManager.getInstance(context);
        userManager   = UserManager.getInstance(context);

        location      = new int[2];
        // Shares the manager's list object, so the category dialog shows whatever that list holds
        // when it is drawn.
        classes       = classManager.classes;
        handler       = new Handler();
        images        = new ArrayList<String>();
        // One toast serves every message; each caller sets new text and shows it again.
        toast         = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        toastTimes    = 1;
        uploadItemInfo= new UploadManager.UploadItemInfo();
        sortClassId   = new SortClassId();
        progressDialog= new ProgressDialog(context);
        // Determinate 0 to 100 bar, filled in steps during publishing.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);

        alertDialog   = new AlertDialog.Builder(context);
        alertDialog.setCancelable(false);
        strForbidenHint = "需要校园认证才可上传商品";
    }

    /**
     * Each time the fragment is shown again, this repeats the login check and reloads the campus
     * list and authorisation state. Fields already typed and photos already added stay.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            new RequireLogin(context)
                    .checkLogin(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((UploadFragInterface) context).backtrack();
                        }
                    });
            // Clears the shown campus text, but a campus id already stored in
            // uploadItemInfo.location stays until another campus is picked.
            initialLocation();
            initialAuthorise();

        }
    }

    /**
     * Keeps the inflater for later dialogs and thumbnails. initData runs last because it clears
     * and wires the views found above.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_upload, container, false);

        edtTxtContent   = (EditText)view.findViewById(R.id.edtTxt_upload_content);
        edtTxtPrice     = (EditText)view.findViewById(R.id.edtTxt_upload_price);
        edtTxtAmount    = (EditText)view.findViewById(R.id.edtTxt_upload_amount);
        edtTxtTitle     = (EditText)view.findViewById(R.id.edtTxt_upload_title);
        uploadQuick     = view.findViewById(R.id.layout_upload_quick);
        txtImageNumber  = (TextView)view.findViewById(R.id.txt_upload_imagesnumber);

        layoutTakePhoto = view.findViewById(R.id.layout_upload_image);
        glyImages       = (LinearLayout)view.findViewById(R.id.gly_uplaod_image);
        layoutTakePhoto.setOnClickListener(new OnTakingPhotoClickListener());

        edtTxtSort      = (TextView) view.findViewById(R.id.edtTxt_upload_sort);
        edtTxtDegree    = (TextView) view.findViewById(R.id.edtTxt_upload_degree);
        edtTextLocation = (TextView) view.findViewById(R.id.edtTxt_upload_location);

        layoutAuthorise = view.findViewById(R.id.layout_upload_authorise);
        layoutContainer = view.findViewById(R.id.layout_upload_container);
        layoutAuthoriseMask = view.findViewById(R.id.layout_upload_authorise_mask);

        imgDeleteImage  = null;    // no one is deleted now;
        updateImageNumber();

        uploadQuick.setOnClickListener(new OnUploadQuickClickListener());
        initData();
        return view;
    }

    /**
     * Builds the category dialog. The first tap picks a parent and the grid redraws with its
     * subclasses; the second tap commits both. Dismissing clears focus so the field can open the
     * dialog again, and cancelling discards a half-made choice so the next opening starts at
     * parent level.
     */
    private void initialSort(){
        classSortAdapter = new ClassSortAdapter();
        // The dialog opens on focus gain, not on click.
        edtTxtSort.setOnFocusChangeListener(new OnSortFocusChangeListener());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.layout_upload_grid,null);
        gridSortView = (GridView) view.findViewById(R.id.grid_upload_class);
        gridSortView.setAdapter(classSortAdapter);
        gridSortView.setOnItemClickListener(new OnSortItemClickListener());
        builder.setView(view);
        alertSort = builder.create();
        // Needed because the dialog shows only when focus is gained; a field that kept focus would
        // not reopen it on the next tap.
        alertSort.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                edtTxtSort.clearFocus();
            }
        });
        // Fires only on back or an outside tap; a committed choice closes through dismiss, which
        // does not run this.
        alertSort.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sortClassId.clearTmp();
            }
        });
    }


    /**
     * Builds the condition dialog from the degree_str array; a pick also stores the matching entry
     * of degree_int.
     */
    private void initialDegree(){
        edtTxtDegree.setOnFocusChangeListener(new OnDegreeFocusChangeListener());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.layout_upload_list, null);
        listDegree = (ListView) view.findViewById(R.id.lst_upload_class);
        listDegree.setAdapter(new DegreeAdapter());
        listDegree.setOnItemClickListener(new OnDegreeItemClickListener());
        builder.setView(view);
        alertDegree = builder.create();
        alertDegree.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                edtTxtDegree.clearFocus();
            }
        });
    }



    /**
     * Loads the latest school on a worker thread, then builds the campus dialog on the main
     * thread. schoolInfo is shared with LocationAdapter, the campus click and the authorise click.
     * The focus listener and alertLocation are replaced only when the posted runnable runs.
     */
    private void initialLocation(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                schoolInfo = schoolManager.loadSchool(schoolManager.getLatestSchool());
                uploadItemInfo.schoolid = Integer.toString(schoolInfo.schoolid);
                // handler was created in onAttach on the main thread, so view and dialog work
                // posted here runs there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        edtTextLocation.setOnFocusChangeListener(new OnLocationFocusChangeListener());
                        edtTextLocation.setText("");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View view = inflater.inflate(R.layout.layout_upload_list, null);
                        listLocation = (ListView) view.findViewById(R.id.lst_upload_class);
                        listLocation.setAdapter(new LocationAdapter());
                        listLocation.setOnItemClickListener(new OnLocationItemClickListener());
                        builder.setView(view);
                        alertLocation = builder.create();
                        alertLocation.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                edtTextLocation.clearFocus();
                            }
                        });
                    }
                });

            }
        }).start();
    }

    /**
     * Hides the mask at once, then fetches the user on a worker thread and decides the mask from
     * the result. If the user cannot be loaded, the mask stays hidden. Example: authstate 0 leaves
     * isInThisSchool true and shows the mask; nonzero authstate with the same school id hides it;
     * nonzero with a different id sets isInThisSchool false and shows it.
     */
    private void initialAuthorise(){
        layoutAuthoriseMask.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                userBasicInfo = userManager.loadUserInfoFromInternet(UserManager.ME);
                if(userBasicInfo != null){
                    // The latest school is read here, as initialLocation's thread may not have set
                    // schoolInfo yet, or may still hold the previous school.
                    SchoolManager.SchoolInfo school = schoolManager.loadSchool(schoolManager.getLatestSchool());
                    // Only an authenticated user at another school is marked as not in this
                    // school; an unauthenticated user counts as in it, so the authorise button
                    // opens the authentication screen for them.
                    if(userBasicInfo.authstate != 0 && userBasicInfo.schoolid != school.schoolid){
                        isInThisSchool = false;
                    }else{
                        isInThisSchool = true;
                    }

                    // The mask stays off only when the user is authenticated and at this school.
                    if(!(userBasicInfo.authstate != 0 && isInThisSchool)){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                layoutAuthoriseMask.setVisibility(View.VISIBLE);
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                layoutAuthoriseMask.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        }).start();

        // For a user outside this school a notice is shown instead. Otherwise the authentication
        // screen opens with the current school id, and an OK result under AUTH_REQUEST_CODE resets
        // the form through onActivityResult.
        layoutAuthorise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!isInThisSchool){
                    toast.setText("暂不支持多校认证");
                    toast.show();
                }else{
                    Intent intent = new Intent(context, SchoolAuthAty.class);
                    Bundle bundle  = new Bundle();
                    bundle.putInt("schoolid", schoolInfo.schoolid);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, AUTH_REQUEST_CODE);
                }
            }
        });

        // A tap on the mask shows strForbidenHint instead of reaching the form.
        layoutAuthoriseMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.setText(strForbidenHint);
                toast.show();
            }
        });

    }

    /**
     * Resets the form to a blank item: new item info and category state, so earlier choices are
     * not sent again. It also empties the fields, photo list and strip and rebuilds the dialogs
     * and background loads. It runs from onCreateView, after authentication and after a confirmed
     * upload; photo files stay on disk until onDestroy.
     */
    public void initData(){
        toastTimes   = 1;
        uploadItemInfo = new UploadManager.UploadItemInfo();
        sortClassId  = new SortClassId();
        edtTxtContent.setText("");
        edtTxtPrice.setText("");
        edtTxtAmount.setText("");
        edtTxtTitle.setText("");
        // Thumbnails and paths are cleared together; each child of glyImages carries as its tag a
        // path held in images.
        glyImages.removeAllViews();
        images.clear();
        updateImageNumber();

        edtTxtSort.setText("");
        edtTxtDegree.setText("");
        edtTextLocation.setText("");
        initialSort();
        initialDegree();
        initialLocation();
        initialAuthorise();
    }

    /**
     * upload_imagesnumber_format takes one integer, the current photo count.
     */
    private void updateImageNumber(){
        txtImageNumber.setText(String.format(getString(R.string.upload_imagesnumber_format), images.size()));
    }

    /**
     * Adds one thumbnail sized to the strip's height. Its tag holds the file path, which the
     * delete button and the viewer use. A long press reveals the delete button; losing focus hides
     * it again.
     */
    private void showInGallery(String filePath){
        View view = inflater.inflate(R.layout.imgview_upload_gallery_item, null);
        glyImages.addView(view);

        ImageView imageView = (ImageView) view.findViewById(R.id.img_upload_item);
        Bitmap bitmap = ImageManager.getSmallBitmap(filePath, glyImages.getHeight(), glyImages.getHeight());
        imageView.setImageBitmap(bitmap);
        // Deletion later removes the path from images by equality with this tag.
        view.setTag(filePath);
        view.findViewById(R.id.img_upload_delete).setOnClickListener(new OnImageDeleteClickListener());
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Taking focus here makes a later tap elsewhere fire this view's focus-loss
                // listener, which hides the button.
                v.requestFocus();
                v.setSelected(true);
                imgDeleteImage = (ImageView) v.findViewById(R.id.img_upload_delete);
                imgDeleteImage.setVisibility(View.VISIBLE);
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the file in a system viewer; request code 0 reaches only the count refresh
                // in onActivityResult.
                Intent imageIntent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                imageIntent.setDataAndType(Uri.parse("file://" + v.getTag()), "image/*");
                startActivityForResult(imageIntent, 0);
            }
        });

        // Without these, the requestFocus call in the long-press handler could not give the
        // thumbnail focus.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On a long press of another thumbnail, this view loses focus inside that
                // requestFocus, so this hides the old button before imgDeleteImage is set to the
                // new one.
                if (!hasFocus && imgDeleteImage != null) {

                    imgDeleteImage.setVisibility(View.GONE);
                    ((View)imgDeleteImage.getParent()).setSelected(false);
                    imgDeleteImage = null;
                }
            }
        });

        // The hint is shown for the first thumbnail only; toastTimes drops from 1 to 0.
        if(toastTimes == 1){
            --toastTimes;
            toast.setText("长按图片可以删除");
            toast.show();
        }
    }

    /**
     * Compresses the file at filePath off the main thread. On success the main thread appends the
     * path, refreshes the count and adds a thumbnail; on failure it shows the image manager's
     * error text.
     */
    private void addNewImage(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(ImageManager.ErrorCode.SUCCEED == imageManager.compressFile(filePath, 400)){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                images.add(filePath);
                                updateImageNumber();
                                showInGallery(filePath);
                            }
                        });
                }else{
                    handler.post(new Runnable() {
                        public void run() {
                            toast.setText(imageManager.getErrMsg());
                            toast.show();
                        }
                    });
                }
            }
        }).start();

    }


    /**
     * Routes results: authentication resets the form, camera and gallery results add a photo, and
     * every other result only refreshes the photo count.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the login screen reports back under this code, the host activity is finished.
        if(requestCode == RequireLogin.RESULT_LOGIN_BACK)
        {
             ((Activity) context).finish();
        }

        if(requestCode == AUTH_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            initData();
        }else{
            updateImageNumber();
            // The camera wrote straight to filePath through EXTRA_OUTPUT, so only compression is
            // left.
            if(requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK){
                addNewImage();
            }

            // The gallery returns a content Uri. Its filesystem path is read from the DATA column,
            // and the bytes are copied to filePath, so compression works on a copy and the picked
            // file is left as it was.
            if(requestCode == CHOOSE_REQUEST_CODE && resultCode == Activity.RESULT_OK){

                InputStream inputStream;
                FileOutputStream fileOutputStream;
                int bytesum = 0;
                // 1024-byte copy buffer; bytesum counts bytes copied.
                byte[] buffer = new byte[1024];
                Uri uri = data.getData();
                if(uri == null)
                    return;

                Cursor cursor = context.getContentResolver().query(uri,
                        new String[] { MediaStore.Images.Media.DATA }, null, null, null);


                // An empty cursor means the Uri matched no media row with a path, so nothing is
                // copied.
                if(!cursor.moveToFirst()){
                    toast.setText("图片类型错误，或请用系统图库选择图片");
                    toast.show();
                }else{
                    String oldPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // copy the picked image to filePath
                    try {
                        inputStream = new FileInputStream(oldPath);
                        int byteread = 0;
                        fileOutputStream = new FileOutputStream(filePath);
                        // read returns -1 at end of file and only byteread bytes are written. For
                        // example, 2500 bytes copy as 1024, 1024 and 452.
                        while((byteread = inputStream.read(buffer)) != -1){
                            bytesum += byteread;
                            fileOutputStream.write(buffer, 0, byteread);
                        }
                        inputStream.close();
                        fileOutputStream.close();
                        // Compression starts only after both streams are closed, so it reads the
                        // complete copy.
                        addNewImage();

                    }catch (FileNotFoundException e){
                        e.printStackTrace();
                    }
                    catch (IOException e){
                        e.printStackTrace();
                    }
                }

            }
        }
    }


    /**
     * Deletes each plain file in FILE_DIR, subdirectories left alone; listFiles gives null when
     * the directory does not exist, and that case is skipped.
     */
    @Override
    public void onDestroy() {
        File dir = new File(FILE_DIR);
        File[] files = dir.listFiles();
        if(files != null){
            for(int i = 0; i < files.length; ++i){
                if(files[i].isFile())
                    files[i].delete();
            }
        }
        super.onDestroy();
    }

    /**
     * Holds two index pairs into classes and a parent's subclass list: a pending pair built while
     * the dialog is open and a committed pair read by toString and getClassId. The pending pair
     * decides which level the grid shows.
     */
    private static class SortClassId{
        public enum ClassState{
            EMPTY_FATHER,
            EMPTY_SUB,
            FILLED
        }
        /**
         * Sentinel for "not chosen"; setClass ignores it, so one level can be set at a time.
         */
        public static int NONE = -1;

        private int fatherClassId = NONE;
        private int subClassId     = NONE;

        private int tmpFatherClassId = NONE;
        private int tmpSubClassId    = NONE;


        public void clearTmp(){
            tmpFatherClassId = NONE;
            tmpSubClassId    = NONE;
        }

        /**
         * Example: setClass(3, NONE) then setClass(NONE, 1) leaves the pending pair at parent 3,
         * subclass 1.
         */
        public void setClass(int fatherId, int subId){
            if(fatherId != NONE){
                tmpFatherClassId = fatherId;
            }

            if(subId != NONE){
                tmpSubClassId = subId;
            }
        }

        /**
         * Reads only the pending pair: no parent gives EMPTY_FATHER, a parent without a subclass
         * gives EMPTY_SUB, and both give FILLED.
         */
        public ClassState getState(){
            return tmpFatherClassId == NONE ? ClassState.EMPTY_FATHER : tmpSubClassId == NONE ? ClassState.EMPTY_SUB : ClassState.FILLED;
        }

        /**
         * Copies the pending pair into the committed pair and clears it, so the next opening of
         * the dialog starts at parent level.
         */
        public void  commit(){
            if(tmpFatherClassId == NONE || tmpFatherClassId == NONE)
                return;
            fatherClassId = tmpFatherClassId;
            subClassId    = tmpSubClassId;
            clearTmp();
        }

        /**
         * Gives "parent-subclass" from the committed indices; it needs a prior commit, since NONE
         * (-1) is no valid index.
         */
        public String toString(ArrayList<ClassManager.ClassInfo> classes){
            return classes.get(fatherClassId).name + "-" +
                   classes.get(fatherClassId).subclass.get(subClassId).name;
        }

        /**
         * Returns the pending parent, which the adapter uses while it lists subclasses.
         */
        public int getFatherId(){
            return tmpFatherClassId;
        }

        /**
         * The server class id of the committed subclass, which is what the upload sends.
         */
        public String getClassId(ArrayList<ClassManager.ClassInfo> classes){
            return  classes.get(fatherClassId).subclass.get(subClassId).classid;
        }
    }

    private class OnDialogCancelClickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    /**
     * Lists all parents while no parent is pending, otherwise the pending parent's subclasses.
     * notifyDataSetChanged after a parent tap switches between the two lists.
     */
    private class ClassSortAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            return SortClassId.ClassState.EMPTY_FATHER == sortClassId.getState() ?
                   classes.size() :
                   classes.get(sortClassId.getFatherId()).subclass.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid passes one and inflates only when it does not.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.layout_classes_grid_item, null);
            }

            if(SortClassId.ClassState.EMPTY_FATHER == sortClassId.getState()){
                ((TextView)convertView.findViewById(R.id.txt_classes_content)).setText(classes.get(position).name);
            }else{
                ((TextView) convertView.findViewById(R.id.txt_classes_content)).
                        setText(classes.get(sortClassId.getFatherId()).subclass.get(position).name);
            }
            return convertView;
        }
    }

    private class OnSortFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                alertSort.show();
            }
        }
    }

    /**
     * The first tap records the tapped position as parent and redraws the grid. The second records
     * the subclass, commits, shows "parent-subclass" and stores the class id. Example: tapping
     * parent 2, then its subclass 0, commits (2, 0).
     */
    private class OnSortItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String strClass;
            if(SortClassId.ClassState.EMPTY_FATHER == sortClassId.getState()){
                sortClassId.setClass(position, SortClassId.NONE );
                classSortAdapter.notifyDataSetChanged();
            }else{

                // setClass ignores NONE, so the pending parent from the first tap is kept.
                sortClassId.setClass(SortClassId.NONE, position);
                sortClassId.commit();
                strClass = sortClassId.toString(classes);
                edtTxtSort.setText(strClass);

                uploadItemInfo.classid = sortClassId.getClassId(classes);
                alertSort.dismiss();
            }
        }
    }

    private class OnDegreeFocusChangeListener implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                alertDegree.show();
            }
        }
    }

    private class OnDegreeItemClickListener implements AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // degree_str and degree_int are read by the same index, so both arrays must list
                // the conditions in the same order.
                edtTxtDegree.setText(getResources().getStringArray(R.array.degree_str)[position]);
                uploadItemInfo.degree = getResources().getIntArray(R.array.degree_int)[position];
                alertDegree.dismiss();
            }
    }

    /**
     * Reads the labels once in the constructor; getResources needs the fragment to be attached at
     * that moment.
     */
    private class DegreeAdapter extends BaseAdapter {
        private String[] degreesStr;

        public DegreeAdapter(){
            degreesStr = getResources().getStringArray(R.array.degree_str);
        }
        @Override
        public int getCount() {
            return degreesStr.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = new TextView(context);
                ((TextView) convertView).setGravity(Gravity.CENTER);
            }
            ((TextView) convertView).setText(degreesStr[position]);
            return convertView;
        }
    }

    private class OnLocationFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                alertLocation.show();
            }
        }
    }

    /**
     * Shows the campus name and stores its id, indexing the same campus list the adapter drew.
     */
    private class OnLocationItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            edtTextLocation.setText(schoolInfo.campus.get(position).name);
            uploadItemInfo.location = schoolInfo.campus.get(position).id;
            alertLocation.dismiss();
        }
    }

    /**
     * Reads schoolInfo on each call, so it lists the campuses of the school loaded by
     * initialLocation.
     */
    private class LocationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return schoolInfo.campus.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = new TextView(context);
                ((TextView) convertView).setGravity(Gravity.CENTER);
            }
            ((TextView)convertView).setText(schoolInfo.campus.get(position).name);
            return convertView;
        }
    }

    /**
     * Copies the typed fields into uploadItemInfo, validates them and, if valid, uploads photos
     * and then the item on a background thread.
     */
    private class OnUploadQuickClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            uploadItemInfo.content = edtTxtContent.getText().toString();
            // The price is kept in hundredths. For example, "12.5" becomes 1250 and "0.333"
            // becomes 33. An empty field leaves whatever the item info already held; a text that is
            // no number, such as ".", counts as no price, which checkFormat refuses.
            if(!edtTxtPrice.getText().toString().equals(""))
                try {
                    uploadItemInfo.price   = Math.round(Float.parseFloat(edtTxtPrice.getText().toString())*100);
                } catch (NumberFormatException e) {
                    uploadItemInfo.price   = -1;
                }
            // As with price, an empty amount keeps the earlier value.
            if(!edtTxtAmount.getText().toString().equals(""))
                uploadItemInfo.amount  = Integer.parseInt(edtTxtAmount.getText().toString());

            uploadItemInfo.title   = edtTxtTitle.getText().toString();

            // A failed check only shows the manager's message; nothing is uploaded.
            if(uploadManager.checkFormat(uploadItemInfo) != UploadManager.ErrorCode.SUCCEED){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast.setText(uploadManager.getStrErrMsg());
                        toast.show();
                    }
                });
            }else{
              // Uploads block on the network, so they run off the main thread and every UI change
              // is posted.
              new Thread(new Runnable() {
                  @Override
                  public void run() {
                      int size = images.size() + 1 ;
                      // A retry after a failed upload sends the images again, so the ids and cover
                      // of the earlier attempt are dropped first.
                      uploadItemInfo.images.clear();
                      uploadItemInfo.cover = -1;
                      // Progress uses images.size() + 1 shares so the last share is left for the
                      // item itself. With 3 photos the bar reads 0, 25 and 50 before each photo,
                      // 75 before the item and 100 at the end.
                      for(int i = 0; i < images.size(); ++i){
                          // A final 1-based copy of i for the posted runnables, which shows as
                          // "state of total" in the message.
                          final int state = i + 1;
                          handler.post(new Runnable() {
                              @Override
                              public void run() {
                                  if(!progressDialog.isShowing())
                                    progressDialog.show();

                                  progressDialog.setMessage(String.format(
                                          getResources().getString(R.string.upload_progress_hint),
                                          state, images.size()));

                                  progressDialog.setProgress(((state - 1) * 100) / (images.size() + 1));
                              }
                          });
                          // Blocks until the photo is sent; -1 marks a failure. A failed photo is
                          // announced and skipped, and the loop goes on with the rest.
                          int imageid =  uploadManager.uploadImages(images.get(i));

                          if(-1 == imageid){
                              handler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      toast.setText(String.format(getResources().getString(R.string.upload_progress_failed), state));
                                      toast.show();
                                  }
                              });
                          }else{
                              // The first photo uploaded without failure becomes the cover; if
                              // photo 1 fails and photo 2 succeeds, photo 2's id is the cover.
                              if(uploadItemInfo.cover == -1){
                                  uploadItemInfo.cover = imageid;
                              }
                              uploadItemInfo.addImages(imageid);
                          }
                      }

                      handler.post(new Runnable() {
                          @Override
                          public void run() {
                              progressDialog.setMessage(String.format(getResources().getString(R.string.upload_progress_process)));
                              progressDialog.setProgress((images.size() * 100 / (images.size() + 1)));
                          }
                      });

                      // Sends the item with the ids gathered above; a failed item upload keeps the
                      // form for a retry.
                      if(UploadManager.ErrorCode.SUCCEED == uploadManager.uploadItem(uploadItemInfo)){
                          handler.post(new Runnable() {
                              @Override
                              public void run() {
                                  progressDialog.setMessage(String.format(getResources().getString(R.string.upload_progress_process)));
                                  progressDialog.setProgress(100);
                                  progressDialog.dismiss();
                                  alertDialog.setTitle("上传商品完成");
                                  alertDialog.setMessage("上传成功！");
                                  // Confirming opens the new item's details by the id the manager
                                  // returned and then resets the form.
                                  alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          Intent intent = new Intent(context, DetailsAty.class);
                                          Bundle bundle = new Bundle();
                                          bundle.putInt("itemid", uploadManager.getItemid());
                                          intent.putExtras(bundle);
                                          startActivityForResult(intent,0);
                                          initData();
                                      }
                                  });
                                  alertDialog.show();
                              }
                          });
                      }else{

                          handler.post(new Runnable() {
                              @Override
                              public void run() {
                                  progressDialog.setMessage(String.format(getResources().getString(R.string.upload_progress_process)));
                                  progressDialog.setProgress(100);
                                  progressDialog.dismiss();
                                  alertDialog.setTitle("上传商品失败");
                                  alertDialog.setMessage(uploadManager.getStrErrMsg());
                                  alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                      }
                                  });
                                  alertDialog.show();
                              }
                          });
                      }
                  }
              }).start();
            }
        }

    }



    /**
     * The button's parent is the thumbnail itself. Its tag removes the matching path from images,
     * so the strip and the list stay in step.
     */
    private class OnImageDeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            View view = (View)v.getParent();
            glyImages.removeView(view);
            images.remove(view.getTag());
            updateImageNumber();
        }
    }


    /**
     * Checks that external storage is mounted and that the photo cap is not reached. It then
     * creates FILE_DIR and sets filePath before asking for the source, so the camera and gallery
     * branches both fill the same file.
     */
    private class OnTakingPhotoClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                if(images.size() < MAX_IMAGE_NUMBER){
                    File path = new File(FILE_DIR);
                    if(!path.exists()){
                        path.mkdirs();
                    }

                    Date date = new Date();
                    // File names follow the pattern yyMMdd_HHmmss.png, from the current time to
                    // the second.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd_HHmmss");

                    File imgFile = new File(path, simpleDateFormat.format(date) + ".png");

                    filePath = imgFile.getAbsolutePath();

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("请选择图片来源");
                    builder.setItems(R.array.upload_image_choose, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Choice 0 of upload_image_choose launches the camera, and choice 1
                            // launches the gallery picker.
                            switch (which){
                                case 0:
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera saves its full image to imgFile instead of
                                    // returning a thumbnail in the result.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
                                    startActivityForResult(intent, CAMERA_REQUEST_CODE);
                                    break;
                                case 1:
                                    Intent intent1 = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    intent1.setType("image/*");
                                    // The picked image arrives in onActivityResult, where it is
                                    // copied to filePath.
                                    startActivityForResult(intent1, CHOOSE_REQUEST_CODE);
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                }else{
                    // The cap is reached, so a notice is shown and no chooser opens.
                    toast.setText("超过最大上传限制");
                    toast.show();
                }
            } else {
                // Without mounted external storage, FILE_DIR cannot be written, so no chooser is
                // offered.
                toast.setText("请检查SD卡！");
                toast.show();
            }
        }
    }


}
