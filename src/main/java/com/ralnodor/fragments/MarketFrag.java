/*
 * Shows a two-column staggered market list: an optional full-width exhibition gallery row and an
 * optional active-users row on top, followed by item cards that are loaded page by page. Every
 * reload goes through initData, which is reached from notifyArgumentChanged, searchClasses or
 * pull-to-refresh. initData resets the page requester and fetches the header data on a worker
 * thread, then on the main thread measures widths, rebuilds the adapter and asks for the first
 * page. Later pages are requested by the scroll listener, and MyPageRequestAdapter appends each
 * returned page to the adapter. onAttach must run before any reload because it creates the
 * managers, handler and requester, and onCreateView stores the inflater that width measurement and
 * the user row need.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.activities.DetailsAty;
import com.ralnodor.activities.LatticeAty;
import com.ralnodor.activities.WebAty;
import com.ralnodor.application.MyApplication;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ExhibitionManager;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.ui.ExhibitionGalleryView;
import com.ralnodor.util.AsyncPageRequester;

import java.util.ArrayList;
import java.util.HashMap;

public class MarketFrag extends Fragment {
    /**
     * Overwritten with the manager's latest school inside initData before any page request reads
     * it, so a value set by notifyArgumentChanged does not reach the request.
     */
    private String schoolid;
    private RecyclerView recyclerView;
    private MyRecyclerAdapter recyclerAdapter;

    // 构造数据的对象
    private SchoolManager schoolManager;
    private ItemManager itemManager;
    private ExhibitionManager exhibitionManager;
    private UserManager userManager;
    ImageManager imageManager;

    private AsyncPageRequester asyncPageRequester;

    /**
     * Page size read from an integer resource in onAttach and handed to the page requester.
     */
    private int DATA_PERPAGE;

    /**
     * Header data written by the worker thread in initData and read in the runnable it posts to
     * the main thread; null means that header row is left out.
     */
    private ArrayList<ExhibitionManager.ExhibitionInfo> exhibitionInfos;
    private ArrayList<UserManager.UserBasicInfo> userBasicInfos;

    private SwipeRefreshLayout swipeLayout;

    private Toast toast;

    private Context context;
    // 以下是对布局的记录
    private int itemCoverWidth;
    /**
     * Also computed by calculateWidth; gallery holders read it in their constructor to set the
     * gallery height.
     */
    private int galleryImageWidth;

    /**
     * Created in onAttach with no looper argument, so it uses the looper of the attaching thread;
     * initData posts its UI step through it and the page requester receives it.
     */
    private Handler handler;

    /**
     * Stays null until searchClasses sets it, and is passed to every page request as the
     * classification filter.
     */
    private String classid = null;
    /**
     * Both flags stay false until notifyArgumentChanged sets them, so earlier reloads fetch no
     * header data.
     */
    private boolean needExhibition;
    private boolean needActiveuser;
    private String searchKey = null;

    private  StaggeredGridLayoutManager layoutManager;
    /**
     * Main looper that the per-view ImageManager.ImageHandler instances are built on.
     */
    private Looper looper;
    /**
     * Saved in onCreateView; calculateWidth and the active-users holder inflate with it, so both
     * can only run after the view exists.
     */
    private LayoutInflater inflater;
    /**
     * Reads the page size from resources and creates the shared toast, handler, singleton managers
     * and page requester; no data is loaded at this point.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // 从配置文件里加载一些常量
        DATA_PERPAGE   = getResources().getInteger(R.integer.NUMBER_PER_EXTENDED);
        toast = Toast.makeText(context, null,Toast.LENGTH_SHORT);
        handler = new Handler();

        imageManager = ImageManager.getInstance(context);

        // 构造数据的对象
        schoolManager = SchoolManager.getInstance(context);
        itemManager = ItemManager.getInstance(context);
        exhibitionManager = ExhibitionManager.getInstance(context);
        userManager = UserManager.getInstance(context);


        // 当前学校的id
        schoolid = null;

        // 两条公共数据
        exhibitionInfos = null;
        userBasicInfos = null;

        // 构造AsyncPageRequester
        asyncPageRequester = new AsyncPageRequester(1,DATA_PERPAGE,true,handler);
        asyncPageRequester.setAdapter(new MyPageRequestAdapter());

        // 用于创建imageHandler的 looper
        looper = activity.getMainLooper();
    }

    /**
     * Inflates the layout and sets up a two-column vertical staggered grid with gap handling
     * turned off. It attaches the scroll listener for paging and a refresh listener that reloads
     * everything.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market, container, false);
        this.inflater = inflater;

        recyclerAdapter = new MyRecyclerAdapter();

        layoutManager = new StaggeredGridLayoutManager(
                2,
                StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_markgrid_content);
        // RecyclerView的基本属性,需要先设置
        recyclerView = (RecyclerView) view.findViewById(R.id.market_RecyclerView);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.setOnScrollListener(new MyOnScrollListener());
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refresh my user info
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        userManager.refreshMyUserInfo();
                    }
                }).start();
                initData();
                // Clears the spinner at once instead of waiting for the reload, because initData
                // returns before its background work ends.
                swipeLayout.setRefreshing(false);
            }
        });
        return view;
    }

    /**
     * Stores the list options and reloads. The header flags decide which header rows initData
     * fetches, and searchKey is read by each later page request.
     */
    public void notifyArgumentChanged(boolean needExhibition,boolean needActiveUser,String schoolid,String searchKey){
        this.needExhibition = needExhibition;
        this.needActiveuser = needActiveUser;
        this.schoolid =  schoolid;
        this.searchKey = searchKey;
        initData();
    }

    /**
     * Derives pixel widths from the measured RecyclerView, so it must run after layout; it is
     * called from the posted step of initData.
     */
    private void calculateWidth(){
        // 普通item的宽度
        View viewItem = inflater.inflate(R.layout.layout_market_item, null, false)
                .findViewById(R.id.cardview_market_item_container);
        // A card gets half the list width, less its own horizontal margins and padding. For
        // example, a width of 720 with margins 8+8 and padding 4+4 gives 720/2 − 16 − 8 = 336. The
        // halving is integer division, so an odd width such as 721 also gives 360 before the
        // subtraction.
        int leftMargin = ((ViewGroup.MarginLayoutParams) viewItem.getLayoutParams()).leftMargin;
        float marginItem = leftMargin + ((ViewGroup.MarginLayoutParams) viewItem.getLayoutParams()).rightMargin;
        float paddingItem = viewItem.getPaddingLeft() + viewItem.getPaddingRight();
        itemCoverWidth = (int) ((recyclerView.getMeasuredWidth()) / 2 - marginItem - paddingItem);

        // 画廊item的宽度
               View viewGallery = inflater.inflate(R.layout.layout_market_gallery, null, false)
                .findViewById(R.id.cardview_market_exhibitions);
        // The gallery spans both columns, so its width starts from the full list width rather than
        // half of it.
        leftMargin = ((ViewGroup.MarginLayoutParams) viewGallery.getLayoutParams()).leftMargin;
        float marginGallery = leftMargin + ((ViewGroup.MarginLayoutParams) viewGallery.getLayoutParams()).rightMargin;
        float paddingGallery = viewItem.getPaddingLeft() + viewItem.getPaddingRight();
        galleryImageWidth = (int) (recyclerView.getMeasuredWidth() - marginGallery - paddingGallery);
    }

    // 在后台线程加载公共数据，然后在主线程重建列表并请求第一页
    private void initData(){
        // Resetting the requester first restarts paging from its first page. The worker thread
        // fetches the school and header lists, and the posted runnable then rebuilds the adapter
        // on the main thread. It passes null items, so only header rows exist until requestPage
        // delivers the first page.
        asyncPageRequester.init();
        new Thread(new Runnable() {
            @Override
            public void run() {
                schoolid = schoolManager.getLatestSchool();
                if (needExhibition) {
                    exhibitionInfos = exhibitionManager.getExhibitions(schoolid);
                } else {
                    exhibitionInfos = null;
                }
                if (needActiveuser) {
                    userBasicInfos = userManager.getActiveUsers(schoolid);
                } else {
                    userBasicInfos = null;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 计算布局需要的宽度
                        calculateWidth();
                        recyclerAdapter.initData(exhibitionInfos, userBasicInfos, null);
                        asyncPageRequester.requestPage();
                    }
                });
            }
        }).start();
    }

    /**
     * Pages forward when scrolling stops, not on every scroll event.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener{
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE){
                // One slot for each of the two grid columns.
                int[] lastPositions = new int[2];
                ((StaggeredGridLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPositions(lastPositions);
                // Loads more when either column's last fully visible position is within five of
                // the end. For example, with 30 rows and last positions 26 and 24, 26 ≥ 25
                // triggers a request unless the requester reports it has reached the end.
                if (lastPositions[0] >= recyclerAdapter.getItemCount() - 5 || lastPositions[1] >= recyclerAdapter.getItemCount() - 5 ){
                    if (!asyncPageRequester.isEnding()){
                        asyncPageRequester.requestPage();
                    }
                }
            }
        }
    }

    // 其中显示的recycler只需要的数据已经构造好
    private class MyPageRequestAdapter implements AsyncPageRequester.PageRequestAdapter {

        /**
         * Runs the request with the current school, search key and classification. It reads the
         * fields at call time, so a reload started in between changes the filter of later pages.
         */
        @Override
        public Object onPageRequest(int page, int perpage) {
            return itemManager.getItemBasics(
            		    schoolid,
                        null,
                        page,
                        perpage,
            		    null,
                        searchKey,    // key of search
                        classid,      // classification
            		    true   // needtime
            );
        }

        /**
         * The result is cast to a list of item basics. The images are pre-read, and then the list
         * is appended after the existing rows.
         */
        @Override
        public boolean onRequestSucceeded(Object object) {

            ArrayList<ItemManager.ItemBasicInfo> tmpData = (ArrayList<ItemManager.ItemBasicInfo>) object;
            imageManager.preReadingImg(tmpData);
            recyclerAdapter.extendData(tmpData);
            return false;
        }

        /**
         * Returns true only when the manager's error code is END_OF_DATA or EMPTY_CONTENT. Any
         * other error returns false and shows the manager's error message.
         */
        @Override
        public boolean onRequestFailed() {
            boolean ended = true;
            if(ItemManager.ErrorCode.END_OF_DATA != itemManager.getErrorCode()
                    && ItemManager.ErrorCode.EMPTY_CONTENT != itemManager.getErrorCode())
            {
                ended = false;
                toast.setText(itemManager.getErrMsg());
                toast.show();
            }
           return  ended;
        }

        @Override
        public void onEndOfData() {

            if (ItemManager.ErrorCode.END_OF_DATA == itemManager.getErrorCode() ) {
                toast.setText("没有更多宝贝了");
            }
            if (ItemManager.ErrorCode.EMPTY_CONTENT == itemManager.getErrorCode()){
                toast.setText("一个宝贝也没有哦");
            }
           toast.show();
        }
    }

    /**
     * Sets the classification filter and reloads from the first page with the other options
     * unchanged.
     */
    public void searchClasses(String key){
        this.classid = key;
        initData();
    }
    // 自定义的adapter
    // 对于不同种类的item的数据的处理，在外部对于数据的组装，基本数据结构会有所变化
    // 需要新的数据结构
    private class MyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * View types returned by getItemViewType. Rows are held in marketItemInfos in this order:
         * gallery, users, then normal items.
         */
        public final int TYPE_NORMAL    = 1;
        public final int TYPE_GALLERY   = 2;
        public final int TYPE_USERS     = 3;


        // 两个公共数据
        private ArrayList<ExhibitionManager.ExhibitionInfo> exhibitionInfos;
        private ArrayList<UserManager.UserBasicInfo> userBasicInfos;

        /**
         * One list row: header rows carry a null itemBasicInfo, and only TYPE_NORMAL rows carry an
         * item.
         */
        private class MarketItemInfo{
            public int type;
            public ItemManager.ItemBasicInfo itemBasicInfo;

            MarketItemInfo(int type,ItemManager.ItemBasicInfo itemBasicInfo){
                this.type = type;
                this.itemBasicInfo = itemBasicInfo;
            }
        }
        private ArrayList<MarketItemInfo> marketItemInfos = new ArrayList<MarketItemInfo>();

        /**
         * Removes every old row and notifies the removal before adding new ones, so the view sees
         * the rows leave and then arrive. Header rows are added only for non-null lists, so the
         * first item lands at position 0, 1 or 2.
         */
        public void initData(ArrayList<ExhibitionManager.ExhibitionInfo> exhibitionInfos
                ,ArrayList<UserManager.UserBasicInfo> userBasicInfos ,ArrayList<ItemManager.ItemBasicInfo> itemBasicInfos ){
            int originNum = marketItemInfos.size();
            marketItemInfos.clear();
            notifyItemRangeRemoved(0,originNum);

            this.exhibitionInfos = exhibitionInfos;
            this.userBasicInfos = userBasicInfos;

            //   从这里一开始就知道，两个公共数据占几个item的位置
            if(exhibitionInfos != null){
                marketItemInfos.add(new MarketItemInfo(TYPE_GALLERY, null));
            }
            if(userBasicInfos != null){
                marketItemInfos.add(new MarketItemInfo(TYPE_USERS, null));
            }

            if(itemBasicInfos != null){
                int num = itemBasicInfos.size();
                for( int i = 0; i < num ; i++){
                    marketItemInfos.add(new MarketItemInfo(TYPE_NORMAL,itemBasicInfos.get(i)));
                }
            }
            notifyItemRangeInserted(0, marketItemInfos.size());
        }

        /**
         * Appends one page and notifies only the new range, starting at the old size, so rows
         * already shown are not rebound.
         */
        public void extendData(ArrayList<ItemManager.ItemBasicInfo> data){
            int  num = data.size();
            int oldnum = marketItemInfos.size();
            for(int i = 0;i < num;i++){
                marketItemInfos.add(new MarketItemInfo(TYPE_NORMAL,data.get(i)));
            }

            notifyItemRangeInserted(oldnum,num);
        }

        /**
         * Takes its value from the row's stored type, which onCreateViewHolder and
         * onBindViewHolder switch on.
         */
        @Override
        public int getItemViewType(int position) {
            return marketItemInfos.get(position).type;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each type inflates its own layout without a parent; the header holders then set
            // full-span layout params themselves.
            RecyclerView.ViewHolder viewHolder =  null;
            View view = null;
            switch (viewType){
                case TYPE_NORMAL:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_market_item,null);
                    viewHolder = new MyNormalViewHolder(view);
                    break;
                case TYPE_GALLERY:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_market_gallery,null);
                    viewHolder = new MyGalleryViewHolder(view);
                    break;
                case TYPE_USERS:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_market_activeusers,null);
                    viewHolder = new MyActiveUsersViewHolder(view);
                    break;
            }
            return viewHolder;
        }

        /**
         * Dispatches by view type. Normal rows bind their own item, and the header rows bind the
         * adapter-wide lists stored by initData.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (viewHolder.getItemViewType()){
                case TYPE_NORMAL:
                    MyNormalViewHolder normalViewHolder = (MyNormalViewHolder) viewHolder;
                    normalViewHolder.setContent(marketItemInfos.get(position).itemBasicInfo);
                    break;
                case TYPE_GALLERY:
                    MyGalleryViewHolder galleryViewHolder = (MyGalleryViewHolder) viewHolder;
                    galleryViewHolder.setContent(exhibitionInfos);
                    break;
                case TYPE_USERS:
                    MyActiveUsersViewHolder activeUsersViewHolder = (MyActiveUsersViewHolder) viewHolder;
                    activeUsersViewHolder.setContent(userBasicInfos);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return marketItemInfos.size();
        }

        // 活跃用户
        private class MyActiveUsersViewHolder extends RecyclerView.ViewHolder{
            /**
             * Pre-builds maxCount user cells, each with its own views, click listener and image
             * handler, and setContent reuses them on every bind.
             */
            private int maxCount = 10;

            private  ViewGroup viewGroup;
            private  HashMap<String,Integer> hashMapUrlId;

            private  View[] views;
            private  ImageView[] heads;
            private  TextView[] names;
            private  Handler[] handlers;
            private OnActiveUserClickListener[] listeners;
            public MyActiveUsersViewHolder(View itemView) {
                super(itemView);
                viewGroup = (ViewGroup) itemView.findViewById(R.id.layout_market_activeusers);
                // Full span makes this row stretch across both grid columns.
                StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setFullSpan(true);
                itemView.setLayoutParams(params);

                hashMapUrlId = new HashMap<String,Integer>();

                views = new View[maxCount];
                heads = new  ImageView[maxCount];
                names = new TextView[maxCount];
                listeners = new OnActiveUserClickListener[maxCount];
                handlers = new Handler[maxCount];
                for(int i = 0 ;i < maxCount;i++){
                    views[i]  = inflater.inflate(R.layout.layout_market_activeusers_item,null);
                    heads[i] = (ImageView) views[i].findViewById(R.id.img_market_activeusers_head);
                    names[i] = (TextView) views[i].findViewById(R.id.txt_market_activeusers_name);
                    listeners[i] = new OnActiveUserClickListener();
                    views[i].setOnClickListener(listeners[i]);
                    handlers[i] = new  ImageManager.ImageHandler(looper,heads[i]);
                }

            }

            /**
             * Shows at most maxCount users; for example, 14 users are cut to 10. The container is
             * emptied and the prepared cells are re-added in order. A null list leaves the row as
             * it was.
             */
            public void setContent(ArrayList<UserManager.UserBasicInfo> userBasicInfos){

                if(userBasicInfos != null) {
                    int i = 0;
                    int  num = userBasicInfos.size();
                    if (num > maxCount) {
                        num = maxCount;
                    }
                    viewGroup.removeAllViews();
                    for ( i = 0;  i < num ;i++) {
                        UserManager.UserBasicInfo  userBasicInfo = userBasicInfos.get(i);
                        imageManager.displayImg(userBasicInfo.headiconid,userBasicInfo.hash,"md",
                                heads[i],handlers[i],R.drawable.default_headicon,R.drawable.default_white);


                        // Maps the tag the head view carries after the displayImg call to its cell
                        // index.
                        hashMapUrlId.put((String) heads[i].getTag(),new Integer(i));

                        names[i].setText(userBasicInfo.nickname);
                        viewGroup.addView(views[i]);
                        // The listener only starts an activity once a user id has been set; the
                        // clicked user id goes to LatticeAty.
                        listeners[i].setUserid( userBasicInfo.userid);
                    }

                }


            }

            private class OnActiveUserClickListener implements  View.OnClickListener{
                private String userid;
                public void  setUserid(String userid){
                    this.userid = userid;
                }

                @Override
                public void onClick(View v) {
                    if(userid != null) {
                        Intent intent = new Intent(context, LatticeAty.class);
                        intent.putExtra(MyApplication.BUNDLE_USERID, userid);
                        startActivity(intent);
                    }

                }
            }

        }

        // 画廊
        private class  MyGalleryViewHolder extends RecyclerView.ViewHolder{
             /**
              * Holds the list last passed to setContent; the click listener reads it to resolve
              * the current page.
              */
             ArrayList<ExhibitionManager.ExhibitionInfo> exhibitionInfos;
             public  int  maxCount;
            private ExhibitionGalleryView exhibitionGalleryView;
            private HashMap<String,Integer> hashMapUrlId;
            private ImageView[] imageViews;

            public MyGalleryViewHolder(View itemView) {
                super(itemView);
                exhibitionGalleryView = (ExhibitionGalleryView) itemView.findViewById(R.id.egv_market_gallery);
                StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                             ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // Full span, as for the users row, so the gallery covers both columns.
                params.setFullSpan(true);
                itemView.setLayoutParams(params);
                exhibitionGalleryView.setOnClickListener(new MyOnImageClickListener());
                // Height keeps a 153:360 ratio to the width with integer arithmetic. For example,
                // a width of 696 gives 696 × 153 / 360 = 295.
                exhibitionGalleryView.setHeight(galleryImageWidth * 153  / 360  );
                // One crop-scaled ImageView is created for each slot the gallery view reports, and
                // setContent reuses them.
                maxCount = exhibitionGalleryView.getMaxCount();

                imageViews = new ImageView[maxCount];
                hashMapUrlId = new HashMap<String,Integer>();
                ImageView imageView  = null;
                ViewGroup.LayoutParams layoutParams = null;
                for(int i = 0; i < maxCount;i++ ){
                    imageView = new ImageView(context);
                    layoutParams = new ViewGroup.LayoutParams(
                           ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    imageView.setLayoutParams(layoutParams);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViews[i] = imageView;

                }

            }

            private class MyOnImageClickListener implements View.OnClickListener{
                @Override
                public void onClick(View v) {
                    // Opens the URL of the page currently shown in the gallery; the size check
                    // skips clicks when no matching entry exists.
                    int pageid = exhibitionGalleryView.getCurrentItem();
                    if(exhibitionInfos != null && exhibitionInfos.size() > pageid){
                        String url = exhibitionInfos.get(pageid).url;
                        Intent intent = new Intent(MarketFrag.this.context,WebAty.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url",url);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }

            //设置画廊数据
            public void setContent(ArrayList<ExhibitionManager.ExhibitionInfo> exhibitionInfos){
                // The list is dereferenced without a null check. The gallery row only exists when
                // initData received a non-null list. Each image view is tagged with its URL before
                // loading starts, so the handler can match the arriving bitmap.
                int i = 0;
                this.exhibitionInfos = exhibitionInfos;
                int  num = exhibitionInfos.size();

                // Entries beyond the gallery's slot count are not shown.
                if(num > maxCount){
                    num = maxCount;
                }
                String image_url = null;
                for ( i = 0; i < num ; i++)
                {
                    image_url = exhibitionInfos.get(i).image_url;
                    // 存储需要异步下载的图片的url和其对应的下标
                    hashMapUrlId.put(image_url, new Integer(i));

                    imageViews[i].setTag(image_url);
                    imageManager.loadBitmap(image_url, handler);
                }
                exhibitionGalleryView.show(imageViews, num);
            }

            /**
             * Created with the holder on the main thread, so results are handled there. A bitmap
             * is applied only when its URL still matches the view's current tag; a bitmap for a
             * view that has since been given another URL is dropped.
             */
            private Handler handler = new Handler(){
                public void handleMessage (Message msg) {//此方法在ui线程运行
                    String url = msg.getData().getString("url");
                    // A message without a bitmap is ignored.
                    if(msg.obj == null){
                        return;
                    }
                    if(hashMapUrlId.containsKey(url)){

                        ImageView imageView = imageViews[hashMapUrlId.get(url)];

                        if(imageView !=null && url.equals(imageView.getTag()) ){
                            imageView.setImageBitmap((Bitmap) msg.obj);
                            exhibitionGalleryView.notifyDataSetChanged();

                        }
                    }
                }
            };

        }
        // 交易物品
        private class  MyNormalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            /**
             * Shows one item card and opens its detail page on click. The cover and head images
             * load through per-view ImageHandlers built on the main looper.
             */
            public TextView txtTitle = null;
            public TextView txtPrice = null;
            public ImageView imgCover = null;
            public View layoutPrice = null;
            private TextView txtNickname = null;
            private ImageView imgHead = null;

            public Handler handlerCover;
            private Handler handlerHead;

            public MyNormalViewHolder(View itemView) {
                super(itemView);
                txtTitle = (TextView) itemView.findViewById(R.id.txt_market_item_title);
                txtPrice = (TextView) itemView.findViewById(R.id.market_grid_price);
                imgCover = (ImageView) itemView.findViewById(R.id.market_grid_cover);
                layoutPrice = itemView.findViewById(R.id.layout_market_item_price);
                txtNickname = (TextView) itemView.findViewById(R.id.txt_market_item_nickname);
                imgHead = (ImageView) itemView.findViewById(R.id.img_market_headicon);

                itemView.setOnClickListener(this);

                handlerCover = new ImageManager.ImageHandler(looper, imgCover);
                handlerHead = new ImageManager.ImageHandler(looper, imgHead);
            }

            // 各种数据经过处理后，设置到界面上，
            public void setContent(ItemManager.ItemBasicInfo data){

                // The cover is resized before its image loads, so the card keeps its final height
                // while loading.
                reshapeCover(imgCover, data.coverheight, data.coverWidth);

                txtTitle.setText(data.title);

                // Price is divided by 100.0 before formatting; for example, 1999 is formatted as
                // 19.99.
                String price = String.format( getString(R.string.market_price_format),  (data.price / 100.0));
                txtPrice.setText(price);

                imageManager.displayImgWithDelay(data.coverid,data.coverHash, "lg",
                        imgCover,handlerCover,R.drawable.default_cover,R.drawable.default_white,500);

                imageManager.displayImgWithDelay(data.sellerHeadIconId, data.sellerHeadIconHash, "md",
                        imgHead,handlerHead,R.drawable.default_headicon,R.drawable.default_white,500);

                txtNickname.setText(data.nickname);


                // Replays the price entrance animation on every bind, recycled cards included.
                layoutPrice.startAnimation(AnimationUtils.loadAnimation(context, R.anim.market_price_enter));
            }


            /**
             * Scales the cover height to keep the image's aspect ratio at the computed card width.
             * For example, width 336 with an 800-high, 600-wide image gives 336 × 800 / 600 = 448.
             * A width of zero or less falls back to a square cover, which also avoids a division
             * by zero.
             */
            private void reshapeCover(ImageView imgCover, long imgHeight, long imgWidth){

                if (imgWidth <= 0){
                    imgCover.getLayoutParams().height = itemCoverWidth;
                }else
                {
                    imgCover.getLayoutParams().height = (int) ( itemCoverWidth * imgHeight / imgWidth);
                }

            }


            @Override
            public void onClick(View v) {
                // The holder's current position indexes marketItemInfos; only the item id goes to
                // DetailsAty.
                int position  = getPosition();

                if( marketItemInfos.get(position) == null){
                    return;
                }

                Intent   intent = new Intent(getActivity(), DetailsAty.class);

                intent.putExtra("itemid", marketItemInfos.get(position).itemBasicInfo.itemid);

                startActivity(intent);


            }



        }
    }

}
