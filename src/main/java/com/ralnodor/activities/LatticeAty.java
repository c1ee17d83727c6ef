/*
 * Shows one user's profile screen: a header with nickname, avatar, a displayGuassImg version of
 * the avatar, intro, value counts and follow state, followed by a list of that user's items.
 * onCreate reads the user id from the launching intent, wires the header views and a RecyclerView
 * whose adapter keeps the header as row 0, then calls initData. initData loads the user, school,
 * items and follow status on a worker thread and posts the view updates back through handler. The
 * fields userBasicInfo, schoolInfo and itemBasicInfos are written by that thread and read by the
 * follow listener and the item rows. Tapping a row opens DetailsAty, and tapping the reply area
 * opens ReviewListAty.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.FollowManager;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UserManager;

import java.util.ArrayList;

public class LatticeAty extends Activity {
    private String userid;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MyLatticeRecyclerAdapter adapter;

    private ArrayList<ItemManager.ItemBasicInfo> itemBasicInfos;

    private View layoutTop;
    private View layoutReply;
    private View layoutMask;
    private View layoutVip;
    private View layoutFollow;

    private ImageView imgTop;
    private ImageView imgHead;

    private TextView txtTitle;
    private TextView txtContent;
    private TextView txtValue;
    private TextView txtReply;
    private TextView txtFollow;

    private Toolbar toolbar;

    private Toast toast;
    private Handler handler;
    private Looper looper;

    private UserManager userManager;
    private UserManager.UserBasicInfo userBasicInfo;
    private SchoolManager schoolManager;
    private SchoolManager.SchoolInfo schoolInfo;
    private ItemManager itemManager;
    private ImageManager imageManager;
    private FollowManager followManager;
    /**
     * Used twice: as the page size requested from getItemBasics in initData, and as the cap on
     * rows added in the adapter's setContent.
     */
    private int perpages = 100;
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_lattice);
        super.onCreate(savedInstanceState);
        ((MyApplication)getApplication()).addActivity(this);

        Intent intent = getIntent();
        // Id of the profile being shown; it is sent to every load in initData and passed unchanged
        // to ReviewListAty.
        userid = intent.getExtras().getString(MyApplication.BUNDLE_USERID);

        inflater = getLayoutInflater();
        looper = getMainLooper();
        // Created on the main thread with no looper argument, so it is bound to the main looper;
        // worker threads post their view updates through it.
        handler = new Handler();
        // A single Toast is reused for every message; each caller sets the text on this one
        // instance instead of creating a new one.
        toast = Toast.makeText(LatticeAty.this, null, Toast.LENGTH_SHORT);

        // Inflated with no parent, so it is not part of the content view; it is shown only when
        // the adapter adds it into the header row.
        layoutTop = View.inflate(this, R.layout.layout_lattice_top, null);

        layoutReply = layoutTop.findViewById(R.id.layout_lattice_top_reply);
        layoutReply.setOnClickListener(new OnWatchReplyClickListener());

        txtContent = (TextView)layoutTop.findViewById(R.id.txt_lattice_content);
        txtValue = (TextView)layoutTop.findViewById(R.id.txt_lattice_value);
        layoutVip = layoutTop.findViewById(R.id.layout_lattice_vip);
        txtReply = (TextView)layoutTop.findViewById(R.id.txt_lattice_reply);

        imgHead = (ImageView)layoutTop.findViewById(R.id.img_lattice_headicon);
        imgTop = (ImageView)layoutTop.findViewById(R.id.img_lattice_top);
        txtFollow = (TextView)layoutTop.findViewById(R.id.txt_lattice_top_follow);

        layoutFollow = layoutTop.findViewById(R.id.layout_lattice_top_follow);
        layoutFollow.setOnClickListener(new OnFollowClickListener());

        // The toolbar sits inside the header, so it scrolls away with the list rather than staying
        // pinned.
        toolbar = (Toolbar)layoutTop.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        txtTitle = (TextView)toolbar.findViewById(R.id.txt_toolbar_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler_lattice);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter's constructor stores layoutTop as its header row, so layoutTop must already
        // be inflated when this line runs.
        adapter = new MyLatticeRecyclerAdapter();
        recyclerView.setAdapter(adapter);

        userManager = UserManager.getInstance(LatticeAty.this);
        imageManager = ImageManager.getInstance(LatticeAty.this);
        itemManager = ItemManager.getInstance(LatticeAty.this);
        schoolManager = SchoolManager.getInstance(LatticeAty.this);
        followManager = FollowManager.getInstance(LatticeAty.this);

        // Must come after the manager singletons are set, because the worker thread started here
        // uses all five of them.
        initData();
    }

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network load, which is why it runs off the main thread; a null result
                // means failure, and the reason is read back from getErrMsg.
                userBasicInfo = userManager.loadUserInfoFromInternet(userid);
                if (userBasicInfo == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast.setText(userManager.getErrMsg());
                            toast.show();
                        }
                    });
                } else {
                    // These three loads run one after another on the same worker thread. Their
                    // results go to fields or finals read later inside the posted runnable.
                    schoolInfo = schoolManager.loadSchool(userBasicInfo.schoolid);
                    itemBasicInfos = itemManager.getItemBasics(userBasicInfo.schoolid, null, 1, perpages, userid, null, null, false);
                    final FollowManager.FollowStatus status = followManager.checkFollow(userid);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Item rows look up location names through schoolInfo, so when the
                            // school fails to load, nothing else is filled and the list is left
                            // holding only the header.
                            if (schoolInfo == null) {
                                toast.setText(schoolManager.getErrMsg());
                                toast.show();
                            } else {
                                // A null status shows an unknown label and disables the button.
                                // FOLLOW_YES disables it and marks it selected. Any other status
                                // leaves it clickable with the layout's default text.
                                if (status == null) {
                                    layoutFollow.setClickable(false);
                                    txtFollow.setText("未知");
                                }
                                else if (status == FollowManager.FollowStatus.FOLLOW_YES) {
                                    layoutFollow.setClickable(false);
                                    layoutFollow.setSelected(true);
                                    txtFollow.setText(LatticeAty.this.getResources().getString(R.string.follow_yes));
                                }

                                txtTitle.setText(userBasicInfo.nickname);
                                // value_rank_t is formatted into the lattice_reply string
                                // resource.
                                txtReply.setText(String.format(LatticeAty.this.getResources().getString(R.string.lattice_reply), userBasicInfo.value_rank_t));
                                // Each ImageHandler is built on the main looper, so the loaded
                                // bitmap is set on the UI thread.
                                imageManager.displayImg(userBasicInfo.headiconid, userBasicInfo.hash, "md", imgHead,
                                        new ImageManager.ImageHandler(looper, imgHead), R.drawable.default_headicon, R.drawable.default_white);
                                imageManager.displayGuassImg(userBasicInfo.headiconid, userBasicInfo.hash, "md", imgTop,
                                        new ImageManager.ImageHandler(looper, imgTop), R.drawable.default_headicon, R.drawable.default_white);

                                if (userBasicInfo.intro != null) {
                                    txtContent.setText(userBasicInfo.intro);
                                }
                                String strValue = String.format(LatticeAty.this.getResources().getString(R.string.lattice_value), userBasicInfo.value_item, userBasicInfo.value_fan);
                                txtValue.setText(strValue);

                                // Hidden on every successful load, whatever the user data holds.
                                layoutVip.setVisibility(View.GONE);

                                if (itemBasicInfos == null) {
                                    toast.setText(itemManager.getErrMsg());
                                    toast.show();
                                } else {
                                    // setContent appends rows after the header, so a second call
                                    // would add the items again below the first set.
                                    adapter.setContent(itemBasicInfos);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private class OnFollowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // user info may not be loaded yet or may have failed to load
            if (userBasicInfo != null && userBasicInfo.userid != null) {
                // Following yourself is blocked only when the current user's id is known; if
                // getMyUserid returns null, the request goes on to setFollow.
                if (userManager.getMyUserid() != null && userBasicInfo.userid.equals(userManager.getMyUserid())) {
                    toast.setText("您不能关注自己");
                    toast.show();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // setFollow runs on a new worker thread, and the code it returns is
                            // carried into the posted runnable as a final.
                            final ErrorBase.ErrorCode code = followManager.setFollow(userBasicInfo.userid);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (code != ErrorBase.ErrorCode.SUCCEED) {
                                        toast.setText(followManager.getErrMsg());
                                        toast.show();
                                    }
                                    else {
                                        toast.setText("关注成功");
                                        toast.show();

                                        // Leaves the button in the same state as the FOLLOW_YES
                                        // branch of initData, so a second follow request cannot be
                                        // sent from this screen.
                                        layoutFollow.setClickable(false);
                                        layoutFollow.setSelected(true);
                                        txtFollow.setText(LatticeAty.this.getResources().getString(R.string.follow_yes));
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
     * Holds one flat list: position 0 is always the header wrapping layoutTop, and positions 1..n
     * are items in the order setContent received them.
     */
    private class MyLatticeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<LatticeItemInfo> arrayList;
        /**
         * These values are returned as view types, and both onCreateViewHolder and
         * onBindViewHolder switch on them.
         */
        private final int TYPE_HEADER = 1001;
        private final int TYPE_ITEM = 1002;

        public MyLatticeRecyclerAdapter() {
            arrayList = new ArrayList<>();
            arrayList.add(new LatticeItemInfo(TYPE_HEADER, null, layoutTop));
        }

        @Override
        public int getItemViewType(int position) {
            return arrayList.get(position).itemType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view;

            switch (viewType) {
                case TYPE_HEADER:
                    // The header holder is an empty LinearLayout container; the real header view
                    // is added to it later, in onBindViewHolder.
                    view = new LinearLayout(LatticeAty.this);
                    // The header spans the list's width.
                    view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder = new HeaderViewHoder(view);
                    break;
                case TYPE_ITEM:
                    view = inflater.inflate(R.layout.layout_lattice_item, parent, false);
                    holder = new MyItemViewHolder(view);
                    break;
                default:break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LatticeItemInfo itemInfo = arrayList.get(position);

            switch (getItemViewType(position)) {
                case TYPE_HEADER:
                    HeaderViewHoder headerHolder = (HeaderViewHoder)holder;
                    // For the header row, itemInfo.view is layoutTop and itemBasicInfo is null;
                    // for item rows it is the other way round.
                    headerHolder.setContent(itemInfo.view);
                    break;
                case TYPE_ITEM:
                    MyItemViewHolder viewHolder = (MyItemViewHolder)holder;
                    viewHolder.setContent(itemInfo.itemBasicInfo);
                    break;
                default:break;
            }
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        public void setContent(ArrayList<ItemManager.ItemBasicInfo> itemBasicInfos) {
            if (itemBasicInfos != null) {
                int size = itemBasicInfos.size();
                // Example: 120 items → the toast is shown and size becomes 100, so rows 1..100 are
                // added. With exactly 100 items, the toast is still shown because the test is >=.
                if (size >= perpages) {
                    toast.setText("移动端最多只能显示100条商品信息");
                    toast.show();
                    size = perpages;
                }
                for (int i = 0; i < size; i++) {
                    arrayList.add(new LatticeItemInfo(TYPE_ITEM, itemBasicInfos.get(i), null));
                }
            }
        }

        private class HeaderViewHoder extends RecyclerView.ViewHolder {
            private ViewGroup container;
            private View view;

            public HeaderViewHoder(View itemView) {
                super(itemView);
                container = (ViewGroup) itemView;
            }

            private void setContent(View view) {
                // Skips the work when this holder already hosts the same view. Otherwise
                // removeAllViews clears the old child first, so the container holds only one
                // header view.
                if (view != null && !view.equals(this.view)) {
                    this.view = view;
                    container.removeAllViews();
                    container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }

        private class MyItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private TextView txtTime;
            private TextView txtTitle;
            private TextView txtLocation;
            private TextView txtPrice;
            private TextView txtOldprice;
            private TextView txtAmount;
            private ImageView imgCover;
            private View layoutMask;

            private String itemid;

            public MyItemViewHolder(View itemView) {
                super(itemView);

                txtTime = (TextView) itemView.findViewById(R.id.txt_lattice_item_time);
                txtTitle = (TextView) itemView.findViewById(R.id.txt_lattice_item_title);
                txtLocation = (TextView) itemView.findViewById(R.id.txt_lattice_item_location);
                txtPrice = (TextView) itemView.findViewById(R.id.txt_lattice_item_price);
                txtOldprice = (TextView) itemView.findViewById(R.id.txt_lattice_item_oldprice);
                txtAmount = (TextView) itemView.findViewById(R.id.txt_lattice_item_amount);
                imgCover = (ImageView) itemView.findViewById(R.id.img_lattice_item_cover);
                layoutMask = itemView.findViewById(R.id.layout_lattice_item_container_mask);

                itemView.setOnClickListener(this);
            }

            /**
             * This field is initialised when the holder is built in onCreateViewHolder on the main
             * thread, so it is bound to the main looper. ImageManager delivers the cover bitmap in
             * msg.obj, and a null obj leaves the current image in place.
             */
            public Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.obj != null) {
                        imgCover.setImageBitmap((Bitmap) msg.obj);
                    }
                }
            };

            private void setContent(ItemManager.ItemBasicInfo itemBasicInfo) {
                if (itemBasicInfo != null) {
                    txtTime.setText(itemBasicInfo.edittime);
                    txtTitle.setText(itemBasicInfo.title);
                    // Relies on schoolInfo being non-null; this holds because item rows are only
                    // added inside the schoolInfo != null branch of initData.
                    txtLocation.setText(schoolInfo.getCampusInfoById(itemBasicInfo.locationid).name);
                    // Prices are stored as integers scaled by 100. For example, 1250 becomes 12.5,
                    // which is then formatted with details_price_format.
                    txtPrice.setText(String.format(LatticeAty.this.getResources().getString(R.string.details_price_format), ((double)itemBasicInfo.price) / 100));
                    txtOldprice.setText(String.format(LatticeAty.this.getResources().getString(R.string.details_price_format), ((double)itemBasicInfo.oldprice) / 100));
                    // Draws the old price with a line through it.
                    txtOldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    txtAmount.setText(Integer.toString(itemBasicInfo.amount));

                    imageManager.displayImg(itemBasicInfo.coverid, itemBasicInfo.coverHash, "lg", imgCover, handler,
                            R.drawable.default_cover, R.drawable.default_white);

                    // Both the mask and the whole row use this holder's onClick, so a tap on
                    // either opens the same item.
                    layoutMask.setOnClickListener(this);
                    // Recycled holders overwrite this on each bind, so a click always opens the
                    // item currently shown in the row.
                    itemid = itemBasicInfo.itemid;
                }
            }

            @Override
            public void onClick(View v) {
                // itemid stays null until the first bind with a non-null item; before then, clicks
                // do nothing.
                if (itemid != null) {
                    Intent intent = new Intent(LatticeAty.this, DetailsAty.class);
                    intent.putExtra(MyApplication.BUNDLE_ITEMID, itemid);
                    startActivity(intent);
                }
            }
        }

        /**
         * One row of the adapter. itemType selects which of the two payloads is used, and the
         * other is null.
         */
        private class LatticeItemInfo{
            int itemType;
            ItemManager.ItemBasicInfo itemBasicInfo;
            View view;

            LatticeItemInfo(int itemType,ItemManager.ItemBasicInfo itemBasicInfo, View view) {
                this.itemType = itemType;
                this.itemBasicInfo = itemBasicInfo;
                this.view = view;
            }
        }
    }

    private class OnWatchReplyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // This works even before initData finishes, because userid comes from the launching
            // intent and not from the loaded profile.
            Intent intent = new Intent(LatticeAty.this, ReviewListAty.class);
            intent.putExtra(MyApplication.BUNDLE_USERID, userid);
            startActivity(intent);
        }
    }
}
