/*
 * Lets the user pick up to a limited number of JPEG and PNG images from device folders, or take a
 * new camera photo, and returns the chosen paths to the calling activity. onCreate reads the
 * preselected paths and the limit from the intent, then initData queries MediaStore on a
 * background thread and groups the rows into ImageFolder entries through
 * createFolderWhenPictureFirstVisited. It then posts back to the main thread to show the largest
 * folder. MyRecyclerAdapter lists a camera tile followed by the current folder's files; its
 * holders toggle paths in resultImageSet, adjust the folder's selection count and primaryFilePath,
 * and load thumbnails through delayed runnables guarded by view tags. The submit listener puts the
 * primary path first when the caller asked for a cover.
 */
package com.ralnodor.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.popupwindow.ImageFolderPupupWindow;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.util.WindowsController;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/*
图像选择界面
使用图像选择：在onCreate中调用initData
更新列表：调用initData

数据结构解析：
    ImageFolder：代表一个文件夹，保存了该文件夹的路径，第一张图像路径，图像数量，选择数量
    ItemInfo：列表中的每个项目对应的信息，有类型标识，文件路径+是否选择的标识
    当该需要该项目对应的图片，根据文件路径来获得

 */
public class ImageAty extends ActionBarActivity {

    /**
     * Request code given to startActivityForResult when launching the camera, and matched again in
     * onActivityResult.
     */
    private final int REQUEST_CODE_CAMERA = 0x2001;

    ProgressDialog mProgressDialog;
    /*标题*/
    private Toolbar toolbar;
    private TextView txtTitle;
    /*界面根布局*/
    private View layoutRootView;
    /*要加载图像的总数量*/
    private int iImageTotalCount;
    /**
     * Folders found by the scan, in the order their first image was met; iLargestFolderPosition
     * indexes into this list, and the popup is given this same list object.
     */
    private ArrayList<ImageFolder> imageFolders;
    /**
     * Directory paths already seen, so each directory becomes at most one ImageFolder per scan;
     * emptied after the scan and refilled before a camera result is handled.
     */
    private HashSet<String> hashSetDirPaths;
    /*类来读取图像信息*/
    private ImageManager imageManager;
    /*图片数量最多的文件夹位置*/
    private int iLargestFolderPosition;


    /*保存的选择图像结果*/
    private HashSet<String> resultImageSet;
    /*封面路径*/
    private String primaryFilePath;

    /*提示*/
    private TextView txtHint;
    /*文件夹相关*/
    private View layoutFolderSelect;
    private TextView txtFolder;
    /*文件夹选择pupupWindow*/
    private ImageFolderPupupWindow imageFoldersPopupWindow;
    private View layoutBottomContainer;
    /*GridView*/
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    /*GridAdapter*/
    private MyRecyclerAdapter recyclerAdapter;

    /*确定按钮*/
    private View layoutSubmit;
    /*屏幕宽度*/
    private int iScreenWidth;
    /*Item宽度*/
    private int iItemWidth;
    /*最多选择的图片数量*/
    private int iMaxImageNumber = 1; //最多选择的图片
    private int maxPhotoNumber;

    private LayoutInflater inflater;
    private Handler handler;
    private Toast toast;
    private Resources resources;

    /**
     * True only when the intent's action equals ACTION_NEED_PRIMARY; it turns on the corner badge
     * and makes submit refuse to finish without a primary path.
     */
    private Boolean needPrimaryImage;
    public static final String ACTION_NEED_PRIMARY = "NEED_PRIMARY_COVER";
    /**
     * Absolute path of the file the camera is told to write; set just before the camera is
     * launched and read back when its result arrives.
     */
    private String strCameraFilePath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        ((MyApplication)getApplication()).addActivity(this);
        /*修改返回箭头*/
        WindowsController.setBackIcon(this);

        needPrimaryImage = false;
        /*初始化变量*/
        resultImageSet = new HashSet<>();
        primaryFilePath = null;
        imageManager = ImageManager.getInstance(this);
        resources = getResources();
        handler = new Handler();
        // One Toast is reused for every message in this screen; each caller replaces its text with
        // setText before calling show.
        toast = Toast.makeText(ImageAty.this,null,Toast.LENGTH_SHORT);
        inflater = getLayoutInflater();

        /*获取toolbar组件*/
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        txtTitle = (TextView)toolbar.findViewById(R.id.txt_toolbar_title);
        /*文件夹相关组件*/
        txtHint = (TextView)findViewById(R.id.txt_image_hint);
        layoutFolderSelect = findViewById(R.id.layout_image_folder);
        layoutFolderSelect.setOnClickListener(new OnFolderSelectClickListener());
        txtFolder = (TextView)findViewById(R.id.txt_image_folder);
        /*初始化PopupWindow需要用到*/
        layoutBottomContainer = findViewById(R.id.layout_image_bottom_container);
        layoutRootView = findViewById(R.id.layout_image_container);
        imageFoldersPopupWindow = new ImageFolderPupupWindow(this);
        imageFoldersPopupWindow.setOnImageDirSelectedListener(new OnimageFolderSelectedListener());
        /*确定按钮*/
        layoutSubmit = toolbar.findViewById(R.id.layout_toolbar_right);
        layoutSubmit.setVisibility(View.VISIBLE);
        layoutSubmit.setOnClickListener(new OnSubmitClickListener());

        ((TextView)layoutSubmit.findViewById(R.id.txt_toolbar_right)).setText("确定");

        /*设置标题*/
        txtTitle.setText(R.string.title_activity_image);

        // Shown before the scan starts; initData dismisses it both when storage is not mounted and
        // when the posted scan result arrives.
        mProgressDialog = ProgressDialog.show(this, null, "正在加载...");

        /*获取并设置RecyclerView*/
        recyclerView = (RecyclerView)findViewById(R.id.recycler_image);
        gridLayoutManager = new GridLayoutManager(this,3);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter starts with no items; it gets the camera tile and files only when setFolder
        // is called after the scan.
        recyclerAdapter = new MyRecyclerAdapter();
        recyclerView.setAdapter(recyclerAdapter);

        /*解析Intent*/
        processIntent(getIntent());

        /*计算Item的宽度，也就是item的高度和宽度*/
        calculateItemWidth();

        // initData runs last: it needs resultImageSet from processIntent to count already-selected
        // images in each folder, and iItemWidth must be set before the adapter inflates any
        // holder.
        initData();
    }

    /**
     * Extras are read only when both the intent and its extras are non-null. Preselected paths go
     * into resultImageSet, and the first of them becomes the primary path unless one is already
     * set.
     */
    private void processIntent(Intent intent) {
        if(intent != null && intent.getExtras() != null) {
            if(ACTION_NEED_PRIMARY.equals(intent.getAction())) {
                needPrimaryImage = true;
            }
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                ArrayList<String> arrayList = bundle.getStringArrayList(MyApplication.BUNDLE_IMAGE_FILEPATHS);
                // A missing limit key gives a limit of 1.
                iMaxImageNumber = bundle.getInt(MyApplication.BUNDLE_IMAGE_MAXNUM,1);
                // A null or empty list leaves the selection and the primary path unchanged.
                if(arrayList != null && arrayList.size() >= 1) {
                    resultImageSet.addAll(arrayList);
                    if(primaryFilePath == null) {
                        primaryFilePath = arrayList.get(0);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the camera request code is handled, and only with RESULT_OK and a stored file path;
        // any other result leaves the state as it was.
        switch(requestCode) {
            case REQUEST_CODE_CAMERA:
                if(resultCode == RESULT_OK) {
                    if(strCameraFilePath != null) {
                        // The folder count before the lookup shows whether the photo created a new
                        // folder; if it did, the popup list is reloaded below.
                        int oldCount = imageFolders.size();
                        // The scan's set was released: the listed folders go back in, so a photo
                        // in one of them joins it instead of adding that folder again.
                        for(ImageFolder folder : imageFolders) hashSetDirPaths.add(folder.getDir());
                        // Returns the photo's directory, adding a new ImageFolder that counts its
                        // files when the directory was not seen before; null means the parent is
                        // missing or could not be listed.
                        String dirFilepath = createFolderWhenPictureFirstVisited(strCameraFilePath);
                        if(dirFilepath != null) {
                            ImageFolder imageFolder = null;
                            // Linear search for the ImageFolder whose directory matches the
                            // photo's directory.
                            for(int i = 0, size = imageFolders.size();i < size;i++) {
                                if(imageFolders.get(i).dir.equals(dirFilepath)) {
                                    imageFolder = imageFolders.get(i);
                                    break;
                                }
                            }
                            // The new photo counts as selected and becomes the primary path only
                            // when none is chosen yet.
                            resultImageSet.add(strCameraFilePath);
                            if(primaryFilePath == null) {
                                primaryFilePath = strCameraFilePath;
                            }
                            int newCount = imageFolders.size();
                            if(oldCount != newCount) {
                                imageFoldersPopupWindow.initData(imageFolders);
                            }
                            // setFolder lists the directory again, so the new photo shows in the
                            // grid with its selection state.
                            setFolder(imageFolder);
                            // The path was added to resultImageSet after the folder scan ran, so
                            // the scan's filter did not count it and this is its only increment.
                            imageFolder.incSelectImage();
                            updateHint();
                        }
                    }
                }
                break;
        }
    }

    /**
     * A null folder shows the empty-folder label and leaves the adapter with just the camera tile.
     */
    public void setFolder(ImageFolder imageFolder) {
        txtFolder.setText((imageFolder != null) ? imageFolder.name : "空文件夹" );
        recyclerAdapter.setImageFolder(imageFolder);
    }

    /*计算item的宽度，其实由于为三个屏幕长度除以3，所以这个属性是不变的*/
    private void calculateItemWidth() {
        // Example: a 1080 px wide screen with 12 px padding on each side gives 1056 px inside, and
        // 1056 / 3 = 352 px per item; onCreateViewHolder also uses this value as the height, so
        // tiles are square.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        iScreenWidth = point.x;
        int recyclerViewInnerWidth = iScreenWidth - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
        /*item的宽度为列表内宽的1/3*/
        iItemWidth = recyclerViewInnerWidth / gridLayoutManager.getSpanCount();
    }

    private void initData() {
        updateHint();
        // Without mounted storage it returns before scanning, and closes the loading dialog. The
        // hint has already been updated, so the counts from the intent still show.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The dialog shown in onCreate is closed here because this path never reaches the
            // posted runnable that would otherwise close it.
            mProgressDialog.dismiss();
            toast.setText("暂时无法访问外部储存");
            toast.show();
            return ;
        }

        mProgressDialog.show();
        // Fresh collections on each call, so calling initData again rebuilds the folder list from
        // scratch, with the largest-folder index reset to 0.
        imageFolders = new ArrayList<>();
        iLargestFolderPosition = 0;
        hashSetDirPaths = new HashSet<>();

        // The scan runs off the main thread; its results reach the views only through handler.post
        // once the cursor loop finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = getContentResolver();
                // 只查询jpeg和png的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[] { "image/jpeg", "image/png" },
                        MediaStore.Images.Media.DATE_MODIFIED);
                // Rows come sorted by DATE_MODIFIED, ascending by default in SQL, so each folder's
                // firstImagePath is the earliest-modified matching image in that directory.
                while (mCursor.moveToNext()) {
                    // 获取图片的路径
                    String path = mCursor.getString(mCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    // Later rows from an already-seen directory return early through the set, so
                    // each directory is listed once.
                    createFolderWhenPictureFirstVisited(path);
                }
                mCursor.close();

                // 扫描完成，辅助的HashSet也就可以释放内存了
                hashSetDirPaths.clear();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        // Opens the folder with the most images; with no folders the grid shows
                        // only the camera tile.
                        if(imageFolders.size() != 0)
                            setFolder(imageFolders.get(iLargestFolderPosition));
                        else
                            setFolder(null);
                        // The popup receives the same list, so the selection counts that the
                        // holders change later are visible to it.
                        imageFoldersPopupWindow.initData(imageFolders);
                    }
                });

            }
        }).start();
    }

    private void updateHint() {
        // Fills the hint template with the number selected and the limit, for example 2 and 9.
        txtHint.setText(String.format(getString(R.string.image_hint),resultImageSet.size(),iMaxImageNumber));
    }

    /*首次访问图片所在文件夹时创建ImageFolder，返回文件夹路径*/
    private String createFolderWhenPictureFirstVisited(String filepath) {

        // A null path or a path without a parent adds nothing and returns null.
        if (filepath == null) {
            return null;
        }

        // 获得父目录
        File parentFile = new File(filepath).getParentFile();
        if (parentFile == null) {
            return null;
        }

        String dirPath = parentFile.getAbsolutePath();
        // 利用一个HashSet防止多次扫描同一个文件夹，（比如手机中图片总是在相机文件夹下）
        if (hashSetDirPaths.contains(dirPath)) {
            // Seen directories return their path without listing the files again.
            return dirPath;
        }

        // The path is marked before the listing, so a directory whose listing fails is still
        // treated as seen by later rows.
        hashSetDirPaths.add(dirPath);

        ImageFolder imageFolder = new ImageFolder();
        imageFolder.setDir(dirPath);
        imageFolder.setFirstImagePath(filepath);

        int picSize;
        // 扫描该子目录下的所有图片
        if( parentFile.list() == null) {
            // File.list returns null when the path is not a readable directory; in that case no
            // ImageFolder is added.
            return null;
        }
        // Files are counted by name extension rather than MIME type. While counting, each file
        // whose full path is already selected raises the folder's selection count, so three
        // preselected images there give a count of 3.
        picSize = parentFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".jpg")
                        || filename.endsWith(".png")
                        || filename.endsWith(".jpeg")) {
                    // Built as directory plus "/" plus name, the same form used by the holders, so
                    // lookups in resultImageSet match.
                    String filepath = dir + "/" + filename;
                    if(resultImageSet.contains(filepath)) {
                        imageFolder.incSelectImage();
                    }
                    return true;
                }
                return false;
            }
        }).length;

        iImageTotalCount += picSize;
        imageFolder.setCount(picSize);
        imageFolders.add(imageFolder);

        // Strict greater-than keeps the earlier folder on a tie; with counts 5, 12 and 12 the
        // index ends at 1. The first folder compares against itself and leaves the index at 0.
        if (picSize > imageFolders.get(iLargestFolderPosition).getCount()) {
            iLargestFolderPosition = imageFolders.size() - 1;
        }

        return dirPath;
    }


    /**
     * Submit has three outcomes: stay open when a required cover is missing, cancel when nothing
     * is selected, or return the selected paths.
     */
    private class OnSubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // A missing cover shows a message and keeps the screen open without setting a result.
            if(needPrimaryImage && primaryFilePath == null) {
                toast.setText("请选择封面");
                toast.show();
            }
            else if(resultImageSet.isEmpty()) {
                // An empty selection returns RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
            }
            else {
                ArrayList<String> stringArrayList = new ArrayList<>();
                // In cover mode the primary path goes first, and the loop skips it so it appears
                // only once; the other paths follow in HashSet iteration order, not in the order
                // they were picked.
                if(needPrimaryImage) {
                    if (primaryFilePath != null) {
                        stringArrayList.add(primaryFilePath);
                    }
                    for (String filepath : resultImageSet) {
                        if (!filepath.equals(primaryFilePath)) {
                            stringArrayList.add(filepath);
                        }
                    }
                }
                else {
                    for (String filepath : resultImageSet) {
                        stringArrayList.add(filepath);
                    }
                }
                // The caller reads the paths under the same key that processIntent reads
                // preselected paths from.
                intent.putStringArrayListExtra(MyApplication.BUNDLE_IMAGE_FILEPATHS,stringArrayList);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private class OnFolderSelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Refreshed before showing so the popup reflects selection counts changed since it was
            // last shown.
            imageFoldersPopupWindow.notifyDataSetChanged();
            // The vertical offset is the bottom container's height, so the popup is anchored just
            // above that bar.
            imageFoldersPopupWindow.showAtLocation(layoutRootView, Gravity.BOTTOM, 0, layoutBottomContainer.getHeight());
        }
    }

    /*监听用户选择的图片文件夹*/
    private class OnimageFolderSelectedListener implements ImageFolderPupupWindow.OnImageDirSelectedListener {
        @Override
        public void selected(ImageFolder folder) {
            setFolder(folder);
        }
    }

    /**
     * Position 0 always holds the camera tile; the files of the current folder follow from
     * position 1.
     */
    private class MyRecyclerAdapter extends RecyclerView.Adapter {

        /*项目属性*/
        public final int TYPE_CAMERA = 0x1001;
        public final int TYPE_NORMAL = 0x1002;
        /*当前选择的文件夹*/
        private ImageFolder imageFolder;
        private ArrayList<ItemInfo> itemInfos;

        MyRecyclerAdapter() {
            itemInfos = new ArrayList<ItemInfo>();
        }

        /*初始化数据*/
        public void initData() {
            // All items are removed and then the camera tile is re-inserted, so every folder
            // change starts from a one-item list.
            int oldCount = itemInfos.size();
            itemInfos.clear();
            notifyItemRangeRemoved(0, oldCount);
            itemInfos.add(new ItemInfo(TYPE_CAMERA, null));
            notifyItemRangeInserted(0, 1);
        }

        /*根据新的ImageFolder，刷新数据*/
        public void setImageFolder(final ImageFolder imageFolder) {
            this.imageFolder = imageFolder;
            initData();
            if (imageFolder != null) {
                // This is 1 after initData, because only the camera tile remains.
                int startPosition = itemInfos.size();
                File imgDir = new File(imageFolder.getDir());
                // The directory is listed again each time a folder is chosen, so files added after
                // the scan appear; items store bare file names, and the directory is prefixed when
                // they are bound or clicked.
                List<String> listPaths = Arrays.asList(imgDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg");
                    }
                }));
                // The names are added in reverse of the order File.list returned, and File.list
                // promises no particular order.
                for (int i = listPaths.size() - 1; i >= 0; i--) {
                    itemInfos.add(new ItemInfo(TYPE_NORMAL, listPaths.get(i)));
                }
                notifyItemRangeInserted(startPosition, listPaths.size());
            }
        }

        @Override
        public int getItemViewType(int position) {
            return itemInfos.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            switch(viewType) {
                case TYPE_CAMERA:
                    View cameraItemView = inflater.inflate(R.layout.layout_image_camera,parent,false);
                    // Height set equal to the computed column width so each tile is square.
                    cameraItemView.getLayoutParams().height = iItemWidth;
                    viewHolder = new MyCameraViewHolder(cameraItemView);
                    break;
                case TYPE_NORMAL:
                    View normalItemView = inflater.inflate(R.layout.layout_image_item,parent,false);
                    normalItemView.getLayoutParams().height = iItemWidth;
                    viewHolder = new MyNormalViewHolder(normalItemView);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Only file items need binding; the camera tile has no per-position content.
            switch(getItemViewType(position)) {
                case TYPE_NORMAL:
                    MyNormalViewHolder myViewHolder = (MyNormalViewHolder)viewHolder;
                    myViewHolder.setContent(itemInfos.get(position).filepath);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return itemInfos.size();
        }


        /**
         * Camera tile: the click opens the camera only when storage is mounted and the selection
         * is below the limit.
         */
        private class MyCameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View layoutCamera;

            public MyCameraViewHolder(View itemView) {
                super(itemView);
                layoutCamera = itemView.findViewById(R.id.layout_image_camera_container);
                layoutCamera.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    toast.setText("请检查SD卡！");
                    toast.show();
                }
                else if(resultImageSet.size() >= iMaxImageNumber) {
                    toast.setText(getString(R.string.image_exceed));
                    toast.show();
                }
                else {
                    File cameraDir = new File(ImageManager.IMAGE_FILE_DIR);
                    if(!cameraDir.exists()) {
                        cameraDir.mkdirs();
                    }
                    Date today = new Date();
                    // The file name is the capture time down to the second, so two photos taken in
                    // the same second get the same name.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd_HHmmss");
                    File imgFile = new File(cameraDir, simpleDateFormat.format(today) + ".png");
                    strCameraFilePath = imgFile.getAbsolutePath();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full image to this file, and onActivityResult reads its
                    // path from strCameraFilePath.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
                    // The result comes back to onActivityResult with REQUEST_CODE_CAMERA.
                    startActivityForResult(intent,REQUEST_CODE_CAMERA);
                }
            }
        }

        /*处理项目的比较多的功能*/
        private class MyNormalViewHolder extends RecyclerView.ViewHolder {
            /*也具体项目的界面对象*/
            private View layoutSelection;
            private ImageView imageCover;
            private View layoutPrimary; /*角标*/
            private OnSelectionClickListener onSelectionClickListener = new OnSelectionClickListener();

            /*bitmap，bitmapDrawable*/
            private Bitmap bitmap;
            private BitmapDrawable bitmapDrawable;

            public MyNormalViewHolder(View itemView) {
                super(itemView);
                layoutSelection = itemView.findViewById(R.id.layout_image_item_selection);
                layoutSelection.setOnClickListener(onSelectionClickListener);
                imageCover = (ImageView)itemView.findViewById(R.id.img_image_item_cover);
                layoutPrimary = itemView.findViewById(R.id.layout_image_item_primary);
            }

            /*设置项目内容*/
            private void setContent(String filepath) {
                // The stored item holds only a file name; the full path is needed to compare with
                // resultImageSet and primaryFilePath.
                filepath = imageFolder.getDir() + "/" + filepath;
                layoutSelection.setSelected(resultImageSet.contains(filepath));

                // The badge shows only in cover mode and only on the primary image; otherwise it
                // is hidden, because holders are reused.
                if(needPrimaryImage && filepath.equals(primaryFilePath) ) {
                    layoutPrimary.setVisibility(View.VISIBLE);
                }
                else {
                    layoutPrimary.setVisibility(View.GONE);
                }
                // If this view already holds the same path, it keeps its image and no reload is
                // started. Holders are reused, so for another path the placeholder is set first.
                // This keeps the previous image from showing while the new one loads.
                if(!filepath.equals(imageCover.getTag())) {
                    imageCover.setImageResource(R.drawable.default_white);
                    // DisplayRunable tags the view with this path right away, and the 200 ms delay
                    // lets fast scrolling rebind the holder and change the tag, so a stale
                    // runnable finds a different tag and skips loading.
                    handler.postDelayed(new DisplayRunable(filepath,imageCover),200L);
                }
            }

            private class OnSelectionClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    // getPosition gives the holder's current item position, which indexes
                    // itemInfos directly because the camera tile is also stored in that list.
                    String imagePath = imageFolder.getDir() + "/" +  itemInfos.get(getPosition()).filepath;
                    if(v.isSelected()) {
                        v.setSelected(false);
                        // Deselecting the primary image clears primaryFilePath without promoting
                        // another selected image; the next image selected becomes primary.
                        if(imagePath.equals(primaryFilePath)) {
                            primaryFilePath = null;
                            if(needPrimaryImage) {
                                layoutPrimary.setVisibility(View.GONE);
                            }
                        }
                        resultImageSet.remove(imagePath);
                        imageFolder.decSelectImage();
                    }
                    else {
                        // The limit applies only when selecting; deselecting is always allowed.
                        if(resultImageSet.size() >= iMaxImageNumber) {
                            toast.setText(getString(R.string.image_exceed));
                            toast.show();
                            return ;
                        }
                        if(primaryFilePath == null) {
                            primaryFilePath = imagePath;
                            if(needPrimaryImage) {
                                layoutPrimary.setVisibility(View.VISIBLE);
                            }
                        }
                        v.setSelected(true);
                        resultImageSet.add(imagePath);
                        imageFolder.incSelectImage();
                    }
                    // Both branches change the selection size, so the hint is refreshed after
                    // either one.
                    updateHint();
                }
            }

            /* 显示封面的线程 */
            private class DisplayRunable implements Runnable {

                private String filepath;
                private ImageView imageView;
                /**
                 * Setting the tag in the constructor means the most recently created runnable for
                 * a view owns it; any older one sees a different tag.
                 */
                public DisplayRunable(String filepath,ImageView imageView) {
                    this.filepath = filepath;
                    this.imageView = imageView;
                    imageView.setTag(filepath);
                }

                @Override
                public void run() {
                    // The tag is checked twice: here before starting a decode thread, and again
                    // after decoding, before the result is shown.
                    if(filepath.equals(imageView.getTag())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                /*为当前viewholder分配一个bitmap，用完后进行回收*/
                                if(bitmap != null)
                                    bitmap.recycle();
                                // The bitmap is decoded with the item width as both dimensions, so
                                // thumbnails match the square tiles.
                                bitmap = imageManager.getSmallBitmap(filepath,iItemWidth,iItemWidth);
                                bitmapDrawable = new BitmapDrawable(resources,bitmap);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(filepath.equals(imageView.getTag())) {
                                            // Crossfades from the drawable currently shown,
                                            // normally the white placeholder, to the decoded
                                            // bitmap over 400 ms.
                                            TransitionDrawable td = new TransitionDrawable(new Drawable[]{imageCover.getDrawable(),bitmapDrawable});
                                            imageCover.setImageDrawable(td);
                                            td.startTransition(400);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        }

        /**
         * One grid entry: its type picks the holder, and filepath is a bare file name for image
         * items or null for the camera tile.
         */
        private class ItemInfo {
            public int type;
            public String filepath;
            public Drawable drawable;
            public boolean selected;

            ItemInfo(int type,String filepath) {
                this.type = type;
                this.filepath = filepath;
                selected = false;
            }
            public void setSelect(boolean selected) {
                this.selected = selected;
            }
        }
    }


    /*保存文件夹信息的类*/
    public class ImageFolder {
        private String dir; // 当前文件夹的路径
        private String firstImagePath; // 第一张图片的路径
        private String name; // 文件夹名字
        private int count; // 图片的数量
        private int selectImageCount;


        public String getDir() {
            return dir;
        }

        public void setDir(String dir) {
            this.dir = dir;
            // The name is the text after the last "/", so "/storage/DCIM/Camera" gives "Camera"; a
            // path without "/" gives lastIndexOf -1, so the whole string becomes the name.
            int lastIndexOf = this.dir.lastIndexOf("/");
            this.name = this.dir.substring(lastIndexOf + 1);
        }

        public String getFirstImagePath() {
            return firstImagePath;
        }

        public void setFirstImagePath(String firstImagePath) {
            this.firstImagePath = firstImagePath;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void incSelectImage() {
            // Raised by the scan filter, by the camera result and by selecting an image; lowered
            // only when a selected image is deselected.
            selectImageCount++;
        }

        public void decSelectImage() {
            selectImageCount--;
        }

        public int getSelectedCount() {
            return selectImageCount;
        }
    }


}
