/*
 * Shows, page by page, the reviews received by the user whose id arrives as an intent extra.
 * onCreate registers the activity with the application, sets up a RecyclerView with
 * MyReviewListAdapter and a scroll listener, builds an AsyncPageRequester with PageAdapter as its
 * callback, then initData clears everything and asks for the first page. PageAdapter fetches pages
 * through TradeManager, appends successful pages to the list adapter, and uses the manager's error
 * code to tell empty or exhausted data apart from real failures. Each row shows both parties'
 * reviews together with the traded item's snapshot.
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.TradeManager;
import com.ralnodor.util.AsyncPageRequester;
import com.ralnodor.util.WindowsController;

import java.util.ArrayList;

public class ReviewListAty extends ActionBarActivity {
    private Handler handler;
    private Looper looper;
    private Toast toast;
    private LayoutInflater inflater;

    private TradeManager tradeManager;
    private ImageManager imageManager;
    private String userid;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MyReviewListAdapter recyclerAdapter;

    private AsyncPageRequester asyncPageRequester;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_list);
        WindowsController.setBackIcon(this);
        ((MyApplication)getApplication()).addActivity(this);

        Intent intent = getIntent();
        if (intent == null || intent.getStringExtra(MyApplication.BUNDLE_USERID) == null)
            return;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_toolbar_title);
        txtTitle.setText("Ta收到的评价");

        tradeManager = TradeManager.getInstance(this);
        userid = intent.getStringExtra(MyApplication.BUNDLE_USERID);
        // Created on the main thread in onCreate and shared with the page requester.
        handler = new Handler();
        toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
        inflater = getLayoutInflater();

        recyclerView = (RecyclerView)findViewById(R.id.recycler_review_list);
        layoutManager = new LinearLayoutManager(this);
        imageManager = ImageManager.getInstance(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerAdapter = new MyReviewListAdapter();
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setOnScrollListener(new MyOnScrollListener());
        asyncPageRequester = new AsyncPageRequester(1, 12, true, handler);
        asyncPageRequester.setAdapter(new PageAdapter());
        // Read by every MyItemViewHolder constructor to build its ImageHandlers, so it must be
        // assigned before any row is created.
        looper = getMainLooper();
        initData();
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Each time scrolling comes to rest, another page is requested unless the requester
            // reports that it has reached the end.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                if (index == recyclerAdapter.getItemCount() - 1) {

                }
                if (!asyncPageRequester.isEnding())
                    asyncPageRequester.requestPage();
            }
        }
    }

    /**
     * The requester is reset and the list emptied before the first request, so a reload starts
     * from a clean state rather than appending to old rows.
     */
    public void initData() {
        asyncPageRequester.init();
        recyclerAdapter.initData();
        asyncPageRequester.requestPage();
    }

    class MyReviewListAdapter extends RecyclerView.Adapter {

        ArrayList<TradeManager.TradeReviewInfo> tradeReviewInfos= new ArrayList<>() ;

        public void initData() {
            // The old size is taken before clearing so the removal notice covers every previous
            // row, e.g. 24 rows become notifyItemRangeRemoved(0, 24).
            int oldCount = tradeReviewInfos.size();
            tradeReviewInfos.clear();
            notifyItemRangeRemoved(0, oldCount);
        }

        /**
         * The parameter shadows the field; this.tradeReviewInfos is the adapter's list. An empty
         * page returns without notifying.
         */
        public void appendData(ArrayList<TradeManager.TradeReviewInfo> tradeReviewInfos) {
            if (tradeReviewInfos.size() == 0)
                return;
            int oldCount = this.tradeReviewInfos.size();
            for (int i = 0; i < tradeReviewInfos.size(); i++) {
                this.tradeReviewInfos.add(tradeReviewInfos.get(i));
            }
            // Here the size is the parameter's, i.e. the number of rows added, e.g. 12 existing
            // plus 12 new gives notifyItemRangeInserted(12, 12).
            notifyItemRangeInserted(oldCount, tradeReviewInfos.size());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.layout_review_list_item, viewGroup, false);
            return new MyItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MyItemViewHolder itemViewHolder = (MyItemViewHolder)viewHolder;
            itemViewHolder.setContent(tradeReviewInfos.get(position));
        }

        @Override
        public int getItemCount() {
            return tradeReviewInfos.size();
        }

        /**
         * Caches the row's views once; the three ImageHandlers are built with the holder and
         * reused each time it is rebound.
         */
        private class MyItemViewHolder extends RecyclerView.ViewHolder {

            private TextView txtSellerTitle;
            private ImageView imgSellerHead;
            private TextView txtSellerReview;
            private TextView txtSellerEditTime;
            private RatingBar ratingSeller;

            private TextView txtBuyerTitle;
            private ImageView imgBuyerHead;
            private TextView txtBuyerReview;
            private TextView txtBuyerEditTime;
            private RatingBar ratingBuyer;


            private ImageView imgItemCover;
            private TextView txtItemTitle;
            private TextView txtItemContent;

            private Handler buyerHandler;
            private Handler sellerHandler;
            private Handler itemHandler;


            public MyItemViewHolder(View itemView) {
                super(itemView);
                txtSellerTitle = (TextView) itemView.findViewById(R.id.txt_review_list_item_seller_nickname);
                imgSellerHead = (ImageView) itemView.findViewById(R.id.img_review_list_item_seller_head);
                txtSellerReview = (TextView) itemView.findViewById(R.id.txt_review_list_item_seller_content);
                txtSellerEditTime = (TextView) itemView.findViewById(R.id.txt_review_list_item_seller_edittime);
                ratingSeller = (RatingBar) itemView.findViewById(R.id.ratingBar_review_list_item_seller);

                txtBuyerTitle = (TextView) itemView.findViewById(R.id.txt_review_list_item_buyer_nickname);
                imgBuyerHead = (ImageView) itemView.findViewById(R.id.img_review_list_item_buyer_head);
                txtBuyerReview = (TextView) itemView.findViewById(R.id.txt_review_list_item_buyer_content);
                txtBuyerEditTime = (TextView) itemView.findViewById(R.id.txt_review_list_item_buyer_edittime);
                ratingBuyer = (RatingBar) itemView.findViewById(R.id.ratingBar_review_list_item_buyer);

                imgItemCover = (ImageView) itemView.findViewById(R.id.img_review_list_item_cover);
                txtItemTitle = (TextView) itemView.findViewById(R.id.txt_review_list_item_title);
                txtItemContent = (TextView) itemView.findViewById(R.id.txt_review_list_item_content);

                buyerHandler = new ImageManager.ImageHandler(looper, imgBuyerHead);
                sellerHandler = new ImageManager.ImageHandler(looper, imgSellerHead);
                itemHandler = new ImageManager.ImageHandler(looper, imgItemCover);
            }

            public void setContent(TradeManager.TradeReviewInfo tradeReviewInfo) {
                if (tradeReviewInfo != null) {
                    // The seller block is filled from the review_buy_* fields and the buyer block
                    // from the review_sell_* fields.
                    txtSellerTitle.setText(tradeReviewInfo.sellerNickname);
                    // Head icons load at "md" size with a default head icon, while the item cover
                    // below loads at "lg" with the default cover.
                    imageManager.displayImg(tradeReviewInfo.sellerHeadIconId, tradeReviewInfo.sellerHeadIcon, "md", imgSellerHead,
                            sellerHandler, R.drawable.default_headicon, R.drawable.default_white);
                    txtSellerReview.setText(tradeReviewInfo.review_buy_text);
                    txtSellerEditTime.setText(tradeReviewInfo.review_buy_time);
                    ratingSeller.setRating(tradeReviewInfo.review_buy_rank);

                    txtBuyerTitle.setText(tradeReviewInfo.buyerNickname);
                    imageManager.displayImg(tradeReviewInfo.buyerHeadIconId, tradeReviewInfo.buyerHeadIcon, "md", imgBuyerHead,
                            buyerHandler, R.drawable.default_headicon, R.drawable.default_white);
                    txtBuyerReview.setText(tradeReviewInfo.review_sell_text);
                    txtBuyerEditTime.setText(tradeReviewInfo.review_sell_time);
                    ratingBuyer.setRating(tradeReviewInfo.review_sell_rank);



                    imageManager.displayImg(tradeReviewInfo.snapshot_cover,tradeReviewInfo.coverHash,"lg",imgItemCover,
                            itemHandler,R.drawable.default_cover,R.drawable.default_white);
                    txtItemTitle.setText(tradeReviewInfo.snapshot_title);
                    txtItemContent.setText(tradeReviewInfo.snapshot_content);
                }
            }
        }
    }
    /**
     * Callbacks for AsyncPageRequester: fetch a page, consume a successful result, and react to
     * failures and to the end of data.
     */
    private class PageAdapter implements AsyncPageRequester.PageRequestAdapter {

        @Override
        public Object onPageRequest(int page, int perpage) {
            // Returns the manager's result as an Object; onRequestSucceeded casts it back to the
            // review list.
            return tradeManager.getTradeReviewsByUserId(userid, page, perpage);
        }

        @Override
        public boolean onRequestSucceeded(Object object) {
            ArrayList<TradeManager.TradeReviewInfo> tradeReviewInfos = (ArrayList<TradeManager.TradeReviewInfo>)object;
            recyclerAdapter.appendData(tradeReviewInfos);
            return false;
        }

        @Override
        public boolean onRequestFailed() {
            // EMPTY_DATA and END_OF_DATA return true without a toast, and onEndOfData reports
            // them. Any other error code shows the manager's message and returns false.
            boolean result = true;
            if (tradeManager.getErrCode() != ErrorBase.ErrorCode.EMPTY_DATA && tradeManager.getErrCode() != ErrorBase.ErrorCode.END_OF_DATA) {
                toast.setText(tradeManager.getErrMsg());
                toast.show();
                result = false;
            }

            return result;
        }

        @Override
        public void onEndOfData() {
            // Separates a user with no reviews at all from having reached the last page.
            if (tradeManager.getErrCode() == ErrorBase.ErrorCode.EMPTY_DATA) {
                toast.setText("该用户暂无评价");
                toast.show();
            } else if (tradeManager.getErrCode() == ErrorBase.ErrorCode.END_OF_DATA) {
                toast.setText("已经到达评价底部");
                toast.show();
            }
        }
    }
}
