/*
 * Shows a paged list of trades for one role, loading pages through an AsyncPageRequester whose
 * callbacks in MyPageAdapter fetch from TradeManager and append rows to RecyclerAdapter. initData
 * clears the rows, resets the requester and asks for the first page. It runs when the view is
 * created, on pull-to-refresh and after a successful trade operation, while scrolling to the
 * bottom asks for the next page. Each row's holder keeps the trade it is bound to, so its button
 * can open a review, or confirm and run a deliver or receive call on a worker thread, and its body
 * opens the trade's details. The role decides which trades are listed, which state and button each
 * row gets, and whose nickname is shown.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.activities.ReviewAty;
import com.ralnodor.activities.TradeDetailsAty;
import com.ralnodor.application.MyApplication;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ErrorBase.ErrorCode;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.TradeManager;
import com.ralnodor.tools.TradeManager.ROLE;
import com.ralnodor.tools.TradeManager.StateInfo;
import com.ralnodor.tools.TradeManager.TradeInfo;
import com.ralnodor.tools.TradeManager.TradeItem;
import com.ralnodor.util.AsyncPageRequester;

import java.util.ArrayList;

public class TradeListFrag extends Fragment {
    /**
     * Request codes passed with startActivityForResult so a returning result can be told apart:
     * REQUEST_CODE_DETAIL for the details screen, REQUEST_CODE_OPERATE for the review screen.
     */
    private final int REQUEST_CODE_DETAIL = 0x1001;
    private final int REQUEST_CODE_OPERATE = 0x1002;

    /**
     * Set through setRole and read by every list request and row binding, so it should be set
     * before the view is created, because onCreateView already requests the first page.
     */
    TradeManager.ROLE role;
    private TradeManager tradeManager;
    private Handler handler;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Made once with no text and reused through setText, so the paging callbacks share a single
     * toast.
     */
    private Toast toast;
    private Context context;
    private LayoutInflater inflater;
    private AsyncPageRequester asyncPageRequester;
    LinearLayoutManager layoutManager ;
    private RecyclerAdapter recyclerAdapter;
    RecyclerView recyclerView ;
    private ImageManager imageManager;
    private Looper looper;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        inflater = activity.getLayoutInflater();
        context = activity;
        // Bound to the looper of the thread calling onAttach, which is the main thread; worker
        // threads post their results through it.
        handler = new Handler();
        toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        tradeManager = TradeManager.getInstance(activity);
        looper = activity.getMainLooper();
        imageManager = ImageManager.getInstance(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trade_list, container,false );
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_trade_list);
        refreshLayout.setOnRefreshListener( new MyRefreshListener());

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_trade_list);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerAdapter = new RecyclerAdapter();
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setOnScrollListener( new MyOnScrollListener());

        // Gets this fragment's main-thread handler; MyPageAdapter, set on the next line, supplies
        // the fetch and result callbacks and must be in place before initData below triggers the
        // first request.
        asyncPageRequester = new AsyncPageRequester(1,12, true, handler);
        asyncPageRequester.setAdapter(new MyPageAdapter());

        initData();
        return view;
    }

    public void setRole(TradeManager.ROLE role){
        this.role = role;
    }


    /**
     * Restarts paging from scratch. The rows are cleared first so the first page is not appended
     * after stale ones, then the requester is reset and a page is requested.
     */
    public void initData() {
        recyclerAdapter.initData();
        asyncPageRequester.init();
        asyncPageRequester.requestPage();
    }

    /**
     * Backs the list with itemInfos, one entry per trade tagged with a view type; rows only grow
     * through appendData and are wiped by initData.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter {

        public class RecyclerItemInfo {
            public int type;
            public TradeManager.TradeInfo tradeInfo;

            RecyclerItemInfo(int type, TradeManager.TradeInfo tradeInfo) {
                this.type = type;
                this.tradeInfo = tradeInfo;
            }
        }

        ArrayList<RecyclerItemInfo> itemInfos = new ArrayList<>();
        public final int TYPE_NORMAL = 0x1001;
        public final int TYPE_SUBITEM = 0x1002;

        /**
         * Reads the size before clearing because notifyItemRangeRemoved needs the number of rows
         * that went away, and after clear the size is already 0. On an empty list it notifies a
         * zero-length range.
         */
        void initData() {
            int oldCount = itemInfos.size();
            itemInfos.clear();
            notifyItemRangeRemoved(0, oldCount);
        }

        /**
         * Null or empty pages are ignored. New rows go at the end and only their range is
         * announced: with 12 rows present and 5 trades arriving, positions 12 to 16 are inserted.
         */
        void appendData(ArrayList<TradeManager.TradeInfo> tradeInfos) {
            if (tradeInfos != null && tradeInfos.size() != 0) {
                int oldCount = itemInfos.size();
                for (int i = 0; i < tradeInfos.size(); i++) {
                    itemInfos.add(new RecyclerItemInfo(TYPE_NORMAL, tradeInfos.get(i)));
                }
                notifyItemRangeInserted(oldCount, tradeInfos.size());
            }
        }

        @Override
        public int getItemViewType(int position) {
            return itemInfos.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                // appendData only creates TYPE_NORMAL rows, so this is the only layout inflated.
                case TYPE_NORMAL: {
                    View view = inflater.inflate(R.layout.layout_trade_list_item, parent, false);
                    viewHolder = new ItemNormalViewHolder(view);
                }
                break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_NORMAL: {
                    ItemNormalViewHolder viewHolder = (ItemNormalViewHolder) holder;
                    viewHolder.setContent(itemInfos.get(position).tradeInfo);
                }
                break;
            }
        }

        @Override
        public int getItemCount() {
            return itemInfos.size();
        }

        /**
         * Binds one trade row. The click listeners are created once per holder but read tradeInfo,
         * stateInfo and actionButton, which setContent overwrites each time the holder is rebound,
         * so a click acts on the trade shown at the moment of the click.
         */
        private class ItemNormalViewHolder extends RecyclerView.ViewHolder {
            private TradeManager.StateInfo stateInfo;
            private TradeManager.TradeInfo tradeInfo;
            private TextView txtTime;
            private TextView txtTitle;
            private TextView txtState;
            private TextView txtPrice;
            private TextView txtAmount;
            private ImageView imgCover;
            private View layoutMessage;
            private View layoutDetails;
            private View layoutButton;
            private TextView txtName;
            private View layoutMore;
            private TextView txtMore;
            private TextView txtButton;
            private StateInfo.Action actionButton;
            /**
             * One image handler per holder, on the main looper and tied to this row's cover view,
             * reused by every displayImg call for the row.
             */
            private ImageManager.ImageHandler imageHandler ;

            public ItemNormalViewHolder(View itemView) {
                super(itemView);
                txtTime = (TextView) itemView.findViewById(R.id.txt_trade_list_item_time);
                txtTitle = (TextView) itemView.findViewById(R.id.txt_trade_list_item_title);
                txtState = (TextView) itemView.findViewById(R.id.txt_trade_list_item_state);
                txtPrice = (TextView) itemView.findViewById(R.id.txt_trade_list_item_price);
                txtAmount = (TextView) itemView.findViewById(R.id.txt_trade_list_item_amount);
                imgCover = (ImageView) itemView.findViewById(R.id.img_trade_list_item_cover);
                layoutMessage = itemView.findViewById(R.id.layout_trade_list_item_message);
                layoutDetails = itemView.findViewById(R.id.layout_trade_list_item_mask);
                layoutButton = itemView.findViewById(R.id.layout_trade_list_item_button);
                txtName = (TextView) itemView.findViewById(R.id.layout_trade_list_item_nickname);
                layoutMore = itemView.findViewById(R.id.layout_trade_list_item_more_container);
                txtMore = (TextView) itemView.findViewById(R.id.txt_trade_list_item_more);
                txtButton = (TextView) itemView.findViewById(R.id.txt_trade_list_item_button) ;
                imageHandler = new ImageManager.ImageHandler(looper,imgCover);

                layoutMessage.setOnClickListener(new OnMessageClickListener());
                layoutDetails.setOnClickListener(new OnDetailsClickListener());
                layoutButton.setOnClickListener(new OnButtonClickListener());
            }


            /**
             * A null trade leaves the previous content in place. Only the first trade item is
             * displayed, and the state text and its colour come from TradeManager.getState for the
             * current role.
             */
            public void setContent(TradeInfo tradeInfo) {
                if (tradeInfo != null) {
                    stateInfo = tradeManager.getState(role, tradeInfo);
                    this.tradeInfo = tradeInfo;
                    txtTime.setText(tradeInfo.modify);
                    TradeItem tradeItem = tradeInfo.tradeItems.get(0);
                    if (tradeItem != null) {
                        txtTitle.setText(tradeItem.title);
                        txtAmount.setText(Integer.toString(tradeItem.amount));
                        // Shows the other party: a seller sees the buyer's nickname, and any other
                        // role sees the seller's.
                        txtName.setText(role == ROLE.seller ? tradeInfo.buyer.nickname : tradeInfo.seller.nickname);
                        // The price is held as an integer in hundredths; 1999 is divided by 100
                        // and shown with two decimals as ￥19.99.
                        txtPrice.setText(String.format("￥%.2f" , (double)tradeItem.price/100));
                        txtState.setText(stateInfo.stateHint);
                        txtState.setTextColor(getResources().getColor(stateInfo.colorResid));
                        // The more hint counts the items beyond the one shown: a totalitems of 3
                        // gives 2.
                        if(tradeInfo.totalitems > 1) {
                            layoutMore.setVisibility(View.VISIBLE);
                            txtMore.setText(String.format(getString(R.string.trade_item_more_hint), tradeInfo.totalitems - 1));
                        }else {
                            layoutMore.setVisibility(View.GONE);
                        }
                        imageManager.displayImg(tradeItem.cover.id, tradeItem.cover.hash, "lg", imgCover, imageHandler, R.drawable.default_cover,R.drawable.default_white);
                        // Button priority: the state's own operation, then a review when the trade
                        // is finished and reviewing is allowed, otherwise no button.
                        if(stateInfo.isOperable) {
                            actionButton = stateInfo.operationAction;
                            txtButton.setText(stateInfo.operationHint);
                            layoutButton.setVisibility(View.VISIBLE);
                            layoutButton.setClickable(true);
                        }else if(tradeInfo.state.trade==TradeManager.TRADE_STATE_FINISHED && tradeManager.getMarkReviewAbility(role, tradeInfo)) {
                            actionButton = StateInfo.Action.MARK;
                            txtButton.setText("评价订单");
                            layoutButton.setVisibility(View.VISIBLE);
                            layoutButton.setClickable(true);
                        }else {
                            // INVISIBLE rather than GONE keeps the button's space in the layout.
                            // actionButton is cleared so a recycled holder does not keep the
                            // previous trade's action.
                            layoutButton.setVisibility(View.INVISIBLE);
                            layoutButton.setClickable(false);
                            actionButton = null;
                        }
                    }
                }
            }

            /**
             * MARK opens the review screen with the trade id; every other action first goes
             * through a confirmation dialog.
             */
            private class OnButtonClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    if(tradeInfo != null) {
                        if(actionButton == StateInfo.Action.MARK) {
                            Intent intent = new Intent(context, ReviewAty.class);
                            intent.putExtra(MyApplication.BUNDLE_TRADEID, tradeInfo.id);
                            startActivityForResult(intent, REQUEST_CODE_OPERATE);
                        }else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("确认操作");
                            builder.setMessage(String.format("您真的要%s吗?" ,stateInfo.operationHint));
                            builder.setNegativeButton("取消", null);
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The TradeManager call runs on a new thread, off the UI
                                    // thread. Its result is posted back through handler because
                                    // toasts and the list reload have to run on the main thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ErrorCode code = null;
                                            // Only DELIVER and RECEIVE have calls here; any other
                                            // action leaves code null, which takes the null branch
                                            // in the posted runnable.
                                            switch (stateInfo.operationAction) {
                                                case DELIVER:{
                                                    code = tradeManager.deliverTrade(tradeInfo.id, null, null);
                                                }
                                                break;
                                                case RECEIVE:{
                                                    code = tradeManager.receiveTrade(tradeInfo.id);
                                                }
                                                break;
                                            }

                                            // Copied into a local assigned once because the
                                            // anonymous Runnable below can only capture
                                            // effectively final variables, and code is reassigned
                                            // inside the switch.
                                            ErrorCode finalCode = code;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(finalCode == ErrorCode.SUCCEED) {
                                                        Toast.makeText(context, stateInfo.operationHint+"成功", Toast.LENGTH_SHORT).show();
                                                        // On success the whole list is reloaded from the
                                                        // first page, so every row is rebuilt from fresh
                                                        // data.
                                                        TradeListFrag.this.initData();
                                                    }else if(finalCode==null){
                                                        Toast.makeText(context,"未知操作",Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        // Any other code shows the last error message kept
                                                        // by TradeManager.
                                                        Toast.makeText(context, tradeManager.getErrMsg(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            });

                            builder.create().show();
                        }
                    }
                }
            }

            private class OnMessageClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {

                }
            }
            private class OnDetailsClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, TradeDetailsAty.class);
                    intent.putExtra(MyApplication.BUNDLE_TRADEID, tradeInfo.id);
                    startActivityForResult(intent, REQUEST_CODE_DETAIL);
                }
            }
        }
    }

    /**
     * Pull-to-refresh restarts paging from the first page; MyPageAdapter turns the spinner off
     * when the request succeeds or fails.
     */
    private class MyRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            initData();
        }
    }

    /**
     * Loads the next page only once scrolling has stopped and the last row is fully visible. With
     * an empty list both sides are -1 (NO_POSITION against a count of 0 minus 1), so a request is
     * still made unless the requester reports its end.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // 获取最后一个完全显示的itemPosition
                int lastItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                if(lastItemPosition == recyclerAdapter.getItemCount() - 1){
                    if (!asyncPageRequester.isEnding()) {
                        // 加载更多
                        asyncPageRequester.requestPage();
                    }
                }
            }
        }
    }

    /**
     * Callbacks the requester uses. onPageRequest fetches one page of trades for the current role
     * with STAGE.all, and the other methods turn the outcome into list rows or messages.
     */
    private class MyPageAdapter implements AsyncPageRequester.PageRequestAdapter {
        @Override
        public Object onPageRequest(int page, int perpage) {
             return tradeManager.getTradeList(role, TradeManager.STAGE.all, page, perpage);
        }

        @Override
        public boolean onRequestSucceeded(Object object) {
            // Stops any pull-to-refresh spinner, because a page answer ends a refresh as well as a
            // scroll-triggered load.
            refreshLayout.setRefreshing(false);
            // The cast relies on onPageRequest returning getTradeList's list; a null result passes
            // the cast and appendData ignores it.
            ArrayList<TradeInfo> tradeInfos = (ArrayList<TradeInfo>) object;
            recyclerAdapter.appendData(tradeInfos);
            return false;
        }

        @Override
        public boolean onRequestFailed() {
            refreshLayout.setRefreshing(false);
            // Empty-data and end-of-data are not shown as errors here, because onEndOfData shows
            // its own messages for those two codes.
            if (ErrorCode.EMPTY_DATA != tradeManager.getErrCode()
                    && ErrorCode.END_OF_DATA != tradeManager.getErrCode()) {
                toast.setText(tradeManager.getErrMsg());
                toast.show();
            }
            return true;
        }

        @Override
        public void onEndOfData() {
            // Both branches go by TradeManager's last error code: EMPTY_DATA shows a message
            // chosen by role, END_OF_DATA a fixed one, and any other code shows nothing.
            if ( ErrorCode.EMPTY_DATA == tradeManager.getErrCode()) {
                String msg = role==ROLE.seller ? "暂时没有人购买您的商品哦" : "您暂时没有购买他人的商品";
                toast.setText(msg);
                toast.show();
            } else if (ErrorCode.END_OF_DATA == tradeManager.getErrCode()) {
                toast.setText("已经加载完所有的订单了");
                toast.show();
            }
        }
    }
}
