/*
 * Shows one trade's review from both sides. It reads a trade id from the launching intent, then on
 * a worker thread fetches the current user id and the trade detail. The result is posted to the
 * main thread to fill a seller row, a buyer row and the first traded item. Each image view gets
 * its own ImageHandler bound to the main looper, and ImageManager delivers that view's bitmap
 * through it. The item area and the "more" area open item details and full trade details, but only
 * after the worker thread has set tradeInfo. A failed load shows a toast with the failing
 * manager's error message.
 */
package com.ralnodor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.TradeManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.WindowsController;

public class ReviewSingleAty extends ActionBarActivity {

    private View layoutItemContainer;
    private View layoutMore;

    private TextView txtSellerTitle, txtSellerEditTime, txtSellerReview;
    private ImageView imgSellerHead;
    private RatingBar ratingSeller;

    private TextView txtBuyerTitle, txtBuyerEditTime, txtBuyerReview;
    private ImageView imgBuyerHead;
    private RatingBar ratingBuyer;

    private ImageView imgItemCover;
    private TextView txtItemTitle, txtItemContent;
    private TextView txtMore;

    private Toolbar toolbar;
    /**
     * buyerHandler, sellerHandler and itemHandler each deliver bitmaps for one image view, while
     * handler carries UI work posted from initData's worker thread.
     */
    private Handler buyerHandler, sellerHandler;
    private Handler itemHandler, handler;
    private Looper looper;
    /**
     * One Toast is created without text and reused with setText for each error message.
     */
    private Toast toast;

    /**
     * Written by the worker thread in initData and read by both click listeners; it stays null
     * until the load succeeds, so early clicks do nothing.
     */
    private TradeManager.TradeInfo tradeInfo = null;
    private TradeManager tradeManager;
    private ImageManager imageManager;
    private UserManager userManager;

    private String userid;
    private String tradeid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_single);
        WindowsController.setBackIcon(this);
        ((MyApplication) getApplication()).addActivity(this);

        // Created in onCreate, so it is bound to the main thread and runnables posted to it from
        // the worker thread run on the UI thread.
        handler = new Handler();
        toast = Toast.makeText(ReviewSingleAty.this,null,Toast.LENGTH_SHORT);
        looper = getMainLooper();

        imageManager = ImageManager.getInstance(ReviewSingleAty.this);
        userManager = UserManager.getInstance(ReviewSingleAty.this);
        tradeManager = TradeManager.getInstance(ReviewSingleAty.this);

        toolbar = (Toolbar)findViewById(R.id.toolbar);

        TextView txtTitle = (TextView)toolbar.findViewById(R.id.txt_toolbar_title);
        txtTitle.setText(R.string.title_activity_review_single);

        // Without a trade id extra only the toolbar is set up: no views are looked up, no click
        // listeners are attached and no load starts.
        Intent intent = getIntent();
        if(intent != null && intent.getStringExtra(MyApplication.BUNDLE_TRADEID) != null) {
            tradeid = intent.getStringExtra(MyApplication.BUNDLE_TRADEID);

            txtSellerTitle = (TextView)findViewById(R.id.txt_review_single_seller_nickname);
            imgSellerHead = (ImageView)findViewById(R.id.img_review_single_seller_head);
            txtSellerReview = (TextView)findViewById(R.id.txt_review_single_seller_content);
            txtSellerEditTime = (TextView)findViewById(R.id.txt_review_single_seller_edittime);
            ratingSeller = (RatingBar)findViewById(R.id.ratingBar_review_single_seller);

            txtBuyerTitle = (TextView)findViewById(R.id.txt_review_single_buyer_nickname);
            imgBuyerHead = (ImageView)findViewById(R.id.img_review_single_buyer_head);
            txtBuyerReview = (TextView)findViewById(R.id.txt_review_single_buyer_content);
            txtBuyerEditTime = (TextView)findViewById(R.id.txt_review_single_buyer_edittime);
            ratingBuyer = (RatingBar)findViewById(R.id.ratingBar_review_single_buyer);

            layoutItemContainer = findViewById(R.id.layout_review_single_item_container);
            layoutItemContainer.setOnClickListener(new OnItemClickListener());
            layoutMore = findViewById(R.id.layout_review_single_more);
            layoutMore.setOnClickListener(new OnMoreClickListener());
            txtMore = (TextView)findViewById(R.id.txt_review_single_more);

            imgItemCover = (ImageView)findViewById(R.id.img_review_single_cover);
            txtItemTitle = (TextView)findViewById(R.id.txt_review_single_title);
            txtItemContent = (TextView)findViewById(R.id.txt_review_single_content);

            // Each handler is tied to one image view and to the main looper, so it must be created
            // after findViewById has returned that view.
            buyerHandler = new ImageManager.ImageHandler(looper,imgBuyerHead);
            sellerHandler = new ImageManager.ImageHandler(looper,imgSellerHead);
            itemHandler = new ImageManager.ImageHandler(looper,imgItemCover);

            // Called last so every view and handler referenced by the posted runnable already
            // exists when it runs.
            initData();
        }
    }

    private void initData() {
        // Both lookups run on a worker thread; the view updates and error toasts are posted back
        // through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // userid only gates the display here; if either call returns null, the toast uses
                // the error message of the manager whose call failed, checking the user first.
                userid = userManager.getMyUserid();
                tradeInfo = tradeManager.getTradeDetail(tradeid);
                if (userid == null || tradeInfo == null) {
                    final String errMsg = (userid == null) ? userManager.getErrMsg() : tradeManager.getErrMsg();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast.setText(errMsg);
                            toast.show();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            txtSellerTitle.setText(tradeInfo.seller.nickname);
                            imageManager.displayImg(tradeInfo.seller.headId, tradeInfo.seller.headHash, "md", imgSellerHead, sellerHandler, R.drawable.default_headicon, R.drawable.default_white);
                            // The seller row takes its name and head from tradeInfo.seller but its
                            // review text, time and rank from tradeInfo.buyer.review; the buyer
                            // row mirrors this with tradeInfo.seller.review. A comment equal to
                            // the string "null" is replaced by fixed placeholder text, and such a
                            // time by empty text.
                            txtSellerReview.setText("null".equals(tradeInfo.buyer.review.comment) ? "暂未评价" : tradeInfo.buyer.review.comment);
                            txtSellerEditTime.setText("null".equals(tradeInfo.buyer.review.create) ? "" : tradeInfo.buyer.review.create);
                            ratingSeller.setRating(tradeInfo.buyer.review.rank);

                            txtBuyerTitle.setText(tradeInfo.buyer.nickname);
                            imageManager.displayImg(tradeInfo.buyer.headId, tradeInfo.buyer.headHash, "md", imgBuyerHead, buyerHandler, R.drawable.default_headicon, R.drawable.default_white);
                            txtBuyerReview.setText("null".equals(tradeInfo.seller.review.comment) ? "暂未评价" : tradeInfo.seller.review.comment);
                            txtBuyerEditTime.setText("null".equals(tradeInfo.seller.review.create) ? "" : tradeInfo.seller.review.create);
                            ratingBuyer.setRating(tradeInfo.seller.review.rank);

                            // Only the first entry of tradeItems is shown here, and it is the same
                            // item OnItemClickListener opens.
                            TradeManager.TradeItem item = tradeInfo.tradeItems.get(0);
                            imageManager.displayImg(item.cover.id, item.cover.hash, "lg", imgItemCover, itemHandler, R.drawable.default_cover, R.drawable.default_white);
                            txtItemTitle.setText(item.title);
                            // price is divided by 100.00 for display, so a price of 1250 with
                            // amount 2 shows as ￥12.50 × 2.
                            txtItemContent.setText(String.format("￥%.2f × %d",item.price / 100.00,item.amount));
                            // totalitems counts every item in the trade: with 3 the hint is
                            // formatted with 2, the items not shown; with 1 or fewer the more row
                            // is hidden.
                            if(tradeInfo.totalitems > 1) {
                                layoutMore.setVisibility(View.VISIBLE);
                                txtMore.setText(String.format(getResources().getString(R.string.trade_item_more_hint),tradeInfo.totalitems - 1));
                            }else{
                                layoutMore.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens DetailsAty for the first traded item, the one displayed in the item area.
     */
    private class OnItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(tradeInfo != null) {
                String itemid = tradeInfo.tradeItems.get(0).id;
                final Intent intent = new Intent(ReviewSingleAty.this, DetailsAty.class);
                intent.putExtra(MyApplication.BUNDLE_ITEMID, itemid);
                startActivity(intent);
            }
        }
    }

    /**
     * Opens TradeDetailsAty with the id carried in the loaded trade detail rather than the
     * intent's extra.
     */
    private class OnMoreClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(tradeInfo != null) {
                String tradeid = tradeInfo.id;
                Intent intent = new Intent(ReviewSingleAty.this, TradeDetailsAty.class);
                intent.putExtra(MyApplication.BUNDLE_TRADEID,tradeid);
                ReviewSingleAty.this.startActivity(intent);
            }
        }
    }
}
