/*
 * Lets the user rate and write a review for one trade whose id arrives as an intent extra.
 * onCreate reads the id, wires the toolbar submit button and the views, then initData loads the
 * trade detail and the current user id on a worker thread and posts back through the main-thread
 * handler to fill in the first item's summary. Submitting reads the text and a whole-star rating,
 * sends them through reviewToTrade on another worker thread and, on success, sets RESULT_OK and
 * finishes. Both worker threads share tradeid with the UI thread, and initData also writes the
 * tradeInfo and userid fields that its posted runnable reads.
 */
package com.ralnodor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.TradeManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.WindowsController;

public class ReviewAty extends ActionBarActivity {
    private TradeManager tradeManager;
    private UserManager userManager;
    private ImageManager imageManager;
    private ItemManager itemManager;
    /**
     * A single Toast is reused for every message, so each setText and show updates the same
     * instance.
     */
    private Toast toast;

    // 用于处理异步
    private Handler handler;
    /**
     * Main looper, handed to each ImageHandler so image results are delivered on the UI thread.
     */
    private Looper looper;
    private Toolbar toolbar;
    private View layoutToolbarRight;
    private View layoutMask;
    private View layoutMore;

    private TextView txtTitle;
    private TextView txtMore;
    private TextView txtNickname;
    private TextView txtAmount;
    private TextView txtTime;
    private TextView txtItemPrice;
    private TextView txtItemTitle;

    private ImageView imgCover;
    private RatingBar ratingBar;
    private EditText edtReview;


    /*
    * 交易的id
     */
    private String tradeid;
    private String userid;
    private TradeManager.TradeInfo tradeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        WindowsController.setBackIcon(this);

        // Without the trade id extra, onCreate returns before any manager, view or listener is set
        // up.
        Intent intent = getIntent();
        if (intent == null || intent.getStringExtra(MyApplication.BUNDLE_TRADEID) == null)
            return;
        tradeid = intent.getExtras().getString(MyApplication.BUNDLE_TRADEID);

        looper = getMainLooper();
        // Created inside onCreate, so it is bound to the main thread and every posted runnable
        // touches the views there.
        handler = new Handler();
        tradeManager = TradeManager.getInstance(this);
        imageManager = ImageManager.getInstance(this);
        userManager = UserManager.getInstance(this);
        toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txtTitle = (TextView) toolbar.findViewById(R.id.txt_toolbar_title);
        txtTitle.setText(getResources().getString(R.string.title_activity_review_aty));

        //设置右上角的图片与文字
        layoutToolbarRight = toolbar.findViewById(R.id.layout_toolbar_right);

        layoutToolbarRight.setVisibility(View.VISIBLE);
        layoutToolbarRight.setOnClickListener(new OnSubmitClickListener());
        ((TextView)layoutToolbarRight.findViewById(R.id.txt_toolbar_right)).setText("提交");
        ((ImageView)layoutToolbarRight.findViewById(R.id.img_toolbar_right)).setImageResource(R.drawable.icon_check_white);

       //初始化控件

        layoutMask = findViewById(R.id.layout_review_item_container_mask);
        layoutMask.setOnClickListener(new OnLayoutMaskClickListener());
        layoutMore = findViewById(R.id.layout_review_item_more_container);
        txtMore = (TextView) findViewById(R.id.txt_review_item_more);
        txtNickname = (TextView) findViewById(R.id.txt_review_item_nickname);
        txtItemPrice = (TextView) findViewById(R.id.txt_review_item_price);
        txtAmount = (TextView) findViewById(R.id.txt_review_item_amount);
        txtTime = (TextView) findViewById(R.id.txt_review_item_time);
        txtItemTitle = (TextView) findViewById(R.id.txt_review_item_title);
        imgCover = (ImageView) findViewById(R.id.img_review_item_cover);
        edtReview = (EditText)  findViewById(R.id.edtTxt_review);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar_review);

        // A step of 1 keeps the rating on whole stars, so the int cast in the submit listener
        // loses nothing.
        ratingBar.setStepSize(1);//设置评价精度
        initData();
    }

    /*
     *初始化数据， 这里是加载订单详情
     */
    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both lookups run off the UI thread; their results are stored in fields and only
                // read inside the posted runnable.
                tradeInfo = tradeManager.getTradeDetail(tradeid);
                userid = userManager.getMyUserid();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A trade failure is reported before a user-id failure; each message comes
                        // from the manager that failed.
                        if (tradeInfo == null) {
                            toast.setText(tradeManager.getErrMsg());
                            toast.show();
                        } else if (userid == null) {
                            toast.setText(userManager.getErrMsg());
                            toast.show();
                        } else {
                            // Only the first trade item is shown; the rest are summarised by the
                            // "more" hint below.
                            TradeManager.TradeItem item = tradeInfo.tradeItems.get(0);
                            if (item != null) {
                                imageManager.displayImg(item.cover.id, item.cover.hash, "lg", imgCover,
                                        new ImageManager.ImageHandler(looper, imgCover), R.drawable.default_cover, R.drawable.default_white);
                                // Price is held in hundredths, e.g. 1999 is shown as ￥19.99.
                                txtItemPrice.setText(String.format("￥%.2f", item.price / 100.0));
                                txtItemTitle.setText(item.title);
                                txtAmount.setText(Integer.toString(item.amount));
                                txtTime.setText(tradeInfo.modify);

                                // Shows the other party: if the current user is the buyer the
                                // seller's nickname appears, otherwise the buyer's.
                                txtNickname.setText(userid.equals(tradeInfo.buyer.id) ? tradeInfo.seller.nickname : tradeInfo.buyer.nickname);
                                // The hint counts the items beyond the first, e.g. totalitems 3
                                // formats 2 and shows the row, while totalitems 1 hides it.
                                txtMore.setText(String.format(getResources().getString(R.string.trade_item_more_hint), tradeInfo.totalitems - 1));
                                layoutMore.setVisibility(tradeInfo.totalitems > 1 ? View.VISIBLE : View.GONE);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private class OnSubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Text and rating are read on the UI thread and captured as finals before the worker
            // thread starts.
            final String text = edtReview.getText().toString();
            final int rank = (int)ratingBar.getRating();
            //发送评价信息给tradeManager
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The review call blocks this worker thread; only its error code crosses back
                    // to the UI thread.
                    final ErrorBase.ErrorCode errorCode = tradeManager.reviewToTrade(tradeid, rank, text);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (errorCode != ErrorBase.ErrorCode.SUCCEED) {
                                toast.setText(tradeManager.getErrMsg());
                                toast.show();
                            } else {
                                toast.setText("评价成功！");
                                toast.show();
                                // RESULT_OK lets a caller that started this screen for a result
                                // know the review was accepted before it closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private class OnLayoutMaskClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

        }
    }
}
