/*
 * Drives the trade screens end to end against the stub backend, switching between the seller and
 * the buyer account with login. Each test creates trades through buy, then moves them along
 * through the list's quick action, the details screen, or direct TradeManager calls. Helpers open
 * the trade list from the user page and pick a tab's RecyclerView row by its ViewPager tag. They
 * then hand waitShown a condition on the shown state text, because rows and details fill in only
 * after the backend answers. Results that a finished details or review screen returns are fed back
 * by hand with receiveResult, so the screen underneath refreshes.
 */
package com.ralnodor.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralnodor.application.MyApplication;
import com.ralnodor.stub.TradeApi;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.TradeManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Trades: my trades with the rows' quick action (J25), trade details (J26), reviews (J27). */
public class TradeJobsTest extends BackendTestBase {
    /**
     * Page positions of the trade ViewPager; row turns them into the fragment tag of that page.
     */
    private static final int BUYER = 0, SELLER = 1;

    /** Logs in as LoginAty does: 小明 (13800000001) sells, 小红 (13800000002) buys. */
    private static void login(String username) {
        // The password is a fixed prefix followed by the eleventh character of the username, which
        // is its last digit. For example, the username ending in 2 gets the prefix plus "2".
        login(username, "secret0" + username.charAt(10));
    }

    /** The logged-in user buys one of the item as PurchaseFrag does (transport 1; payment 1 = cash on delivery). */
    private static void buy(String itemid) {
        // The phone passed here is always the buyer's number, whoever is logged in, so every test
        // logs in as the buyer before calling buy.
        TradeManager.TradeCreatingInfo info = new TradeManager.TradeCreatingInfo("13800000002", null, 1, 1, "");
        info.addItem(itemid, 1, "");
        assertEquals(ErrorBase.ErrorCode.SUCCEED,
                TradeManager.getInstance(RuntimeEnvironment.getApplication()).createTrade(info));
    }

    /** My trades, from the bill entry of my page. */
    private static TradeAty openTrades() {
        UserAty me = Robolectric.buildActivity(UserAty.class).setup().get();
        me.findViewById(R.id.layout_user_bill).performClick();
        // next gives the intent that the bill click started, and a fresh TradeAty is built and set
        // up from it, as the system would.
        return Robolectric.buildActivity(TradeAty.class, next(me, TradeAty.class)).setup().get();
    }

    /** The row at position of the buyer or seller tab, once it shows the state. */
    private static View row(final TradeAty trades, final int tab, final int position, final String state)
            throws Exception {
        // "android:switcher:<pager id>:<position>" is the tag a FragmentPagerAdapter gives the
        // page at that position, so tab picks the buyer or seller list.
        Fragment page = trades.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager_trade + ":" + tab);
        final RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_trade_list);
        // The row may not be laid out yet, or may still show an older state, until the backend
        // reply is bound, so this keeps checking until the state text matches.
        waitShown("row " + position + " " + state, () -> {
            View row = list.getLayoutManager().findViewByPosition(position);
            return row != null && state.equals(text(row, R.id.txt_trade_list_item_state));
        });
        // The view is looked up again because the one found inside the condition does not escape
        // the lambda.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Runs the row's quick action through its confirm dialog. */
    private static void quickAction(View row) {
        row.findViewById(R.id.layout_trade_list_item_button).performClick();
        // The quick action opens a confirm dialog, and the trade only moves once its positive
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Intent openRow(TradeAty trades, int tab, int position, String state) throws Exception {
        // Tapping the row's mask opens the details screen, and next returns that started intent
        // for the caller to build or to pass back as a result.
        row(trades, tab, position, state).findViewById(R.id.layout_trade_list_item_mask).performClick();
        return next(trades, TradeDetailsAty.class);
    }

    private static TradeDetailsAty details(Intent intent, String state) throws Exception {
        final TradeDetailsAty details = Robolectric.buildActivity(TradeDetailsAty.class, intent).setup().get();
        return showing(details, state);
    }

    private static TradeDetailsAty showing(final TradeDetailsAty details, final String state) throws Exception {
        // The status view is checked for null first, since the details layout may not be in place
        // yet when the check first runs.
        waitShown("details " + state, () -> details.findViewById(R.id.txt_trade_details_status) != null
                && state.equals(text(details, R.id.txt_trade_details_status)));
        return details;
    }

    private static void tap(TradeDetailsAty details, int button, String state) throws Exception {
        details.findViewById(button).performClick();
        // The click only sends the request, so tap returns once the status shows the expected next
        // state.
        showing(details, state);
    }

    @Test
    public void myTradesAsSellerAndBuyerWithTheRowsQuickAction() throws Exception {
        // The buyer creates the trade first, so that the seller's list has a row at position 0.
        login("13800000002");
        buy("101");
        login("13800000001");
        TradeAty sales = openTrades();
        View sold = row(sales, SELLER, 0, "等待交易");
        assertEquals("小米手机 4", text(sold, R.id.txt_trade_list_item_title));
        assertEquals("小红", text(sold, R.id.layout_trade_list_item_nickname));
        assertEquals("￥599.00", text(sold, R.id.txt_trade_list_item_price));
        // The state's colour is read from the same resources the activity uses, so the check holds
        // whatever that colour is set to.
        assertEquals(sales.getResources().getColor(R.color.G500_normal),
                ((TextView) sold.findViewById(R.id.txt_trade_list_item_state)).getCurrentTextColor());
        assertEquals("确认发货", text(sold, R.id.txt_trade_list_item_button));
        quickAction(sold);
        View delivered = row(sales, SELLER, 0, "等待收货");
        // Once delivered, the seller has nothing left to do, so the quick-action button is hidden
        // but still takes its space.
        assertEquals(View.INVISIBLE, delivered.findViewById(R.id.layout_trade_list_item_button).getVisibility());
        // This is the stub's own record of the trade, and its state is checked directly to confirm
        // that the quick action reached the backend.
        TradeApi.Trade trade = TradeApi.of(backend).trades.get(1);
        assertEquals(TradeApi.WAIT_FOR_RECEIVE, trade.state);

        login("13800000002");
        TradeAty purchases = openTrades();
        View bought = row(purchases, BUYER, 0, "等待收货");
        assertEquals("小明", text(bought, R.id.layout_trade_list_item_nickname));
        assertEquals("确认收货", text(bought, R.id.txt_trade_list_item_button));
        quickAction(bought);
        View finished = row(purchases, BUYER, 0, "已完成");
        // The same record object read earlier now shows FINISHED, so the stub changes its records
        // in place.
        assertEquals(TradeApi.FINISHED, trade.state);
        assertEquals("评价订单", text(finished, R.id.txt_trade_list_item_button));
        finished.findViewById(R.id.layout_trade_list_item_button).performClick();
        // On a finished trade the quick action becomes "review", and it opens ReviewAty with this
        // trade's id.
        assertEquals(trade.id, next(purchases, ReviewAty.class).getStringExtra(MyApplication.BUNDLE_TRADEID));
    }

    @Test
    public void tradeDetailsDeliverReceiveAndCancelWithdrawAndAccept() throws Exception {
        login("13800000002");
        // The second purchase is the newest, so item 101 heads the list at position 0 and the
        // book, item 103, sits at position 1.
        buy("103");
        buy("101");
        login("13800000001");
        // the schools the start loads
        SchoolManager.getInstance(RuntimeEnvironment.getApplication()).updateSchoolsInfoFromHttp();
        // the screen turned: TradeAty made again, over the pages that its fragment manager restores
        TradeAty sales = Robolectric.buildActivity(TradeAty.class, openTrades().getIntent()).setup().recreate().get();
        Intent phone = openRow(sales, SELLER, 0, "等待交易");
        TradeDetailsAty delivering = details(phone, "等待交易");
        assertEquals("买家昵称", text(delivering, R.id.txt_trade_details_index_nickname));
        assertEquals("小红", text(delivering, R.id.txt_trade_details_nickname));
        // The school name shows only because the schools were fetched beforehand.
        assertEquals("北京大学", text(delivering, R.id.txt_trade_details_school));
        assertEquals("13800000002", text(delivering, R.id.txt_trade_details_phone));
        assertEquals("确认发货", text(delivering, R.id.txt_trade_details_confirm));
        tap(delivering, R.id.txt_trade_details_confirm, "等待收货");
        // The details screen reports the change with RESULT_OK. Passing that back to the recreated
        // TradeAty is what makes its list reload, which the next row check waits for.
        assertEquals(Activity.RESULT_OK, shadowOf(delivering).getResultCode());
        shadowOf(sales).receiveResult(phone, Activity.RESULT_OK, null);
        row(sales, SELLER, 0, "等待收货");

        login("13800000002");
        TradeAty purchases = openTrades();
        TradeDetailsAty receiving = details(openRow(purchases, BUYER, 0, "等待收货"), "等待收货");
        assertEquals("小明", text(receiving, R.id.txt_trade_details_nickname));
        tap(receiving, R.id.txt_trade_details_confirm, "已完成");
        Intent book = openRow(purchases, BUYER, 1, "等待交易");
        TradeDetailsAty cancelling = details(book, "等待交易");
        // a step out of turn: the buyer delivering
        TradeManager trades = TradeManager.getInstance(RuntimeEnvironment.getApplication());
        // The buyer calling deliver on the book is refused with SPECIFY_BY_MSG, and the reason is
        // then read from getErrMsg.
        assertEquals(ErrorBase.ErrorCode.SPECIFY_BY_MSG,
                trades.deliverTrade(book.getStringExtra(MyApplication.BUNDLE_TRADEID), null, null));
        assertEquals("只有卖家可以发货", trades.getErrMsg());
        assertEquals("申请取消", text(cancelling, R.id.txt_trade_details_cancel));
        // The cancel button toggles: a request, then a withdrawal back to waiting, then a second
        // request, with the label changing to match each time.
        tap(cancelling, R.id.txt_trade_details_cancel, "申请取消");
        assertEquals("撤销申请", text(cancelling, R.id.txt_trade_details_cancel));
        tap(cancelling, R.id.txt_trade_details_cancel, "等待交易");
        tap(cancelling, R.id.txt_trade_details_cancel, "申请取消");
        // While only requested, the cancel does not give the item back, so the book's stock stays
        // at 2.
        assertEquals(2, backend.store.item("103").amount);

        login("13800000001");
        // the cancel request made the book the latest trade
        TradeDetailsAty accepting = details(openRow(openTrades(), SELLER, 0, "申请取消"), "申请取消");
        assertEquals("接受取消", text(accepting, R.id.txt_trade_details_cancel));
        tap(accepting, R.id.txt_trade_details_cancel, "已取消");
        // Accepting the cancel returns the bought unit, which raises the stock from 2 to 3.
        assertEquals(3, backend.store.item("103").amount);
    }

    @Test
    public void bothSidesReviewAFinishedTradeAndSeeBothReviews() throws Exception {
        TradeManager trades = TradeManager.getInstance(RuntimeEnvironment.getApplication());
        login("13800000002");
        buy("101");
        // The details intent is built directly with the trade id, skipping the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TradeDetailsAty.class)
                .putExtra(MyApplication.BUNDLE_TRADEID, TradeApi.of(backend).trades.get(1).id);
        login("13800000001");
        // Delivery and receipt go straight through TradeManager, each under the account allowed to
        // do it, to reach the finished state quickly.
        assertEquals(ErrorBase.ErrorCode.SUCCEED, trades.deliverTrade(intent.getStringExtra(MyApplication.BUNDLE_TRADEID), null, null));
        login("13800000002");
        assertEquals(ErrorBase.ErrorCode.SUCCEED, trades.receiveTrade(intent.getStringExtra(MyApplication.BUNDLE_TRADEID)));

        // The buyer reviews first with rank 5; the seller's review follows with rank 4.
        review(details(intent, "已完成"), 5, "手机很新，卖家守时。");
        login("13800000001");
        TradeDetailsAty seller = details(intent, "已完成");
        review(seller, 4, "买家很爽快。");
        // Only after both sides have reviewed does the stub's review field hold REVIEW_STATE_BOTH.
        assertEquals(TradeManager.REVIEW_STATE_BOTH, TradeApi.of(backend).trades.get(1).review);

        // The see-reviews entry is only selectable once both reviews exist, so the test waits for
        // its selected state before clicking.
        waitShown("reviews to see", () -> seller.findViewById(R.id.txt_trade_details_scan_review).isSelected());
        seller.findViewById(R.id.txt_trade_details_scan_review).performClick();
        final ReviewSingleAty both = Robolectric.buildActivity(ReviewSingleAty.class,
                next(seller, ReviewSingleAty.class)).setup().get();
        waitShown("both reviews", () -> "小米手机 4".equals(text(both, R.id.txt_review_single_title)));
        // each side's block shows the review it received
        assertEquals("小明", text(both, R.id.txt_review_single_seller_nickname));
        assertEquals("手机很新，卖家守时。", text(both, R.id.txt_review_single_seller_content));
        assertEquals(5, (int) ((RatingBar) both.findViewById(R.id.ratingBar_review_single_seller)).getRating());
        assertEquals("小红", text(both, R.id.txt_review_single_buyer_nickname));
        assertEquals("买家很爽快。", text(both, R.id.txt_review_single_buyer_content));
        assertEquals(4, (int) ((RatingBar) both.findViewById(R.id.ratingBar_review_single_buyer)).getRating());
        // Tapping the item block leaves the review page for the item's own details, with item
        // 101's id.
        both.findViewById(R.id.layout_review_single_item_container).performClick();
        assertEquals("101", next(both, DetailsAty.class).getStringExtra(MyApplication.BUNDLE_ITEMID));
    }

    /** Reviews the trade from its details: ReviewAty sends the rank and text and returns RESULT_OK. */
    private static void review(final TradeDetailsAty details, int rank, String text) throws Exception {
        // The review entry is marked selected only while this side may still review.
        waitShown("review allowed", () -> details.findViewById(R.id.txt_trade_details_review).isSelected());
        details.findViewById(R.id.txt_trade_details_review).performClick();
        Intent intent = next(details, ReviewAty.class);
        final ReviewAty review = Robolectric.buildActivity(ReviewAty.class, intent).setup().get();
        waitShown("the trade to review", () -> "小米手机 4".equals(text(review, R.id.txt_review_item_title)));
        ((RatingBar) review.findViewById(R.id.ratingBar_review)).setRating(rank);
        ((EditText) review.findViewById(R.id.edtTxt_review)).setText(text);
        // The toolbar's right button sends the rank and text.
        review.findViewById(R.id.layout_toolbar_right).performClick();
        // ReviewAty finishes once the send succeeds, and that is the sign the review reached the
        // backend.
        waitShown("the review sent", review::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        // Handing the result back lets the details screen reload, which the next review check
        // depends on.
        shadowOf(details).receiveResult(intent, Activity.RESULT_OK, null);
    }
}
