/*
 * Shows one item's detail page: item details, current user and school are loaded on a worker
 * thread, then applied on the main thread to a header view and a RecyclerView whose first row is
 * that header, followed by reply rows loaded page by page. AsyncPageRequester drives reply paging
 * through MyPageAdapter: the first page is requested right after the header is shown, and later
 * pages when scrolling stops on the last row. The toolbar action opens a PurchaseFrag built in
 * showItem, after login, stock and ownership checks. A successful reply post re-runs initData,
 * which rebuilds the header and the reply rows.
 */
package com.ralnodor.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.fragments.PurchaseFrag;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.ui.ExhibitionGalleryView;
import com.ralnodor.util.AsyncPageRequester;
import com.ralnodor.util.RequireLogin;
import com.ralnodor.util.TimeFormatter;
import com.ralnodor.util.WindowsController;

import java.util.ArrayList;

/**
 * Item fields such as itemExtendedInfo, userExtendedInfo, schoolInfo and schoolid are assigned
 * only inside runnables posted to handler, so listeners and the adapter read them on the main
 * thread. They stay null until the first load succeeds.
 */
public class DetailsAty extends FragmentActivity {

    /**
     * 数据结构等参数常量定义
     */
    private Looper looper;
    private boolean preReadingEnable = true;
    private boolean boExtendDataLock = false;
    /**
     * Set to zero in onCreate. Reply paging itself is counted inside asyncPageRequester.
     */
    private int pages;
    /**
     * 数据存储类
     */
    private String itemid;
    private String schoolid;
    private ItemManager.ItemExtendedInfo itemExtendedInfo;
    private SchoolManager schoolManager;
    private SchoolManager.SchoolInfo schoolInfo;
    private UserManager userManager;
    private UserManager.UserExtendedInfo userExtendedInfo;
    /**
     * One entry per gallery image, in the same order as the views handed to exhibitionsGallery, so
     * the gallery's current index also indexes this list when it is passed to PhotoGalleryAty.
     */
    private ArrayList<PhotoGalleryAty.PhotoGalleryData> photoGalleryDatas;
    /**
     * 数据获取类
     */
    private ItemManager itemManager;
    private ImageManager imageManager;
    private RequireLogin requireLogin;
    private FragmentManager fm;
    /**
     * Created in onCreate, so it is bound to the main thread's looper; worker threads post every
     * UI change through it.
     */
    private Handler handler;
    private AsyncPageRequester asyncPageRequester;
    /**
     * 临时数据
     */
    private ArrayList<ItemManager.ReplyData> tmpDatas;
    private ArrayList<ItemManager.ReplyData> replyDatas;
    /**
     * One Toast is reused for every message, and each message only replaces its text.
     */
    private Toast toast = null;
    private  int[] location;
    /**
     * 控件
     */
    // 标题栏
    private Toolbar toolbar;
    private View layoutToolbarRight;
    private TextView txtTitle;
    private TextView txtEditTime;
    // 商品数据显示控件
    private View layoutDetailsTop;
    private LayoutInflater inflater;
    private ExhibitionGalleryView exhibitionsGallery;
    private TextView txtPriceFront;
    private TextView txtPriceBack;
    private TextView txtSchool;
    private TextView txtAmount;
    private TextView txtOldPrice;
    private LinearLayout layoutContentMore;
    private TextView txtContent;
    private TextView txtExtend;
    private ImageView imgHead;
    private TextView txtNickname;
    private TextView txtPayment;
    private TextView txtTransport;
    private TextView txtDegree;
    // 评论列表
    private ListView lstContainer;
    // 回复评论
    private View layoutAddReply;
    private EditText edtReply;
    private View layoutReplySend;
    private View txtReplySend;
    // 购买对话框
    private PurchaseFrag fragPurchase;
    // 回到顶部
    private View layoutGoTop;
    // 键盘管理
    InputMethodManager imm;

    // RecyclerView
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MyDetailsRecyclerAdapter recyclerAdapter;

    // 格主头像
    private View layoutLatticeHead;
    private View layoutPurchase;


    /**
     * Setup order matters: initialLayout must run before layoutToolbarRight is used, and the
     * requester, adapter and RecyclerView must exist before initData, because its posted runnable
     * touches all three.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 添加到程序栈
        ((MyApplication)getApplication()).addActivity(this);
        // 加载视图
        setContentView(R.layout.activity_details);
        // 设置返回键ActionBar
        WindowsController.setBackIcon(this);
        // 获取前页数据
        Intent intent=getIntent();
        itemid=intent.getStringExtra(MyApplication.BUNDLE_ITEMID);
        // 初始化各数据字段
        fm = getSupportFragmentManager();
        schoolManager=SchoolManager.getInstance(this);
        handler = new Handler();
        itemManager = ItemManager.getInstance(this);
        imageManager = ImageManager.getInstance(this);
        userManager = UserManager.getInstance(this);
        requireLogin = new RequireLogin(this);
        looper = getMainLooper();
        inflater = getLayoutInflater();
        toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
        replyDatas = new ArrayList<>();
        tmpDatas = new ArrayList<>();
        pages = 0;
        photoGalleryDatas=new ArrayList<>();
        // Built with the main-thread handler, and its adapter is set before any request is made,
        // since initData calls init and requestPage on it.
        asyncPageRequester = new AsyncPageRequester(1, 12, true, handler);
        asyncPageRequester.setAdapter(new MyPageAdapter());
        // 初始化页面控件
        initialLayout();

        // 设置其余控件数据
        TextView txt = (TextView) layoutToolbarRight.findViewById(R.id.txt_toolbar_right);
        txt.setText("购买");
        ImageView img = (ImageView) layoutToolbarRight.findViewById(R.id.img_toolbar_right);
        img.setImageResource(R.drawable.details_bottom_purchase);

        layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerAdapter = new MyDetailsRecyclerAdapter();

        recyclerView = (RecyclerView)findViewById(R.id.recycler_drawer);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(layoutManager);
        // The scroll listener compares the last fully visible row with recyclerAdapter's count to
        // decide when to ask for more replies.
        recyclerView.setOnScrollListener(new MyOnScrollListener());

        // 加载数据
        initData();

    }

    /**
     * When the activity is reused, a new intent with an item id switches the page to that item and
     * reloads everything. An intent without the extra leaves the current item as it is.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // 获取前页数据
        if (intent.getStringExtra(MyApplication.BUNDLE_ITEMID)==null)
            return;
        this.itemid=intent.getStringExtra(MyApplication.BUNDLE_ITEMID);

        if (this.itemid!=null)
        {
            initData();
        }

    }

    /**
     * 获取控件实例
     */
    private void initialLayout() {
        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txtToolbarTitle = (TextView) toolbar.findViewById(R.id.txt_toolbar_title);
        txtToolbarTitle.setText(R.string.title_activity_details_aty);
        layoutToolbarRight = toolbar.findViewById(R.id.layout_toolbar_right);
        layoutToolbarRight.setVisibility(View.VISIBLE);
        layoutToolbarRight.setOnClickListener(new OnPurchaseClickListener());

        // 加载上部内容
        layoutDetailsTop = View.inflate(this, R.layout.layout_details_top, null);

        // Header views are looked up in the inflated layoutDetailsTop, not the activity, because
        // that view becomes the first RecyclerView row. The reply input and send button below come
        // from the activity layout itself.
        txtReplySend = layoutDetailsTop.findViewById(R.id.txt_addreply_send);

        exhibitionsGallery=(ExhibitionGalleryView)layoutDetailsTop.findViewById(R.id.exhibitions_details_gallery);
        exhibitionsGallery.setOnClickListener(new OnGalleryClickListener());

        txtOldPrice = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_oldprice);
        txtPriceFront = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_price_front);
        txtPriceBack = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_price_back);
        txtTitle = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_title);
        txtSchool = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_school);
        txtAmount=(TextView)layoutDetailsTop.findViewById(R.id.txt_details_amount);
        layoutContentMore = (LinearLayout) layoutDetailsTop.findViewById(R.id.layout_details_content_more);
        layoutContentMore.setOnClickListener(new OnContentMoreClickListener());
        txtContent = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_content);
        txtEditTime = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_edttime);
        imgHead = (ImageView) layoutDetailsTop.findViewById(R.id.img_details_head);
        txtNickname = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_nickname);
        txtPayment = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_payment);
        txtTransport = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_transport);
        txtDegree = (TextView) layoutDetailsTop.findViewById(R.id.txt_details_degree);
        edtReply = (EditText) findViewById(R.id.edtTxt_addreply_content);
        // The watcher sets the send button's selected and clickable state from whether the reply
        // box is empty.
        edtReply.addTextChangedListener(new MyTextWatcher());
        layoutReplySend = findViewById(R.id.layout_addreply_send);
        layoutReplySend.setOnClickListener(new OnReplySendClickListener());

        layoutLatticeHead=layoutDetailsTop.findViewById(R.id.layout_lattice_head);

    }

    /**
     * 获取数据
     */
    private void initData() {
        // The requester is re-initialised before each load, so paging for the new item starts over
        // instead of continuing the previous item's pages.
        asyncPageRequester.init();
        // Item, user and school loads run off the main thread. Every view update is posted to
        // handler, which onCreate built on the main thread. The results are set to the fields
        // there too, so the UI thread never sees half of a load.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Item and user are fetched one after the other on this thread. A null user does
                // not stop the page; OnPurchaseClickListener checks for it later.
                final ItemManager.ItemExtendedInfo item = itemManager.getItemDetails(itemid);
                final UserManager.UserExtendedInfo user=userManager.getMyUserInfo();
                if (item==null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast.setText(itemManager.getErrMsg());
                            toast.show();
                        }
                    });
                    // When the item or its school fails to load, the previous item's data, views
                    // and rows are left in place and only the error message is shown.
                    return;
                }

                // The school can only be looked up after the item loads, because its id comes from
                // item.schoolid.
                final SchoolManager.SchoolInfo school=schoolManager.loadSchool(item.schoolid);
                if (school==null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast.setText(itemManager.getErrMsg());
                            toast.show();
                        }
                    });
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Fields are set, the header is filled, the adapter gets its header row,
                        // and only then is the first reply page requested. Replies are appended
                        // after the header, so the header must already be in place.
                        itemExtendedInfo = item;
                        userExtendedInfo = user;
                        schoolid = item.schoolid;
                        schoolInfo = school;
                        showItem();
                        ArrayList<View> headers=new ArrayList<View>();
                        headers.add(layoutDetailsTop);
                        recyclerAdapter.initData(headers);
                        asyncPageRequester.requestPage();
                    }
                });

            }
        }).start();

    }

    /**
     * 显示初步数据
     */
    private void showItem() {

        // The purchase dialog is rebuilt for each load so it matches the item, school and user
        // just assigned.
        fragPurchase=PurchaseFrag.builder(itemExtendedInfo,schoolInfo,userExtendedInfo);
        // 重新加载时清除上一次的图集数据
        photoGalleryDatas.clear();

        // Price is split into whole and hundredths parts. For example, price 1234 shows "12" and
        // "34", and price 5 shows "0" and "05".
        txtPriceFront.setText(String.format("%d", itemExtendedInfo.price / 100));
        txtPriceBack.setText(String.format("%02d", itemExtendedInfo.price % 100));
        // oldprice is converted to a double before dividing, so a value such as 1999 formats as
        // 19.99 rather than being truncated.
        txtOldPrice.setText(String.format(getResources().getString(R.string.details_price_format), (double) itemExtendedInfo.oldprice / 100));
        // setFlags replaces all paint flags with the strike-through flag alone.
        txtOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        txtNickname.setText(itemExtendedInfo.sellerNickname);
        txtEditTime.setText(TimeFormatter.format(itemExtendedInfo.edittime));

        // ImageHandler is bound to the main looper, so the loaded head bitmap is set on the UI
        // thread.
        imageManager.displayImg(itemExtendedInfo.sellerHeadIconId, itemExtendedInfo.sellerHeadIconHash, "md",imgHead, new ImageHandler(looper,imgHead), R.drawable.default_headicon, R.drawable.default_white);

        // 显示学校校区名称
        String campusname;
        // An unknown campus id gives a null lookup, which shows a placeholder name instead of
        // failing.
        SchoolManager.CampusInfo campusInfo=schoolInfo.getCampusInfoById(itemExtendedInfo.campus);
        if (campusInfo==null)
            campusname="未知校区";
        else
            campusname=campusInfo.name;

        txtSchool.setText(String.format(getResources().getString(R.string.details_school_format), schoolInfo.nameCh, campusname));

        // 显示物品剩余量
        txtAmount.setText(String.format("%d", itemExtendedInfo.amount));
        txtContent.setText(itemExtendedInfo.content);
        // An empty description is replaced by placeholder text. A null content would throw here.
        if (itemExtendedInfo.content.equals(""))
            txtContent.setText("暂无商品介绍");
        // The "more" control appears only when the description runs past DETAILS_CONTENT_MAXLINES
        // lines. The lines are counted once the text is laid out.
        txtContent.post(new Runnable() {
            @Override
            public void run() {
                if (txtContent.getLineCount() > getResources().getInteger(R.integer.DETAILS_CONTENT_MAXLINES))
                    layoutContentMore.setVisibility(View.VISIBLE);
                else
                    layoutContentMore.setVisibility(View.GONE);
            }
        });
        txtTitle.setText(itemExtendedInfo.title);
        // transport is read as bit flags: bit 1 and bit 2 each add a label, joined by "、" when
        // both are set. A value of 3 shows both labels, and a value of 0 leaves the text empty.
        // payment below follows the same rule.
        String strTransport = "";
        if ((itemExtendedInfo.transport & 1) > 0)
            strTransport += "自行联系";
        if ((itemExtendedInfo.transport & 2) > 0)
            strTransport += (strTransport.equals("") ? "" : "、") + "服务点自提";
        txtTransport.setText(strTransport);
        String strPayment = "";
        if ((itemExtendedInfo.payment & 1) > 0)
            strPayment += "货到付款";
        if ((itemExtendedInfo.payment & 2) > 0)
            strPayment += (strPayment.equals("") ? "" : "、") + "在线支付";
        txtPayment.setText(strPayment);
        // degree_int and degree_str are parallel resource arrays. The first index whose int
        // matches the item's degree picks the label, so both arrays must be the same length and in
        // the same order.
        int[] iDegree = getResources().getIntArray(R.array.degree_int);
        String[] strDegree = getResources().getStringArray(R.array.degree_str);
        int degreeIndex=-1;
        int i;
        for (i = 0; i < iDegree.length; i++) {
            if (iDegree[i] == itemExtendedInfo.degree) {
                degreeIndex=i;
                break;
            }
        }
        if (degreeIndex==-1)
            txtDegree.setText("未知");
        else
            txtDegree.setText(strDegree[degreeIndex]);

        // The seller's head area opens that seller's LatticeAty page. The listener is replaced on
        // each load with the current seller id.
        layoutLatticeHead.setOnClickListener(new OnLatticeClickListener(itemExtendedInfo.userid));

        // 显示图片
        ArrayList<ItemManager.ItemExtendedInfo.ImageData> images = itemExtendedInfo.images;
        float viewWidth, viewHeight;
        viewHeight=-1;
        // Available width is the RecyclerView's measured width minus its side margins and the
        // header's side padding. For example, 1000 minus margins 20+20 minus padding 10+10 gives
        // 940.
        viewWidth=(recyclerView.getMeasuredWidth()-((ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams()).leftMargin-((ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams()).rightMargin-layoutDetailsTop.getPaddingLeft()-layoutDetailsTop.getPaddingRight());
        // The gallery height follows the cover's aspect ratio. Width 940 with a 800x600 cover
        // gives 940/800*600 = 705. If coverWidth is zero or less, viewHeight stays -1 and the
        // height is left unchanged.
        if (itemExtendedInfo.coverWidth>0)
        {
            viewHeight = viewWidth / itemExtendedInfo.coverWidth * itemExtendedInfo.coverheight;
        }
        String url,maxurl;
        if (images != null) {
            ImageView[] imageViews = new ImageView[images.size()];
            for (i = 0; i < images.size(); i++) {
                ItemManager.ItemExtendedInfo.ImageData img = images.get(i);
                ImageView imgDetails=new ImageView(this);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imgDetails.setLayoutParams(lp);
                imgDetails.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each image view asks for the "lg" size for display, while the gallery entry
                // below uses the "xl" URL.
                imageManager.displayImg(img.imageid, img.hash, "lg", imgDetails, new ImageHandler(looper,imgDetails), R.drawable.default_cover, R.drawable.default_white);
                url=imageManager.getUrl(img.imageid, img.hash, "lg");
                maxurl=imageManager.getUrl(img.imageid, img.hash, "xl");
                // When getUrl returns the "null_url" marker, the full-size gallery entry falls
                // back to the default cover drawable, so the list still has one entry per image
                // view.
                if (url.equals("null_url"))
                     photoGalleryDatas.add(new PhotoGalleryAty.PhotoGalleryData(R.drawable.default_cover));
                else
                    photoGalleryDatas.add(new PhotoGalleryAty.PhotoGalleryData(maxurl,maxurl));
                imageViews[i]=imgDetails;
            }
            if (viewHeight>0)
                exhibitionsGallery.getLayoutParams().height=(int)viewHeight;
            // Views are built first and handed over together so the gallery gets the full set and
            // count at once.
            exhibitionsGallery.show(imageViews,images.size());
        }
        else
        {
            // With no image list, a single default cover is shown and one matching gallery entry
            // is added, so tapping the gallery still has data at position 0.
            ImageView[] imageViews = new ImageView[1];
            ImageView imgDetails=new ImageView(this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imgDetails.setLayoutParams(lp);
            imgDetails.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgDetails.setImageResource(R.drawable.default_cover);
            imageViews[0]=imgDetails;
            if (viewHeight>0)
                exhibitionsGallery.getLayoutParams().height=(int)viewHeight;
            exhibitionsGallery.show(imageViews,1);
            photoGalleryDatas.add(new PhotoGalleryAty.PhotoGalleryData(R.drawable.default_cover));
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return super.onTouchEvent(ev);
    }

    public boolean isPressed(MotionEvent ev, View view){
        float x = ev.getRawX();
        float y = ev.getRawY();

        view.getLocationOnScreen(location);
        float x1 = location[0];
        float y1 = location[1];
        float x2 = x1+view.getWidth();
        float y2 = y1+view.getHeight();

        return x1<x && x<x2 && y1<y && y<y2;
    }

    /**
     * 点击图集进入大图浏览
     */
    private class OnGalleryClickListener implements View.OnClickListener {

        /**
         * Passes the whole gallery list plus the index the gallery currently shows, so
         * PhotoGalleryAty opens on the same picture.
         */
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(DetailsAty.this,PhotoGalleryAty.class);
            intent.putExtra(MyApplication.BUNDLE_GALLERY_DATA,photoGalleryDatas);
            intent.putExtra(MyApplication.BUNDLE_GALLERY_POSITION,exhibitionsGallery.getCurrentItem());
            DetailsAty.this.startActivity(intent);
        }
    }

    /**
     * 图片使用控件属性
     */
    private class ImageHandler extends Handler {

        /**
         * The view this handler writes into. Each handler serves one ImageView.
         */
        private ImageView img;

        ImageHandler(Looper looper, ImageView img) {
            super(looper);
            this.img = img;
        }

        /**
         * Messages with a null obj are ignored, so the placeholder set by displayImg stays in
         * place.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                img.setImageBitmap((Bitmap) msg.obj);
                // For a view with id img_details_item, the width is reset to keep the bitmap's
                // aspect ratio at the current height. A 400x300 bitmap at height 150 gives width
                // 150*400/300 = 200.
                if (img.getId() == R.id.img_details_item) {
                    Bitmap bm = (Bitmap) msg.obj;
                    int width = bm.getWidth();
                    int height = bm.getHeight();
                    ViewGroup.LayoutParams lp = img.getLayoutParams();
                    lp.width = lp.height * width / height;
                    img.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * 添加评论
     */
    private class OnReplySendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The reply is posted on a worker thread. The result is handled on the main thread
            // through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ItemManager.ErrorCode code=itemManager.addItemReplies(itemid,edtReply.getText().toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The input box is cleared and the manager's message is shown whatever
                            // the outcome; only a SUCCED result reloads the page.
                            edtReply.setText("");
                            toast.setText(itemManager.getErrMsg());
                            toast.show();
                            if (code== ItemManager.ErrorCode.SUCCED)
                            {
                                // A full reload resets the requester and the reply rows, so the
                                // new reply appears in freshly fetched pages rather than being
                                // added locally.
                                initData();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 更多内容器
     */
    private class OnContentMoreClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Raising the line limit to 1000 effectively expands the text, and the "more" control
            // is hidden because it has nothing left to reveal.
            txtContent.setMaxLines(1000);
            layoutContentMore.setVisibility(View.GONE);
        }
    }

    /**
     * 编辑框输入动作
     */
    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both states follow whether the box is empty, so an empty reply cannot be sent by
            // tapping. Typing any character enables the button, and clearing the text disables it
            // again.
            layoutReplySend.setSelected(!s.toString().equals(""));
            layoutReplySend.setClickable(!s.toString().equals(""));
        }
    }

    /**
     * 滑动停止时自动拉取
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener{

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView,newState);

            // Whenever scrolling stops at the last row, the next page is requested if the requester
            // has not ended.
            if(newState == RecyclerView.SCROLL_STATE_IDLE)
            {
                // Only a completely visible last row counts, so a partly shown last row does not
                // trigger a request.
                int lastVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                if(lastVisibleItem==recyclerAdapter.getItemCount()-1)
                {
                    if (!asyncPageRequester.isEnding())
                    {
                        asyncPageRequester.requestPage();
                    }
                }
            }
        }
    }

    /**
     * 点击进入用户格子页
     */
    private class OnLatticeClickListener implements View.OnClickListener
    {
        /**
         * User id captured when the listener is created. Header and reply rows each get their own
         * listener.
         */
        private String userid;

        OnLatticeClickListener(String userid)
        {
            this.userid=userid;
        }

        @Override
        public void onClick(View v) {
            Intent intent=new Intent(DetailsAty.this,LatticeAty.class);
            intent.putExtra(MyApplication.BUNDLE_USERID,this.userid);
            DetailsAty.this.startActivity(intent);
        }
    }

    /**
     * Checks run in order: item loaded, user logged in, stock above zero, buyer is not the seller.
     * Only then is the purchase dialog shown. Each failed check shows its own message and stops.
     */
    private class OnPurchaseClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            if (itemExtendedInfo==null)
                return;
            if (userExtendedInfo==null)
            {
                toast.setText("登录后才可购买商品");
                toast.show();
                return;
            }
            // An amount of zero or less blocks purchase, even though the dialog may already be
            // built.
            if (itemExtendedInfo.amount<=0)
            {
                toast.setText("余量为0，无法购买，等待卖家补充宝贝");
                toast.show();
                return;
            }
            // Ownership is decided by comparing the item's seller id with the logged-in user's id.
            if (itemExtendedInfo.userid.equals(userExtendedInfo.userid))
            {
                toast.setText("没有办法买自己的商品哟");
                toast.show();
                return;
            }
            if (fragPurchase!=null)
                fragPurchase.show(fm,null);
            else{
                if (itemExtendedInfo==null)
                    toast.setText("未查询到商品信息");
                else if (schoolInfo==null)
                    toast.setText("未查询到学校信息");
                else
                    toast.setText("未知原因，无法下单");
                toast.show();
            }



        }
    }

    /**
     * 数据加载控制器
     */
    private class MyPageAdapter implements AsyncPageRequester.PageRequestAdapter
    {
        @Override
        public Object onPageRequest(int page, int perpage) {
            // Fetches one page of replies for the current itemid. page and perpage come from
            // asyncPageRequester.
            return itemManager.getReplies(itemid,page,perpage);
        }

        @Override
        public boolean onRequestSucceeded(Object object) {
            // The result is cast to a reply list, since onPageRequest only returns getReplies
            // results. The rows are appended after any already shown.
            ArrayList<ItemManager.ReplyData> arrayList=(ArrayList<ItemManager.ReplyData>)object;
            recyclerAdapter.appendData(arrayList);
            return false;
        }

        @Override
        public boolean onRequestFailed() {
            // END_OF_DATA and EMPTY_CONTENT both return true. EMPTY_CONTENT also adds a single
            // placeholder row, so an item with no replies shows that row under the header. Any
            // other error shows the manager's message and returns false.
            if (itemManager.getErrorCode()== ItemManager.ErrorCode.END_OF_DATA)
                return true;
            if (itemManager.getErrorCode()== ItemManager.ErrorCode.EMPTY_CONTENT) {
                recyclerAdapter.appendEmptyView();
                return true;
            }
            toast.setText(itemManager.getErrMsg());
            toast.show();
            return false;
        }

        @Override
        public void onEndOfData() {
            // The end-of-data notice depends on the last error code: END_OF_DATA shows a "reached
            // the bottom" toast, EMPTY_CONTENT shows nothing because the placeholder row already
            // explains it, and any other code shows the manager's error message.
            if (itemManager.getErrorCode()== ItemManager.ErrorCode.END_OF_DATA) {
                toast.setText("已经到达评论底部");
                toast.show();
                return;
            }
            if (itemManager.getErrorCode()== ItemManager.ErrorCode.EMPTY_CONTENT)
                return;
            toast.setText(itemManager.getErrMsg());
            toast.show();
        }
    }

    /**
     * Rows are kept as MyItemInfo entries typed as header, reply or empty-reply. getItemViewType
     * reads the type from this list, and onCreateViewHolder picks the layout from it.
     */
    private class MyDetailsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private final int TYPE_HEADER=1;
        private final int TYPE_REPLY=2;
        private final int TYPE_REPLY_EMPTY=3;

        /**
         * Backing list for every row. Each change below is followed by the matching
         * notifyItemRange call so the RecyclerView stays in step with it.
         */
        private ArrayList<MyItemInfo> itemInfos=new ArrayList<MyItemInfo>();

        public MyDetailsRecyclerAdapter(){

        }

        /**
         * Drops all rows, including replies from an earlier load, and reports their removal before
         * inserting the header rows. The removal uses the old count and the insertion starts at 0,
         * so the two notifications never overlap.
         */
        public void initData(ArrayList<View> headers){
            int oldCount=itemInfos.size();
            final int headerSize=headers.size();
            itemInfos.clear();
            notifyItemRangeRemoved(0,oldCount);
            oldCount=itemInfos.size();
            for (int i=0;i<headerSize;i++)
                itemInfos.add(new MyItemInfo(TYPE_HEADER,null,headers.get(i)));
            notifyItemRangeInserted(oldCount,headerSize);
        }

        public void appendData(ArrayList<ItemManager.ReplyData> replyDatas){
            // An empty page adds nothing and sends no notification.
            if (replyDatas.size()<=0)
                return;
            int oldCount=itemInfos.size();
            for (int i=0;i<replyDatas.size();i++)
                itemInfos.add(new MyItemInfo(TYPE_REPLY,replyDatas.get(i),null));
            notifyItemRangeInserted(oldCount,replyDatas.size());
        }

        /**
         * Adds one placeholder row at the end. It carries neither reply data nor a view.
         */
        public void appendEmptyView(){
            int oldCount=itemInfos.size();
            itemInfos.add(new MyItemInfo(TYPE_REPLY_EMPTY,null,null));
            notifyItemRangeInserted(oldCount,1);
        }

        @Override
        public int getItemViewType(int position) {
            return itemInfos.get(position).type;
        }

        /**
         * An unknown type leaves holder null. Only the three type constants are ever stored in
         * itemInfos.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type){
            RecyclerView.ViewHolder holder=null;
            View view;
            switch (type){
                case TYPE_HEADER:
                    view=inflater.inflate(R.layout.layout_details_header,parent,false);
                    holder=new MyHeaderHolder(view);
                    break;
                case TYPE_REPLY:
                    view=inflater.inflate(R.layout.layout_details_reply_item,parent,false);
                    holder=new MyReplyItemHolder(view);
                    break;
                case TYPE_REPLY_EMPTY:
                    view=inflater.inflate(R.layout.layout_details_reply_item_empty,parent,false);
                    holder=new MyEmptyReplyItemHolder(view);
                    break;
                default:
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
        {
            MyHeaderHolder myHeaderHolder;
            MyReplyItemHolder replyItemHolder;
            // Empty-reply rows need no binding because their layout is static.
            switch (viewHolder.getItemViewType()){
                case TYPE_HEADER:
                    myHeaderHolder=(MyHeaderHolder) viewHolder;
                    myHeaderHolder.setContent(itemInfos.get(i).view);
                    break;
                case TYPE_REPLY:
                    replyItemHolder=(MyReplyItemHolder)viewHolder;
                    replyItemHolder.setContent(itemInfos.get(i).replyData);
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
         * Each row holds either reply data (reply rows) or a prebuilt view (header rows). The
         * other field stays null, and empty rows hold neither.
         */
        public class MyItemInfo{
            int type;
            ItemManager.ReplyData replyData;
            View view;

            public MyItemInfo(int type,ItemManager.ReplyData replyData,View view){
                this.type=type;
                this.replyData=replyData;
                this.view=view;
            }
        }

        private class MyEmptyReplyItemHolder extends RecyclerView.ViewHolder{
            public MyEmptyReplyItemHolder(View itemView){
                super(itemView);
            }
        }

        private class MyReplyItemHolder extends RecyclerView.ViewHolder{
            public ImageView head=null;
            public TextView content=null;
            public TextView date=null;
            public TextView title=null;

            /**
             * Created on the thread that builds the holder. A bitmap is applied only when the
             * message's url equals the head view's current tag, so a result whose url no longer
             * matches the tag is dropped.
             */
            public Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String url=msg.getData().getString("url");
                    if (head.getTag().equals(url) && msg.obj!=null) {
                        head.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            };

            public MyReplyItemHolder(View itemView){
                super(itemView);
                head=(ImageView)itemView.findViewById(R.id.img_details_list_head);
                content=(TextView)itemView.findViewById(R.id.txt_details_list_content);
                date=(TextView)itemView.findViewById(R.id.txt_details_list_date);
                title=(TextView)itemView.findViewById(R.id.txt_details_list_title);
            }

            /**
             * The head image request starts before any checks. If either user id is null, the
             * method returns before setting the title, text, date or click listener.
             */
            public void setContent(ItemManager.ReplyData replyData) {
                imageManager.displayImg(replyData.headIconId,replyData.headHash,"md",
                        head,handler,R.drawable.default_headicon,R.drawable.default_white);
                String strTitle=replyData.nickname;

                if (replyData.userid==null || itemExtendedInfo.userid==null)
                    return;
                // A reply written by the item's seller gets a "(格主)" suffix on the nickname.
                if (replyData.userid.equals(itemExtendedInfo.userid))
                    strTitle+="(格主)";
                title.setText(strTitle);
                content.setText(replyData.content);
                date.setText(replyData.date);
                // Tapping a reply's head opens that replier's LatticeAty page.
                head.setOnClickListener(new OnLatticeClickListener(replyData.userid));
            }
        }

        private class MyHeaderHolder extends RecyclerView.ViewHolder{

            LinearLayout container;

            public MyHeaderHolder(View itemView){
                super(itemView);
                container=(LinearLayout)itemView;
            }

            /**
             * A view can have only one parent, so the header view is first detached from whatever
             * holder held it, by clearing that parent, and this container is cleared before the
             * view is added.
             */
            public void setContent(View view){
                if (view.getParent()!=null)
                    ((ViewGroup)view.getParent()).removeAllViews();
                container.removeAllViews();
                container.addView(view);
            }
        }
    }

}
