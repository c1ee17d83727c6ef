/*
 * Shows the details of one trade, identified by the trade id passed in the launching intent. A
 * background thread loads the current user, the trade, the other party and that party's school.
 * The results are then posted to the main thread, which fills a header view, a tail view and a
 * RecyclerView list of trade items between them. The viewer's role (seller or buyer) decides the
 * labels, whether the phone number is shown, and, through TradeManager's state info, what the
 * cancel and confirm buttons do. Each successful action or review sets RESULT_OK and reloads
 * everything through initData.
 */
package com.ralnodor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.TradeManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.WindowsController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Description：交易详情
 */
public class TradeDetailsAty extends ActionBarActivity {
    /**
     * Shared with the inner adapter, which inflates its row layouts with it.
     */
    private LayoutInflater inflater;
    /**
     * Main looper, handed to each NormalViewHolder's ImageHandler so cover images are delivered on
     * the UI thread.
     */
    private Looper        looper;
    /**
     * Created in onCreate on the main thread, so the runnables that worker threads post through it
     * run on the UI thread.
     */
    private Handler       handler;

    private RecyclerView  recyclerView;
    private RecyclerAdapter recyclerAdapter;

    /**
     * Header and tail are inflated once and reused across reloads; the adapter places them as the
     * first and last rows.
     */
    private View layoutHead; //产品明细标题
    private View layoutTail; //附加信息明细

    private TextView txtCancel;
    private TextView txtOperate;
    private TextView txtMarkReview;
    private TextView txtSeeReview;

    private TextView txtTime;
    private TextView txtBillCode;
    private TextView txtTotalPrice;
    private TextView txtPayment;
    private TextView txtTransport;
    private TextView txtComment;
    private TextView txtIndexInfo;
    private TextView txtNickname;
    private TextView txtIndexNickname;
    private TextView txtSchool;
    private TextView txtIndexSchool;
    private TextView txtPhone;
    private TextView txtStatus;

    private Toolbar toolbar;

    /**
     * Written by the worker thread in initData and read by the runnable it posts to the main
     * thread.
     */
    private UserManager.UserExtendedInfo userExtendedInfo;
    private UserManager.UserExtendedInfo userOppositeInfo;
    private SchoolManager              .SchoolInfo oppositeSchoolInfo;
    private TradeManager.TradeInfo        tradeInfo;

    /**
     * Set only when both the user and the trade load; anyone whose id differs from the seller's id
     * is treated as buyer.
     */
    private TradeManager.ROLE      role;
    private TradeManager           tradeManager;
    /**
     * Stays null until initView gets a state from TradeManager; both button listeners do nothing
     * while it is null.
     */
    private TradeManager.StateInfo stateInfo;
    private UserManager            userManager;
    private ImageManager           imageManager;
    private SchoolManager          schoolManager;

    /**
     * Stays null when the intent has no trade id, in which case nothing is ever loaded.
     */
    private String tradeid;

    /**
     * Passed when starting ReviewAty; onActivityResult does not compare it, so any RESULT_OK reply
     * triggers a reload.
     */
    private final int REQUEST_CODE_MARK = 0x1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_details);

        ((MyApplication)getApplication()).addActivity(this);
        WindowsController.setBackIcon(this);
        inflater = getLayoutInflater();
        looper   = getMainLooper();

        recyclerView = (RecyclerView)findViewById(R.id.recycler_trade_details);
        LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerAdapter  = new RecyclerAdapter();
        recyclerView.setAdapter(recyclerAdapter);

        // Inflated with no parent so they stay detached until AdditionViewHoder adds them to a row
        // container.
        layoutHead = inflater.inflate(R.layout.layout_trade_details_top, null, false);
        layoutTail = inflater.inflate(R.layout.layout_trade_details_bottom, null, false);

        // Only the time lives in the header; every other detail field is found in the tail view.
        txtTime         = (TextView)layoutHead.findViewById(R.id.txt_trade_details_item_time);
        txtBillCode     = (TextView)layoutTail.findViewById(R.id.txt_trade_details_billcode);
        txtTotalPrice   = (TextView)layoutTail.findViewById(R.id.txt_trade_details_totalprice);
        txtPayment      = (TextView)layoutTail.findViewById(R.id.txt_trade_details_payment);
        txtTransport    = (TextView)layoutTail.findViewById(R.id.txt_trade_details_transport);
        txtComment      = (TextView)layoutTail.findViewById(R.id.txt_trade_details_comment);
        txtIndexInfo    = (TextView)layoutTail.findViewById(R.id.txt_trade_details_index_info);
        txtNickname     = (TextView)layoutTail.findViewById(R.id.txt_trade_details_nickname);
        txtIndexNickname= (TextView)layoutTail.findViewById(R.id.txt_trade_details_index_nickname);
        txtSchool       = (TextView)layoutTail.findViewById(R.id.txt_trade_details_school);
        txtIndexSchool  = (TextView)layoutTail.findViewById(R.id.txt_trade_details_index_school);
        txtPhone        = (TextView)layoutTail.findViewById(R.id.txt_trade_details_phone);
        txtStatus       = (TextView)layoutTail.findViewById(R.id.txt_trade_details_status);

        // The four action buttons belong to the activity layout, outside the scrolling list, so
        // they stay in place while the list scrolls.
        txtCancel       = (TextView)findViewById(R.id.txt_trade_details_cancel);
        txtCancel.setOnClickListener(new OnCancelClickListener());
        txtOperate      = (TextView)findViewById(R.id.txt_trade_details_confirm);
        txtOperate.setOnClickListener(new OnConfirmClickListener());
        txtMarkReview   = (TextView)findViewById(R.id.txt_trade_details_review);
        txtMarkReview.setOnClickListener(new OnReviewClickListener());
        txtSeeReview    = (TextView)findViewById(R.id.txt_trade_details_scan_review);
        txtSeeReview.setOnClickListener(new OnSeeReviewClickListener());

        toolbar     = (Toolbar)findViewById(R.id.toolbar);
        TextView txtTitle = (TextView)toolbar.findViewById(R.id.txt_toolbar_title);
        txtTitle.setText(R.string.title_trade_details);

        userManager   = UserManager  .getInstance(this);
        tradeManager  = TradeManager .getInstance(this);
        imageManager  = ImageManager .getInstance(this);
        schoolManager = SchoolManager.getInstance(this);
        // The no-argument Handler binds to the looper of the thread that creates it, which here is
        // the main thread.
        handler  = new Handler();

        Intent intent = this.getIntent();

        // Without a trade id the screen stays empty and the buttons stay inert, because stateInfo
        // is never set.
        if (intent!=null&&intent.getStringExtra(MyApplication.BUNDLE_TRADEID)!=null){
            tradeid  = intent.getStringExtra(MyApplication.BUNDLE_TRADEID);
            initData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is passed on to this activity's own caller so it can refresh too, then the
        // trade is reloaded.
        if (resultCode==RESULT_OK){
            this.setResult(RESULT_OK);
            initData();
        }
    }

    /**
     * Loads all data off the UI thread, then renders it through the handler. Fields are cleared
     * first so a value from an earlier load is not shown again when this load fails part way, for
     * example an old school after the other user fails to load.
     */
    private void initData(){
        userExtendedInfo = null;
        userOppositeInfo = null;
        tradeInfo        = null;
        oppositeSchoolInfo= null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                userExtendedInfo = userManager.getMyUserInfo();
                tradeInfo    = tradeManager.getTradeDetail(tradeid);
                if (userExtendedInfo!=null && tradeInfo!=null){
                    // Role is chosen by comparing the logged-in user's id with the trade's seller
                    // id.
                    role = userExtendedInfo.userid.equals(tradeInfo.seller.id)?
                            TradeManager.ROLE.seller : TradeManager.ROLE.buyer;
                    // Fetches the counterpart: the buyer when the viewer sells, otherwise the
                    // seller.
                    userOppositeInfo = userManager.loadUserInfoFromInternet
                            (role== TradeManager.ROLE.seller?
                                            tradeInfo.buyer.id : tradeInfo.seller.id);
                    // A missing opposite user leaves oppositeSchoolInfo null, which initView shows
                    // as an unverified campus.
                    if (userOppositeInfo!=null)
                        oppositeSchoolInfo = schoolManager.loadSchool(userOppositeInfo.schoolid);
                }
                // UI changes must happen on the main thread, so the outcome is posted there
                // instead of being applied from the worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed user load is reported before a failed trade load; only when
                        // both succeed is the view filled.
                        if (userExtendedInfo==null)
                            Toast.makeText(TradeDetailsAty.this, userManager.getErrMsg(), Toast.LENGTH_SHORT).show();
                        else if (tradeInfo==null){
                            Toast.makeText(TradeDetailsAty.this, tradeManager.getErrMsg(), Toast.LENGTH_SHORT).show();
                        }
                        else{
                            initView();
                            // Replaces all list rows: the header, one row per trade item, and the
                            // tail.
                            recyclerAdapter.initData(layoutHead, tradeInfo.tradeItems, layoutTail);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Needs tradeInfo and role from initData. TradeManager derives a StateInfo from them, which
     * supplies the button texts, their enabled flags, the status text and its colour.
     */
    private void initView(){
        if (tradeInfo!=null){
            stateInfo = tradeManager.getState(role, tradeInfo);
            if (stateInfo!=null){
                txtCancel.setText(stateInfo.cancelHint);
                txtOperate.setText(stateInfo.operationHint);
                // Selected state drives the button look and clickable decides whether a tap
                // reaches the listener; both follow the same flag.
                txtCancel.setSelected(stateInfo.isCancelable);
                txtCancel.setClickable(stateInfo.isCancelable);
                txtOperate.setSelected(stateInfo.isOperable);
                txtOperate.setClickable(stateInfo.isOperable);

                // Review buttons are enabled separately from the trade state, by TradeManager's
                // per-role checks.
                boolean canMark = tradeManager.getMarkReviewAbility(role, tradeInfo);
                boolean canSee = tradeManager.getSeeReviewAbility(role, tradeInfo);
                txtMarkReview.setClickable(canMark);
                txtMarkReview.setSelected(canMark);
                txtSeeReview .setClickable(canSee);
                txtSeeReview .setSelected(canSee);

                // Labels name the counterpart: buyer wording for a seller, seller wording for a
                // buyer.
                txtIndexSchool  .setText(role== TradeManager.ROLE.seller?"买家学校":"卖家学校");
                txtIndexNickname.setText(role== TradeManager.ROLE.seller?"买家昵称":"卖家昵称");
                txtIndexInfo    .setText(role== TradeManager.ROLE.seller?"买家信息":"卖家信息");
                txtTime         .setText(tradeInfo.modify);
                // Amounts are stored as integer hundredths and divided by 100 for display, so 1250
                // is shown as ￥12.50.
                txtTotalPrice   .setText(String.format("￥%.2f", tradeInfo.totalprice/100.0));     //转换
                txtTransport    .setText(tradeManager  .getTransportCh(tradeInfo.transport));
                txtPayment      .setText(tradeManager  .getPaymentCh  (tradeInfo.payment  ));
                // An empty comment is replaced by a placeholder saying the other party left no
                // note.
                txtComment      .setText(tradeInfo.comment.equals("")?
                        "对方未填写备注":tradeInfo.comment);
                txtNickname     .setText(role== TradeManager.ROLE.seller? tradeInfo.buyer.nickname:
                        tradeInfo.seller.nickname);
                // A null school, from a counterpart that did not load, is shown as an unverified
                // campus.
                txtSchool       .setText(oppositeSchoolInfo==null?"对方未认证校区":oppositeSchoolInfo.nameCh);
                // Only the seller sees the stored phone number; a buyer sees a waiting-for-seller
                // message instead.
                txtPhone        .setText(role== TradeManager.ROLE.seller? tradeInfo.phone:"等待卖家联系");
                txtStatus       .setText(stateInfo.stateHint);
                // colorResid is a colour resource id, resolved here through the resources.
                txtStatus       .setTextColor(getResources().getColor(stateInfo.colorResid));
                // The bill code is the creation time, parsed as yyyy-MM-dd HH:mm:ss in the default
                // time zone and reduced to whole seconds, followed directly by the trade id. For
                // example, 1500000000 seconds and id 42 give 150000000042. If parsing fails the
                // bill code text is left as it was.
                try{
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Long   timeLong= simpleDateFormat.parse(tradeInfo.create).getTime()/1000;
                    String timeBill= Long.toString(timeLong);
                    txtBillCode.  setText(timeBill+tradeInfo.id);
                }catch (Exception e){
                }
            }
        }
    }

    /**
     * Runs the state's main operation on a worker thread. DELIVER and RECEIVE call TradeManager;
     * any other action leaves the code null, which is reported as an unknown operation.
     */
    private class OnConfirmClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (stateInfo!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorBase.ErrorCode errorCode = null;
                        switch (stateInfo.operationAction){
                            case DELIVER:
                                // Delivery is sent with both extra arguments null.
                                errorCode = tradeManager.deliverTrade(tradeid, null, null);
                                break;
                            case RECEIVE:
                                errorCode = tradeManager.receiveTrade(tradeid);
                                break;
                            default:
                                break;
                        }
                        // Copied into a final local so the posted anonymous runnable can read it.
                        final ErrorBase.ErrorCode code = errorCode;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (code == ErrorBase.ErrorCode.SUCCEED) {
                                    // Marks the result so the caller knows the trade changed, then
                                    // reloads so buttons and status match the new state.
                                    TradeDetailsAty.this.setResult(RESULT_OK);
                                    Toast.makeText(TradeDetailsAty.this, stateInfo.operationHint + "成功", Toast.LENGTH_SHORT).show();
                                    initData();
                                } else if (code == null) {
                                    Toast.makeText(TradeDetailsAty.this, "未知操作", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(TradeDetailsAty.this, tradeManager.getErrMsg(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
            }

        }
    }

    /**
     * Runs the state's cancel-side action on a worker thread. The action can start a cancellation,
     * accept the other party's cancel request or reject it; any other value leaves the code null.
     */
    private class OnCancelClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (stateInfo!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ErrorBase.ErrorCode errorCode = null;
                        switch (stateInfo.cancelAction){
                            case CANCEL:
                                errorCode = tradeManager.cancelTrade(tradeid, null);
                                break;
                            case ACCEPT_CANCEL:
                                // Accept and reject both answer an existing cancel request and
                                // differ only in the ACTION passed.
                                errorCode = tradeManager.responseToCancelTrade(tradeid, TradeManager.ACTION.accept);
                                break;
                            case REJECT_CANCEL:
                                errorCode = tradeManager.responseToCancelTrade(tradeid, TradeManager.ACTION.reject);
                                break;
                            default:
                                break;
                        }
                        final ErrorBase.ErrorCode code = errorCode;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (code == ErrorBase.ErrorCode.SUCCEED) {
                                    TradeDetailsAty.this.setResult(RESULT_OK);
                                    // The toast reuses the button's cancelHint, so its text
                                    // follows whichever action was taken.
                                    Toast.makeText(TradeDetailsAty.this, stateInfo.cancelHint + "成功", Toast.LENGTH_SHORT).show();
                                    initData();
                                } else if (code == null) {
                                    Toast.makeText(TradeDetailsAty.this, "未知操作", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(TradeDetailsAty.this, tradeManager.getErrMsg(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Started for a result so that a completed review reloads this screen through
     * onActivityResult.
     */
    private class OnReviewClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TradeDetailsAty.this, ReviewAty.class);
            intent.putExtra(MyApplication.BUNDLE_TRADEID, tradeid);
            startActivityForResult(intent, REQUEST_CODE_MARK);
        }
    }

    /**
     * Viewing a review changes nothing, so no result is requested.
     */
    private class OnSeeReviewClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TradeDetailsAty.this, ReviewSingleAty.class);
            intent.putExtra(MyApplication.BUNDLE_TRADEID, tradeid);
            startActivity(intent);
        }
    }

    /**
     * Flat list of rows where position 0 is the header, the last position is the tail, and the
     * trade items lie between them.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter{
        final int TYPE_HEAD = 0x1001;
        final int TYPE_ITEM = 0x1002;
        final int TYPE_TAIL = 0x1003;

        ArrayList<RecyclerItemInfo> itemInfos = new ArrayList<>();

        /**
         * Rebuilds the row list and tells the RecyclerView about the removal and the insertion
         * separately. With 3 items the list becomes 5 rows: head at 0, items at 1 to 3, and tail
         * at 4, matching the count of size plus 2.
         */
        public void initData(View head, ArrayList<TradeManager.TradeItem>tradeItems, View tail){
            int oldCount = itemInfos.size();
            itemInfos.clear();
            this.notifyItemRangeRemoved(0, oldCount);
            itemInfos.add(new RecyclerItemInfo(TYPE_HEAD, head, null));
            for (int i=0; i<tradeItems.size(); i++) itemInfos.add(new RecyclerItemInfo(TYPE_ITEM, null, tradeItems.get(i)));
            itemInfos.add(new RecyclerItemInfo(TYPE_TAIL, tail, null));
            this.notifyItemRangeInserted(0, tradeItems.size()+2);
        }

        @Override
        public int getItemViewType(int position) {
            // Row type is read from the stored entry, so onCreateViewHolder and onBindViewHolder
            // agree on it.
            return itemInfos.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType){
                case TYPE_HEAD:
                    // Head and tail share an empty container layout; the real content view is put
                    // into it at bind time.
                    View viewContainerHead = inflater.inflate(R.layout.layout_container, parent, false);
                    holder = new AdditionViewHoder(viewContainerHead);
                    break;
                case TYPE_ITEM:
                    View viewNormal= inflater.inflate(R.layout.layout_trade_details_item, parent, false);
                    holder = new NormalViewHolder(viewNormal);
                    break;
                case TYPE_TAIL:
                    View viewContainerTail = inflater.inflate(R.layout.layout_container, parent, false);
                    holder = new AdditionViewHoder(viewContainerTail);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reads the type for this position from the list again, so the cast below matches the
            // holder made for that type.
            int viewType = getItemViewType(position);
            switch (viewType){
                case TYPE_HEAD:
                    AdditionViewHoder viewHolderHead = (AdditionViewHoder)holder;
                    viewHolderHead.setContent(itemInfos.get(position).view);
                    break;
                case TYPE_ITEM:
                    NormalViewHolder viewHolderNormal = (NormalViewHolder)holder;
                    viewHolderNormal.setContent(itemInfos.get(position).tradeItem);
                    break;
                case TYPE_TAIL:
                    AdditionViewHoder viewHolderTail = (AdditionViewHoder)holder;
                    viewHolderTail.setContent(itemInfos.get(position).view);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return itemInfos.size();
        }

        /**
         * Header and tail entries carry a view, item entries carry a TradeItem; the unused field
         * stays null.
         */
        private class RecyclerItemInfo{
            int  type;
            View view;
            TradeManager.TradeItem tradeItem;

            RecyclerItemInfo(int type, View view, TradeManager.TradeItem tradeItem){
                this.type      = type;
                this.view      = view;
                this.tradeItem = tradeItem;
            }
        }

        /**
         * Holds one product row. It keeps the bound item so that a tap opens that item's detail
         * page.
         */
        private class NormalViewHolder extends RecyclerView.ViewHolder{
            private TradeManager.TradeItem tradeItem;

            private ImageView imgCover;
            private TextView  txtTitle;
            private TextView  txtAmount;
            private TextView  txtPrice;
            private View      layoutMask;
            private ImageManager.ImageHandler imageHandler;

            public NormalViewHolder(View itemView) {
                super(itemView);
                imgCover        = (ImageView)itemView.findViewById(R.id.img_trade_details_item_cover);
                txtTitle        = (TextView) itemView.findViewById(R.id.txt_trade_details_item_title);
                txtAmount       = (TextView) itemView.findViewById(R.id.txt_trade_details_item_amount);
                txtPrice        = (TextView) itemView.findViewById(R.id.txt_trade_details_item_price);
                layoutMask      = itemView.findViewById(R.id.layout_trade_details_item_container_mask);

                // One handler per holder, tied to this holder's cover ImageView and the main
                // looper.
                imageHandler = new ImageManager.ImageHandler(looper, imgCover);
            }

            /**
             * Called on every bind, so a recycled holder takes on the new item's data and click
             * target.
             */
            public void setContent(TradeManager.TradeItem tradeItem){
                this.tradeItem = tradeItem;
                txtTitle        .setText(tradeItem.title);
                txtAmount       .setText(Integer.toString(tradeItem.amount));
                // Price uses the same divide-by-100 display as the total, so 999 shows as ￥9.99.
                txtPrice        .setText(String.format("￥%.2f", tradeItem.price/100.0));  //转换
                // Loads the cover by id and hash at the "lg" size, passing two drawables for
                // ImageManager to fall back on.
                imageManager.displayImg(tradeItem.cover.id, tradeItem.cover.hash, "lg", imgCover, imageHandler,
                                R.drawable.default_cover, R.drawable.default_white);
                // The listener reads tradeItem only when tapped, so it always opens the item most
                // recently bound.
                layoutMask      .setOnClickListener(new OnItemClickListener());
            }

            private class OnItemClickListener implements View.OnClickListener{
                @Override
                public void onClick(View v) {
                    // Opens the product page for this row's item id.
                    if (NormalViewHolder.this.tradeItem!=null){
                        Intent intent = new Intent(TradeDetailsAty.this, DetailsAty.class);
                        intent.putExtra(MyApplication.BUNDLE_ITEMID, NormalViewHolder.this.tradeItem.id);
                        TradeDetailsAty.this.startActivity(intent);
                    }
                }
            }
        }

        /**
         * Wraps a container row that hosts the header or tail view.
         */
        private class AdditionViewHoder extends RecyclerView.ViewHolder{
            private ViewGroup container;

            public AdditionViewHoder(View itemView) {
                super(itemView);
                this.container = (ViewGroup)itemView;
            }

            /**
             * A view can have only one parent, and addView throws if it already has one. So the
             * view is first detached from whatever container held it before, then placed into this
             * holder's cleared container. A null view is ignored.
             */
            private void setContent(View view){
                if (view!=null){
                    // The earlier parent is a row container whose only child is this view, so
                    // clearing it removes just that view.
                    if (view.getParent()!=null)
                        ((ViewGroup)view.getParent()).removeAllViews();
                    container.removeAllViews();
                    container.addView(view);
                }
            }
        }
    }
}
