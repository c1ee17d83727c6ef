/*
 * Lists the signed-in user's own published items in a vertical RecyclerView, loading them page by
 * page, and lets each row be opened, taken down or edited. onCreate sets up the list, the toolbar
 * and an AsyncPageRequester whose MyStorePageAdapter fetches pages through ItemManager and appends
 * them to MyStoreRecyclerAdapter. initData then loads the user and school on a worker thread, and
 * only after that is the first page requested. User, school, removal and detail lookups each run
 * on a new Thread and post their results through a Handler made on the UI thread, so the toasts
 * and list changes they cause happen there. The cached schoolInfo is read while binding rows to
 * name each item's campus.
 */
package com.ralnodor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UploadManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.AsyncPageRequester;
import com.ralnodor.util.WindowsController;

import java.util.ArrayList;

/**
 * 用于用户展示自己发布的商品
 */
public class StoreAty extends ActionBarActivity {
    //=================cache===================
    private String userid;

    //==================toolbar====================
    private Toolbar toolbar;
    private TextView txtTitle;

    //=================recycler===============================
    private int perpages;
    /**
     * Drives paging; its callbacks go to MyStorePageAdapter, and initData resets it before the
     * first request.
     */
    private AsyncPageRequester asyncPageRequester;
    private MyStoreRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    //==================controller===============
    private LayoutInflater inflater;
    /**
     * Created in onCreate on the UI thread, so runnables that worker threads post through it run
     * on the main looper.
     */
    private Handler handler;
    /**
     * One Toast reused for every message by changing its text before each show.
     */
    private Toast toast;

    //===================manager==================
    private UserManager.UserBasicInfo userBasicInfo;
    /**
     * Singletons fetched in onCreate; after a failed call their getErrMsg or getErrorCode is read
     * to explain the failure.
     */
    private UserManager userManager;
    private ItemManager itemManager;
    private SchoolManager schoolManager;
    private ImageManager imageManager;

    //====================cached data====================
    private SchoolManager.SchoolInfo schoolInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        WindowsController.setBackIcon(this);

        //======================init managers===========================
        userManager = UserManager.getInstance(this);
        itemManager = ItemManager.getInstance(this);
        schoolManager = SchoolManager.getInstance(this);
        imageManager = ImageManager.getInstance(this);

        //=======================init recycler===========================
        recyclerView = (RecyclerView)findViewById(R.id.recycler_store);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MyStoreRecyclerAdapter();
        recyclerView.setAdapter(adapter);
        // The scroll listener asks for further pages each time scrolling settles.
        recyclerView.setOnScrollListener(new MyOnScrollListener());

        //===========================assist============================
        handler = new Handler();
        // Created with no text; every use sets the text before calling show.
        toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
        inflater = getLayoutInflater();

        //============================bind views====================
        //toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        txtTitle = (TextView)toolbar.findViewById(R.id.txt_toolbar_title);
        txtTitle.setText("我的店铺");

        //init requested pages
        asyncPageRequester = new AsyncPageRequester(1, 24, true, handler);
        asyncPageRequester.setAdapter(new MyStorePageAdapter());

        //================================data==========================
        perpages = 100;

        // Until initData's worker thread finishes, the list stays empty and no page has been
        // requested.
        initData();
    }

    /**
     * init user info
     */
    private void initData(){
        // The lookups run off the UI thread; userBasicInfo, userid and schoolInfo are all assigned
        // before the post, and the posted block reads them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                userBasicInfo = userManager.getMyUserInfo();
                if(null != userBasicInfo){
                    userid = userBasicInfo.userid;

                    // The school is loaded only when the user is known, so a null user also leaves
                    // schoolInfo null.
                    schoolInfo = schoolManager.loadSchool(userBasicInfo.schoolid);
                }

                // handler to ui thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Requester and list are reset before any request, so a repeated initData
                        // starts again from an empty list.
                        asyncPageRequester.init();      //init according to datas
                        adapter.initData();

                        // The user is checked first, so a missing user reports UserManager's
                        // message even though schoolInfo is null too; neither error case requests
                        // a page.
                        if(null == userBasicInfo){
                            //error
                            toast.setText(userManager.getErrMsg());
                            toast.show();
                        }else if(null == schoolInfo){
                            //error
                            toast.setText(schoolManager.getErrMsg());
                            toast.show();
                        }else{
                            //request first page
                            asyncPageRequester.requestPage();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loads more rows each time the list comes to rest, leaving it to the requester to say whether
     * pages remain.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener{
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(newState == RecyclerView.SCROLL_STATE_IDLE){
                int lastPosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                //when scrolling to the last item
                if(lastPosition == adapter.getItemCount() - 1){

                }

                // The request is made on every idle state, whatever lastPosition is, so isEnding
                // is the only gate.
                if(!asyncPageRequester.isEnding()){     //if not ending, requesting for more data
                    asyncPageRequester.requestPage();
                }
            }
        }
    }

    /**
     * Holds the rows in itemBasicInfos, which the holders' delete and edit listeners also read by
     * adapter position; rows are added only by appendData and removed only by initData or
     * removeData.
     */
    private class MyStoreRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        //cache items
        ArrayList<ItemManager.ItemBasicInfo> itemBasicInfos = new ArrayList<ItemManager.ItemBasicInfo>();

        public MyStoreRecyclerAdapter() {
            super();
        }

        /**
         * Clears every row and reports the whole old range as removed; with no rows the
         * notification covers an empty range.
         */
        public void initData(){
            int oldcount = itemBasicInfos.size();
            itemBasicInfos.clear();
            notifyItemRangeRemoved(0, oldcount);
        }

        /**
         * A null or empty page is ignored; otherwise rows go at the end, so with 24 cached a page
         * of 24 inserts positions 24 to 47.
         */
        public void appendData(ArrayList<ItemManager.ItemBasicInfo> itemBasicInfos){
            if(null != itemBasicInfos && 0 != itemBasicInfos.size()){
                int oldcount = this.itemBasicInfos.size();
                this.itemBasicInfos.addAll(itemBasicInfos);
                // itemBasicInfos here is the parameter, so the count is the size of the new page,
                // not the new total.
                notifyItemRangeInserted(oldcount, itemBasicInfos.size());
            }
        }

        /**
         * An index outside the list, such as -1 from indexOf, is skipped, so a row already gone is
         * not removed a second time.
         */
        private void removeData(int index){
            if(0 <= index && index < itemBasicInfos.size()){
                itemBasicInfos.remove(index);
                notifyItemRangeRemoved(index, 1);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false so the RecyclerView attaches the row itself while the parent's
            // layout params still apply.
            View view = inflater.inflate(R.layout.layout_store_item, parent, false);
            return new MyItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder makes only MyItemViewHolder.
            MyItemViewHolder viewHolder = (MyItemViewHolder)holder;
            viewHolder.setContent(itemBasicInfos.get(position));
        }

        @Override
        public int getItemCount() {
            return itemBasicInfos.size();
        }

        /**
         * Binds one row at a time, keeps the itemid of the row it last showed and owns the open,
         * delete and edit listeners for it.
         */
        private class MyItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            //=================assist==================
            public Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if(null != msg.obj) {
                        imgCover.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            };

            //===============binding views=================
            private TextView txtTitle;
            private TextView txtLocation;
            private TextView txtPrice;
            private TextView txtOldprice;
            private TextView txtAmount;
            private TextView txtTime;
            private ImageView imgCover;
            private View layoutDelete;
            private View layoutEdit;
            private View layoutMask;

            //===============tool==============
            private String itemid;

            public MyItemViewHolder(View itemView) {
                super(itemView);

                txtTime = (TextView)itemView.findViewById(R.id.txt_store_item_time);
                txtTitle = (TextView)itemView.findViewById(R.id.txt_store_item_title);
                txtLocation = (TextView)itemView.findViewById(R.id.txt_store_item_location);
                txtPrice = (TextView)itemView.findViewById(R.id.txt_store_item_price);
                txtOldprice = (TextView)itemView.findViewById(R.id.txt_store_item_oldprice);
                txtAmount = (TextView)itemView.findViewById(R.id.txt_store_item_amount);
                imgCover = (ImageView)itemView.findViewById(R.id.img_store_item_cover);
                layoutDelete = itemView.findViewById(R.id.layout_store_item_delete);
                layoutEdit = itemView.findViewById(R.id.layout_store_item_edit);
                layoutMask = itemView.findViewById(R.id.layout_store_item_container_mask);

                //set on click listeners
                layoutDelete.setOnClickListener(new OnDeleteClickListener());
                layoutEdit.setOnClickListener(new OnEditClickListener());
                layoutMask.setOnClickListener(this);
            }

            /**
             * A null item changes nothing, so the previous row's text, image and itemid stay.
             */
            private void setContent(ItemManager.ItemBasicInfo itemBasicInfo){
                if(null != itemBasicInfo){
                    txtTime.setText(itemBasicInfo.edittime);
                    txtTitle.setText(itemBasicInfo.title);
                    // Needs schoolInfo, which initData sets before requesting the first page, and
                    // a campus entry for locationid.
                    txtLocation.setText(schoolInfo.getCampusInfoById(itemBasicInfo.locationid).name);
                    // Prices are held in hundredths: 1250 is passed as 12.5 to the format string.
                    txtPrice.setText(String.format(StoreAty.this.getResources().getString(R.string.details_price_format), itemBasicInfo.price / 100.0));
                    txtOldprice.setText(String.format(StoreAty.this.getResources().getString(R.string.details_price_format), itemBasicInfo.oldprice / 100.0));
                    txtOldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);       //strike through
                    txtAmount.setText(Integer.toString(itemBasicInfo.amount));
                    // Asks for the "lg" cover with two fallback drawables and passes this holder's
                    // handler for the result.
                    imageManager.displayImg(itemBasicInfo.coverid, itemBasicInfo.coverHash, "lg", imgCover, handler, R.drawable.default_cover, R.drawable.default_white);

                    itemid = itemBasicInfo.itemid;
                }
            }

            /**
             * Opens DetailsAty for the row last bound, passing its itemid under BUNDLE_ITEMID.
             */
            @Override
            public void onClick(View v) {
                if(null != itemid){
                    Intent intent = new Intent(StoreAty.this, DetailsAty.class);
                    intent.putExtra(MyApplication.BUNDLE_ITEMID, itemid);
                    startActivity(intent);
                }
            }

            /**
             * Confirms before taking the item down; the same dialog is shown again on every click.
             */
            private class OnDeleteClickListener implements View.OnClickListener{
                private AlertDialog alertDialog;

                OnDeleteClickListener(){
                    AlertDialog.Builder builder = new AlertDialog.Builder(StoreAty.this);
                    builder.setMessage("确认要下架商品吗？");
                    builder.setPositiveButton("确定", new PositiveClickListener());
                    // Cancel has no listener, so it only closes the dialog.
                    builder.setNegativeButton("取消", null);
                    alertDialog = builder.create();
                }

                @Override
                public void onClick(View view) {
                    alertDialog.show();
                }

                private class PositiveClickListener implements DialogInterface.OnClickListener{

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item is read on the UI thread at confirm time from the holder's
                        // current position. The dialog is shared by every item this holder has
                        // shown.
                        final ItemManager.ItemBasicInfo itemBasicInfo = itemBasicInfos.get(getPosition());
                        // The id is copied here so the worker thread uses the item chosen at
                        // confirm time.
                        final String itemid = itemBasicInfo.itemid;

                        // removeItem runs off the UI thread; handler here is the holder's own
                        // field, which shadows the activity's and is also bound to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final ItemManager.ErrorCode errorCode = itemManager.removeItem(itemid);
                                //post to ui thread
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(ItemManager.ErrorCode.SUCCED == errorCode){
                                            toast.setText("成功下架商品");
                                            toast.show();
                                            // The item's position is looked up after the removal
                                            // call returns, because the holder may have been bound
                                            // to another item meanwhile. removeData ignores the -1
                                            // of an item no longer listed.
                                            adapter.removeData(itemBasicInfos.indexOf(itemBasicInfo));
                                        }else{
                                            // On failure the row stays and ItemManager's message
                                            // is shown.
                                            toast.setText(itemManager.getErrMsg());
                                            toast.show();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }

            /**
             * Fetches the item's full details and opens UploadAty to edit them.
             */
            private class OnEditClickListener implements View.OnClickListener{

                @Override
                public void onClick(View v) {
                    // Read on the UI thread from the holder's position at click time, before the
                    // worker thread starts.
                    final String itemid = itemBasicInfos.get(getPosition()).itemid;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final ItemManager.ItemExtendedInfo itemExtendedInfo = itemManager.getItemDetails(itemid);

                            //post to ui thread
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed lookup shows the manager's message and opens
                                    // nothing.
                                    if(null == itemExtendedInfo){
                                        toast.setText(itemManager.getErrMsg());
                                        toast.show();
                                        return;
                                    }

                                    UploadManager.UploadItemInfo uploadItemInfo = new UploadManager.UploadItemInfo();
                                    uploadItemInfo.amount = itemExtendedInfo.amount;
                                    uploadItemInfo.classid = itemExtendedInfo.classid;
                                    uploadItemInfo.content = itemExtendedInfo.content;
                                    // cover is not copied from the details but set to the string
                                    // "0".
                                    uploadItemInfo.cover = "0";
                                    uploadItemInfo.degree = itemExtendedInfo.degree;
                                    // The item's campus is what goes into location.
                                    uploadItemInfo.location = itemExtendedInfo.campus;
                                    uploadItemInfo.oldprice = itemExtendedInfo.oldprice;
                                    uploadItemInfo.payment = itemExtendedInfo.payment;
                                    uploadItemInfo.price = itemExtendedInfo.price;
                                    uploadItemInfo.title = itemExtendedInfo.title;
                                    uploadItemInfo.transport = itemExtendedInfo.transport;
                                    uploadItemInfo.schoolid = itemExtendedInfo.schoolid;
                                    uploadItemInfo.itemid = itemExtendedInfo.itemid;

                                    // With null images the list is left as UploadItemInfo created
                                    // it; each image keeps its id and hash, with null as the third
                                    // argument.
                                    if(null != itemExtendedInfo.images){
                                        for(int i = 0; i < itemExtendedInfo.images.size(); i++){
                                            uploadItemInfo.images.add(new UploadManager.UploadItemInfo.ImageInfo(itemExtendedInfo.images.get(i).imageid, itemExtendedInfo.images.get(i).hash, null));
                                        }
                                    }

                                    // The filled info travels under BUNDLE_UPLOAD_ITEM, and
                                    // OPERATION_EDIT tells UploadAty which operation this is.
                                    Intent intent = new Intent(StoreAty.this, UploadAty.class);
                                    intent.putExtra(MyApplication.BUNDLE_UPLOAD_ITEM, uploadItemInfo);
                                    intent.putExtra(MyApplication.BUNDLE_UPLOAD_OPERATION, UploadAty.OPERATION_EDIT);
                                    startActivity(intent);
                                }
                            });
                        }
                    }).start();

                }
            }


        }


    }

    /**
     * Callbacks for AsyncPageRequester: loads one page of this user's items and turns success or
     * failure into list updates and toasts.
     */
    private class MyStorePageAdapter implements AsyncPageRequester.PageRequestAdapter{

        @Override
        public Object onPageRequest(int page, int perpage) {
            // Filters by the user's school and userid and passes the null and false arguments as
            // given; it reads userBasicInfo.schoolid, so it depends on initData having found the
            // user.
            return itemManager.getItemBasics(userBasicInfo.schoolid, null, page, perpage, userid, null, null, false);
        }

        @Override
        public boolean onRequestSucceeded(Object object) {
            ArrayList<ItemManager.ItemBasicInfo> itemBasicInfos = (ArrayList<ItemManager.ItemBasicInfo>)object;
            // appendData ignores a null or empty list, so an empty page adds no rows.
            adapter.appendData(itemBasicInfos);
            return false;
        }

        @Override
        public boolean onRequestFailed() {
            // Starts true; only EMPTY_CONTENT and END_OF_DATA keep it, with no toast, and any
            // other code shows ItemManager's message and returns false.
            boolean endofdata = true;
            if(ItemManager.ErrorCode.EMPTY_CONTENT == itemManager.getErrorCode() || ItemManager.ErrorCode.END_OF_DATA == itemManager.getErrorCode()){
                //do nothing
            }else{
                endofdata = false;
                toast.setText(itemManager.getErrMsg());
                toast.show();
            }

            return endofdata;
        }

        @Override
        public void onEndOfData() {
            // The message follows the error code: no items uploaded at all, or all items loaded;
            // any other code shows nothing.
            if(ItemManager.ErrorCode.EMPTY_CONTENT == itemManager.getErrorCode()){
                toast.setText("您暂时没有上传商品哦");
                toast.show();
            }else if(ItemManager.ErrorCode.END_OF_DATA == itemManager.getErrorCode()){
                toast.setText("已经加载完所有商品了");
                toast.show();
            }
        }
    }
}
