/*
 * Collects an item's title, description, prices, amount, class, degree, location and up to five
 * images, then hands the item to UploadIntentService, either as a new item or as the item and
 * operation passed in through the intent. onCreate looks up the views and manager singletons, then
 * initAccordingToIntent calls initData. initData fills the text fields at once, hands the images
 * to MyUploadRecyclerAdapter, and loads school, user and class data on a worker thread before
 * building the three picker dialogs on the main thread through the shared Handler. The adapter
 * loads thumbnails off the main thread and drops stale ones with a generation counter.
 * hashMapWebImage maps file paths back to ImageInfo objects so that picker results keep the item's
 * existing image records. The toolbar upload button parses the fields into uploadItemInfo,
 * validates it, starts the service and closes the screen.
 */
package com.ralnodor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.fragments.UploadClassesFrag;
import com.ralnodor.fragments.UploadDegreeFrag;
import com.ralnodor.fragments.UploadLocationFrag;
import com.ralnodor.service.UploadIntentService;
import com.ralnodor.tools.ClassManager;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UploadManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.RequireLogin;
import com.ralnodor.util.WindowsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UploadAty extends FragmentActivity {

    /**
     * Sent to ImageAty as the most images the picker may return.
     */
    static final int MAX_IMAGE_NUMBER = 5;

    /**
     * Operation codes carried in the intent and forwarded unchanged to the upload service; an
     * intent that has an item but no operation extra is treated as OPERATION_NEW.
     */
    public static int OPERATION_NEW = 4097;
    public static int OPERATION_EDIT = 4098;
    /**
     * Request code for ImageAty; a RESULT_OK return replaces the gallery contents.
     */
    static final int IMAGE_REQUEST_CODE = 1001;
    /**
     * Request code for SchoolAuthAty; a RESULT_OK return resets the form to a blank new item.
     */
    static final int AUTH_REQUEST_CODE = 4098;

    /**
     * The item shown in the form: initData replaces it, the picker listeners and the upload button
     * write into it, and initData's worker thread sets its schoolid.
     */
    private UploadManager.UploadItemInfo uploadItemInfo;
    private TextView txtContent;
    private TextView txtPrice;
    private TextView txtOldPrice;
    private TextView txtAmount;
    private TextView txtSort;
    private TextView txtDegree;
    private TextView txtLocation;
    private TextView edtTxtTitle;
    private View layoutGalleryController;
    private View layoutSort;
    private View layoutDegree;
    private View layoutLocation;
    private View layoutAuthorise;
    private View layoutAuthoriseMask;

    private View uploadQuick;
    private TextView txtTitle;

    private Toolbar toolbar;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MyUploadRecyclerAdapter recyclerAdapter;

    private GalleryController galleryController;

    private UploadDegreeFrag fragUploadDegree;
    private UploadClassesFrag fragUploadClasses;
    private UploadLocationFrag fragUploadLocations;
    private ArrayList<ClassManager.ClassInfo> classes;
    private UserManager.UserBasicInfo userBasicInfo;
    /**
     * Set on the main thread once user info has loaded; true only when authstate is non-zero and
     * the user's schoolid equals the latest school's.
     */
    private boolean isInThisSchool;
    private SchoolManager.SchoolInfo schoolInfo;

    private ClassManager classManager;
    private ImageManager imageManager;
    private UploadManager uploadManager;
    private SchoolManager schoolManager;
    private UserManager userManager;

    private Handler handler;
    private Toast toast;
    /**
     * Text shown when the authorisation mask is tapped; it says campus authentication is required
     * to upload an item.
     */
    private String strForbiddenHint;
    /**
     * Operation code taken from the intent and sent with the item when uploading.
     */
    private int operationType;

    private LayoutInflater inflater;
    /**
     * Maps a local file path to the ImageInfo it came from, so an image chosen again in ImageAty
     * reuses its ImageInfo, with id and hash, instead of becoming a new path-only entry.
     */
    private HashMap<String, UploadManager.UploadItemInfo.ImageInfo> hashMapWebImage;
    /**
     * When true, finish() closes without asking to discard; set after the user confirms or after
     * the upload service is started.
     */
    private boolean boFinish;
    private AlertDialog.Builder alertDialog;
    private FragmentManager fm;
    private RequireLogin requireLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MyApplication)getApplication()).addActivity(UploadAty.this);
        setContentView(R.layout.activity_upload);
        WindowsController.setBackIcon(this);
        requireLogin = new RequireLogin(this);
        // Login is checked before the rest of the screen is set up; returns from the login screen
        // arrive in onActivityResult.
        requireLogin.checkLogin(new RequireLogin.OnFinishActivityClickListener(UploadAty.this));
        this.inflater = getLayoutInflater();
        this.imageManager = ImageManager.getInstance(this);
        this.classManager = ClassManager.getInstance(this);
        this.uploadManager = UploadManager.getInstance(this);
        this.schoolManager = SchoolManager.getInstance(this);
        this.userManager = UserManager.getInstance(this);
        this.fm = getSupportFragmentManager();
        this.classes = classManager.getClasses();
        this.handler = new Handler();
        // One Toast is shared and its text replaced before each show, so repeated messages reuse
        // the same toast.
        this.toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
        this.hashMapWebImage = new HashMap<>();
        this.boFinish = false;
        // Blank item that initAccordingToIntent uses when the intent carries none.
        this.uploadItemInfo = new UploadManager.UploadItemInfo();
        this.alertDialog = new AlertDialog.Builder(this);
        this.alertDialog.setCancelable(false);
        this.strForbiddenHint = "需要校园认证才可上传商品";

        // createView has to run first, because initData writes into the views and the adapter that
        // createView creates.
        createView();
        initAccordingToIntent(getIntent());

    }

    /**
     * With no intent or no serialized item it reloads the current uploadItemInfo, which is still
     * the blank item right after onCreate; otherwise it loads the item and operation from the
     * extras. onNewIntent calls it too, so a reused instance refreshes its form.
     */
    public void initAccordingToIntent(Intent intent) {
        if (intent==null||intent.getSerializableExtra(MyApplication.BUNDLE_UPLOAD_ITEM)==null) {
            initData(uploadItemInfo, OPERATION_NEW);
        } else {
            UploadManager.UploadItemInfo uploadItemInfo = (UploadManager.UploadItemInfo)(intent.getSerializableExtra(MyApplication.BUNDLE_UPLOAD_ITEM));
            int operationType = intent.getIntExtra(MyApplication.BUNDLE_UPLOAD_OPERATION, UploadAty.OPERATION_NEW);
            initData(uploadItemInfo, operationType);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This finish() is the override below, so a form that is not empty still asks before
        // closing; the checks that follow still run.
        if (requestCode== RequireLogin.RESULT_LOGIN_BACK){
            finish();
        }
        // Starting over also reruns initData's worker, which decides again whether the
        // authorisation mask is shown.
        if (requestCode==AUTH_REQUEST_CODE&&resultCode==RESULT_OK) {
            initData(new UploadManager.UploadItemInfo(), OPERATION_NEW);
        } else if (requestCode==requireLogin.REQUEST_CODE&&resultCode==RESULT_OK) {
            // Logged in through the gate: the same form is set up again for the new user.
            initData(uploadItemInfo, operationType);
        } else if (requestCode==IMAGE_REQUEST_CODE&&resultCode==RESULT_OK) {
            // ImageAty returns the whole selection, so the gallery is rebuilt in the returned
            // order; a missing or empty list leaves the gallery as it was.
            if (data!=null&&data.getExtras()!=null) {
                Bundle dataBundle = data.getExtras();
                final ArrayList<String> imageFilePaths = dataBundle.getStringArrayList(MyApplication.BUNDLE_IMAGE_FILEPATHS);
                if (imageFilePaths!=null&&imageFilePaths.size()!=0) {
                    recyclerAdapter.initData(new ArrayList<UploadManager.UploadItemInfo.ImageInfo>());
                    // 加入ImageInfos, 把之前存在的已经load过的引用传过去
                    ArrayList<UploadManager.UploadItemInfo.ImageInfo> imageInfos = new ArrayList<>();
                    // For example, with returned paths [a, b] where a belonged to the item, a
                    // reuses its ImageInfo and keeps its id and hash, while b becomes an ImageInfo
                    // that holds only the path.
                    for (int i = 0; i < imageFilePaths.size(); i ++) {
                        if (hashMapWebImage.containsKey(imageFilePaths.get(i))) {
                            imageInfos.add(hashMapWebImage.get(imageFilePaths.get(i)));
                        } else {
                            imageInfos.add(new UploadManager.UploadItemInfo.ImageInfo(null, null, imageFilePaths.get(i)));
                        }
                    }
                    recyclerAdapter.initData(imageInfos);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initAccordingToIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Closes at once when boFinish is set, or when the gallery, title and description are all
        // empty; only those three are checked, and anything else asks whether to discard the
        // edits.
        if (boFinish) {
            super.finish();
        } else if (recyclerAdapter.itemInfos.size()==0&&edtTxtTitle.getText().toString().equals("")&&txtContent.getText().toString().equals("")){
            super.finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("确认返回")
                    .setMessage("请确认是否需要放弃编辑")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set before finish() is called again, so the second call
                            // takes the first branch; without it the dialog would open again.
                            boFinish = true;
                            UploadAty.this.finish();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
        }
    }

    /**
     * Looks up each form view once and attaches the click listeners; the dialogs that the class,
     * degree and location rows open are created later, in initData.
     */
    private void createView() {
        this.txtContent = (TextView)findViewById(R.id.edtTxt_upload_content);
        this.txtPrice = (TextView)findViewById(R.id.edtTxt_upload_price);
        this.txtOldPrice = (TextView)findViewById(R.id.edtTxt_upload_oldprice);
        this.txtAmount = (TextView)findViewById(R.id.edtTxt_upload_amount);
        this.edtTxtTitle = (EditText)findViewById(R.id.edtTxt_upload_title);
        this.txtSort = (TextView)findViewById(R.id.edtTxt_upload_sort);
        this.txtDegree = (TextView)findViewById(R.id.edtTxt_upload_degree);
        this.txtLocation = (TextView)findViewById(R.id.edtTxt_upload_location);
        this.layoutAuthorise = findViewById(R.id.layout_upload_authorise);
        this.layoutAuthoriseMask = findViewById(R.id.layout_upload_authorise_mask);
        this.layoutSort = findViewById(R.id.layout_upload_sort);
        this.layoutDegree = findViewById(R.id.layout_upload_degree);
        this.layoutLocation = findViewById(R.id.layout_upload_location);

        this.layoutGalleryController = findViewById(R.id.layout_gallery_controller);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        txtTitle = (TextView) toolbar.findViewById(R.id.txt_toolbar_title);
        txtTitle.setText(R.string.upload_fragment_title);
        uploadQuick = findViewById(R.id.layout_toolbar_right);
        // The toolbar's right-hand area is reused as the upload button.
        uploadQuick.setVisibility(View.VISIBLE);
        ((ImageView)uploadQuick.findViewById(R.id.img_toolbar_right)).setImageResource(R.drawable.upload_push_quick_white);
        ((TextView)uploadQuick.findViewById(R.id.txt_toolbar_right)).setText("上传");
        uploadQuick.setOnClickListener(new OnUploadQuickClickListener());

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler_upload);
        // The same dimension is used for both the height and the width of the thumbnail decode.
        this.recyclerAdapter = new MyUploadRecyclerAdapter((int)getResources().getDimension(R.dimen.upload_drawable_size),
                                                            (int)getResources().getDimension(R.dimen.upload_drawable_size));
        // The images are shown as a horizontal strip.
        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        this.recyclerView.setAdapter(recyclerAdapter);
        this.recyclerView.setLayoutManager(layoutManager);

        this.layoutSort.setOnClickListener(new OnClassClickListener());
        this.layoutDegree.setOnClickListener(new OnDegreeClickListener());
        this.layoutLocation.setOnClickListener(new OnLocationClickListener());
        this.layoutAuthorise.setOnClickListener(new OnAuthoriseClickListener());
        this.layoutAuthoriseMask.setOnClickListener(new OnAuthoriseMaskClickListener());

        // Binds the image count label and the add-image button inside the gallery layout.
        this.galleryController = new GalleryController(layoutGalleryController);
    }

    /**
     * Resets the whole form from an item: the text fields directly, the gallery through the
     * adapter, and the pickers and authorisation mask after a background load. Null text and -1
     * numbers mean unset.
     */
    public void initData(final UploadManager.UploadItemInfo uploadItemInfo, int operationType) {
        this.uploadItemInfo = uploadItemInfo;
        this.operationType = operationType;

        if (uploadItemInfo.content == null) {
            this.txtContent.setText("");
        } else {
            this.txtContent.setText(uploadItemInfo.content);
        }

        // Prices are stored as integer hundredths, with -1 meaning unset. For example, 1250 is
        // shown as "12.50", with a decimal point in every locale, as the upload parses it.
        if (-1==uploadItemInfo.price) {
            this.txtPrice.setText("");
        } else {
            this.txtPrice.setText(String.format(Locale.US, "%.2f", uploadItemInfo.price/100.0));
        }

        if (-1==uploadItemInfo.oldprice) {
            this.txtOldPrice.setText("");
        } else {
            this.txtOldPrice.setText(String.format(Locale.US, "%.2f", uploadItemInfo.oldprice/100.0));
        }

        // An unset amount (-1) shows the default of 1.
        if (-1==uploadItemInfo.amount) {
            this.txtAmount.setText("1");
        } else {
            this.txtAmount.setText(Integer.toString(uploadItemInfo.amount));
        }

        if (uploadItemInfo.title==null) {
            this.edtTxtTitle.setText("");
        } else {
            this.edtTxtTitle.setText(uploadItemInfo.title);
        }

        // These labels are cleared here; setValue is then called on the new dialogs for whichever
        // values the item has stored.
        this.txtSort.setText("");
        this.txtDegree.setText("");
        this.txtLocation.setText("");

        // Rebuilt each time, keyed by filePath; images whose path is still null are added again by
        // the adapter once it has downloaded them.
        this.hashMapWebImage.clear();
        for (int i = 0; i < uploadItemInfo.images.size(); i ++) {
            this.hashMapWebImage.put(uploadItemInfo.images.get(i).filePath, uploadItemInfo.images.get(i));
        }
        // The adapter gets the item's own ImageInfo objects, and its loader writes downloaded file
        // paths into those same objects.
        this.recyclerAdapter.initData(uploadItemInfo.images);

        // School, user and class data are loaded off the main thread; the views and dialogs are
        // touched only inside the Runnable posted back to the Handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The item's schoolid is set to the latest school's id, including when an existing
                // item is being edited.
                schoolInfo = schoolManager.loadSchool(schoolManager.getLatestSchool());
                UploadAty.this.uploadItemInfo.schoolid = schoolInfo.schoolid;
                userBasicInfo = userManager.getMyUserInfo();
                classes = classManager.getClasses();
                // Creating the dialogs and changing visibility have to happen on the main thread,
                // hence the post.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragUploadLocations = UploadLocationFrag.builder(schoolInfo);
                        fragUploadClasses = UploadClassesFrag.builder(classes);
                        fragUploadDegree = UploadDegreeFrag.builder();

                        fragUploadClasses.setOnValueChangeListener(new OnClassValueChangeListener());
                        fragUploadLocations.setOnValueChangeListener(new OnLocationValueChangeListener());
                        fragUploadDegree.setOnValueChangeListener(new OnDegreeValueChangeListener());

                        // The dialogs are attached to this activity here, before they are ever
                        // shown.
                        fragUploadLocations.onAttach(UploadAty.this);
                        fragUploadClasses.onAttach(UploadAty.this);
                        fragUploadDegree.onAttach(UploadAty.this);

                        // A null classid and a degree of -1 mean unset, so those pickers keep no
                        // selection.
                        if (uploadItemInfo.classid!=null) {
                            fragUploadClasses.setValue(uploadItemInfo.classid);
                        }

                        if (-1!=uploadItemInfo.degree) {
                            fragUploadDegree.setValue(uploadItemInfo.degree);
                        }

                        if (uploadItemInfo.location!=null) {
                            fragUploadLocations.setValue(uploadItemInfo.location);
                        }

                        // With no user info the mask keeps its current visibility. For example,
                        // authstate 1 and the same schoolid hides the mask; authstate 0, or
                        // another school, shows it, and a tap on it shows strForbiddenHint.
                        if (userBasicInfo!=null) {
                            isInThisSchool = (userBasicInfo.authstate!=0)&&(userBasicInfo.schoolid.equals(schoolInfo.schoolid));
                            if (userBasicInfo.authstate!=0&&isInThisSchool) {
                                layoutAuthoriseMask.setVisibility(View.GONE);
                            } else {
                                layoutAuthoriseMask.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Owns the image count label and the button that opens ImageAty; the adapter calls
     * updateImageNumber after each thumbnail is added or deleted.
     */
    private class GalleryController {

        private View button;
        private TextView txtImageNumber;

        GalleryController(View layoutGalleryController) {
            // With no layout the label and button stay null.
            if (layoutGalleryController!=null) {
                this.txtImageNumber = (TextView) layoutGalleryController.findViewById(R.id.txt_upload_imagesnumber);
                this.button = layoutGalleryController.findViewById(R.id.layout_upload_image);
                this.button.setOnClickListener(new OnTakingPhotoClickListener());
                // The count starts at 0 and rises as thumbnails arrive.
                updateImageNumber(0);
            }
        }

        private void updateImageNumber(int num) {
            this.txtImageNumber.setText(String.format(getString(R.string.upload_imagesnumber_format), num));
        }

        private class OnTakingPhotoClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // The picker's result replaces the gallery, so it would drop the item's images that
                // have not loaded yet.
                if (recyclerAdapter.pending!=0) {
                    toast.setText("图片加载中，请稍候");
                    toast.show();
                    return;
                }
                // The current paths go out in gallery order as ImageAty's starting selection; the
                // result comes back through onActivityResult with IMAGE_REQUEST_CODE.
                ArrayList<String> images = new ArrayList<>();
                ArrayList<UploadManager.UploadItemInfo.ImageInfo> imageInfos = recyclerAdapter.getImageInfos();
                for (int i = 0; i < imageInfos.size(); i ++) {
                    images.add(imageInfos.get(i).filePath);
                }
                Intent intent = new Intent(UploadAty.this, ImageAty.class);
                intent.putExtra(MyApplication.BUNDLE_IMAGE_MAXNUM, MAX_IMAGE_NUMBER);
                intent.putStringArrayListExtra(MyApplication.BUNDLE_IMAGE_FILEPATHS, images);
                intent.setAction("NEED_PRIMARY_COVER");
                startActivityForResult(intent, IMAGE_REQUEST_CODE);
            }
        }
    }

    /**
     * Holds thumbnail and ImageInfo pairs in display order. initData replaces the list and starts
     * one worker that loads the images in turn and posts each thumbnail to the main thread, so
     * rows appear one at a time in the original order.
     */
    private class MyUploadRecyclerAdapter extends RecyclerView.Adapter {

        private ArrayList<AdapterItemInfo> itemInfos;
        private int height;
        private int width;
        /** Bumped by each initData; thumbnails still coming for an earlier list are dropped. */
        private int generation;
        /** Thumbnails of the current list not yet added to itemInfos. */
        private int pending;

        public MyUploadRecyclerAdapter(int height, int width ) {
            super();
            this.itemInfos = new ArrayList<>();
            this.height = height;
            this.width = width;
        }

        private void initData(final ArrayList<UploadManager.UploadItemInfo.ImageInfo> imageInfos) {
            // The old size is read before clearing so the removal notice covers every row that was
            // shown.
            int oldCount = itemInfos.size();
            this.itemInfos.clear();
            this.notifyItemRangeRemoved(0, oldCount);
            // For example, if two thumbnails of generation 2 are still coming when a new list
            // arrives, this becomes generation 3; those posts see 2 != 3 and return without
            // touching itemInfos or pending.
            final int current = ++generation;
            // The upload and add-image buttons wait until this count reaches 0; a null list leaves
            // the gallery empty with nothing pending.
            pending = (imageInfos==null)?0:imageInfos.size();
            if (imageInfos!=null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < imageInfos.size(); i ++) {
                            final UploadManager.UploadItemInfo.ImageInfo imageInfo = imageInfos.get(i);
                            // 从网络镜像加载后的，设置filePath
                            if (imageInfo.filePath==null) {
                                // An image without a local path is fetched from the server: the
                                // URL is built from its id, its hash and a fixed suffix,
                                // downloaded through ImageManager, and the file path ImageManager
                                // gives for that URL is stored in the ImageInfo.
                                String url = String.format("img.upload.example/%s/%s-%s.jpg", imageInfo.id, imageInfo.hash, "xl");
                                imageManager.getBitmapFromHttp(url, null);
                                imageInfo.filePath = imageManager.getFilePath(url, null);
                                // Now that it has a path, the picker's result finds the item's image.
                                hashMapWebImage.put(imageInfo.filePath, imageInfo);
                            }
                            // A failed decode gives a white placeholder, so the image still gets a
                            // row and still counts toward the total.
                            Bitmap bitmap = ImageManager.getSmallBitmap(imageInfo.filePath, width, height);
                            Drawable tmp = null;
                            if (bitmap!=null) {
                                tmp = new BitmapDrawable(getResources(), bitmap);
                            }
                            final Drawable drawable = (tmp==null)?new ColorDrawable(Color.WHITE):tmp;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (current!=generation) {
                                        return;
                                    }
                                    pending--;
                                    // Rows are only appended, so the size before the add is the
                                    // new row's position.
                                    int oldCount = itemInfos.size();
                                    itemInfos.add(new AdapterItemInfo(drawable, imageInfo));
                                    notifyItemRangeInserted(oldCount, 1);
                                    galleryController.updateImageNumber(itemInfos.size());
                                }
                            });
                        }
                    }
                }).start();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.imgview_upload_gallery_item, null);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MyViewHolder viewHolder = (MyViewHolder)holder;
            // Only the drawable is bound; the click listeners read the row's position when tapped.
            viewHolder.imageView.setImageDrawable(itemInfos.get(position).drawable);
        }

        @Override
        public int getItemCount() {
            return this.itemInfos.size();
        }

        /**
         * Returns a new list of the ImageInfos in display order, after any deletions; used as
         * ImageAty's starting selection and as the images sent with the upload.
         */
        public ArrayList<UploadManager.UploadItemInfo.ImageInfo> getImageInfos() {
            ArrayList<UploadManager.UploadItemInfo.ImageInfo> imageInfos = new ArrayList<>();
            for (int i = 0; i < this.itemInfos.size(); i ++) {
                imageInfos.add(this.itemInfos.get(i).imageInfo);
            }
            return imageInfos;
        }

        private class MyViewHolder extends RecyclerView.ViewHolder {

            private ImageView imageView;
            private View buttonDelete;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.imageView = (ImageView)itemView.findViewById(R.id.img_upload_item);
                this.buttonDelete = itemView.findViewById(R.id.img_upload_delete);
                this.buttonDelete.setOnClickListener(new OnDeleteClickListener());
                itemView.setOnClickListener(new OnItemViewClickListener());
            }

            private class OnDeleteClickListener implements View.OnClickListener {

                @Override
                public void onClick(View v) {
                    // Uses the row's current position, so later rows shift down; for example,
                    // deleting position 1 from [a, b, c] leaves [a, c] and a count of 2.
                    int position = getPosition();
                    itemInfos.remove(position);
                    MyUploadRecyclerAdapter.this.notifyItemRangeRemoved(position, 1);
                    galleryController.updateImageNumber(itemInfos.size());
                }
            }

            private class OnItemViewClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    int position = getPosition();
                    // Opens the row's local file in an external viewer as a file URI with an image
                    // MIME type.
                    Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setDataAndType(Uri.parse("file://"+itemInfos.get(position).imageInfo.filePath), "image/*");
                    startActivityForResult(intent, 0);
                }
            }
        }

        /**
         * Pairs a loaded thumbnail with the ImageInfo it was made from, so a deleted row removes
         * both.
         */
        private class AdapterItemInfo {
            Drawable drawable;
            UploadManager.UploadItemInfo.ImageInfo imageInfo;

            AdapterItemInfo(Drawable drawable, UploadManager.UploadItemInfo.ImageInfo imageInfo) {
                this.drawable = drawable;
                this.imageInfo = imageInfo;
            }

        }
    }

    private class OnLocationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Shows the dialog that initData built after its background load.
            fragUploadLocations.show(fm, null);
        }
    }

    private class OnDegreeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            fragUploadDegree.show(fm, null);
        }
    }

    private class OnClassClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            fragUploadClasses.show(fm, null);
        }
    }

    private class OnAuthoriseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // An authenticated user whose school differs from this one cannot authenticate again
            // here. Everyone else, and anyone before the user info has loaded, is sent to
            // SchoolAuthAty for this school.
            if (userBasicInfo!=null&&userBasicInfo.authstate!=0&&!isInThisSchool) {
                toast.setText("暂不支持多校认证");
                toast.show();
            } else {
                // The id passed is the latest school's, the same school initData loaded; a
                // RESULT_OK return resets the form in onActivityResult.
                Intent intent = new Intent(UploadAty.this, SchoolAuthAty.class);
                intent.putExtra(MyApplication.BUNDLE_SCHOOLID, schoolManager.getLatestSchool());
                startActivityForResult(intent, AUTH_REQUEST_CODE);
            }
        }
    }

    private class OnAuthoriseMaskClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Shown when a tap reaches the mask, which is visible for users not authenticated for
            // this school.
            toast.setText(strForbiddenHint);
            toast.show();
        }
    }

    private class OnClassValueChangeListener implements UploadClassesFrag.OnValueChangeListener {
        @Override
        public void onValueChange(ArrayList<ClassManager.ClassInfo> classinfos, int topClassid, int subClassid) {
            // The indices are positions in the lists the dialog reports; for example, topClassid 2
            // and subClassid 0 stores the classid of the third class's first subclass and shows
            // "name-subname".
            uploadItemInfo.classid = classinfos.get(topClassid).subclass.get(subClassid).classid;
            String strClass = classinfos.get(topClassid).name + "-" + classinfos.get(topClassid).subclass.get(subClassid).name;
            txtSort.setText(strClass);
        }
    }

    private class OnLocationValueChangeListener implements UploadLocationFrag.OnValueChangeListener {

        @Override
        public void onValueChange(SchoolManager.SchoolInfo schoolInfo, int locationid) {
            // The label shows the campus entry's name, while the item stores its id.
            String strLocation = schoolInfo.campus.get(locationid).name;
            txtLocation.setText(strLocation);
            uploadItemInfo.location = schoolInfo.campus.get(locationid).id;
        }
    }

    private class OnDegreeValueChangeListener implements UploadDegreeFrag.OnValueChangeListener {
        @Override
        public void onValueChange(int[] iDegree, String[] strDegree, int degree) {
            // degree indexes two parallel arrays: strDegree holds the label shown and iDegree the
            // value stored.
            txtDegree.setText(strDegree[degree]);
            uploadItemInfo.degree = iDegree[degree];
        }
    }

    private class OnUploadQuickClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 获取 UploadItemInfo
            uploadItemInfo.content = txtContent.getText().toString();

            try {
                if (!txtPrice.getText().toString().equals(""))
                    uploadItemInfo.price = Math.round(Float.parseFloat(txtPrice.getText().toString())*100);

                if (!txtOldPrice.getText().toString().equals(""))
                    uploadItemInfo.oldprice = Math.round(Float.parseFloat(txtOldPrice.getText().toString())*100);

                if (!txtAmount.getText().toString().equals(""))
                    uploadItemInfo.amount = Integer.parseInt(txtAmount.getText().toString());
            } catch (NumberFormatException e) {
                // e.g. a lone "." as the price, or an amount too large for an int
                toast.setText("价格或数量格式不正确");
                toast.show();
                return;
            }

            uploadItemInfo.title = edtTxtTitle.getText().toString();
            // Validation runs on the filled item; on failure the manager's error text is shown,
            // nothing is sent, and the screen stays open.
            if (uploadManager.checkFormat(uploadItemInfo, UploadManager.OPERATION_NEW) != ErrorBase.ErrorCode.SUCCEED) {
                toast.setText(uploadManager.getErrMsg());
                toast.show();
            } else if (recyclerAdapter.pending!=0) {
                // Sending now would drop the item's images that have not loaded yet.
                toast.setText("图片加载中，请稍候");
                toast.show();
            } else {
                // The images are read only now, after the pending check, so the sent list matches
                // the gallery as displayed.
                uploadItemInfo.images = recyclerAdapter.getImageInfos();
                Intent intent = new Intent(UploadAty.this, UploadIntentService.class);
                intent.setAction("action_upload_item");
                intent.putExtra(MyApplication.BUNDLE_UPLOAD_ITEM, uploadItemInfo);
                // The operation code from the intent goes with the item, so the service receives
                // the same new or edit choice.
                intent.putExtra(MyApplication.BUNDLE_UPLOAD_OPERATION, operationType);
                startService(intent);
                toast.setText("转至后台开始上传");
                toast.show();
                // Setting the flag lets finish() close without the discard prompt, because the
                // item now belongs to the background upload.
                boFinish = true;
                UploadAty.this.finish();
            }
        }
    }


}
