/*
 * Drives the item details screen end to end against the backend: an item with its paged replies
 * and photo gallery, posting replies, error codes for refused requests, and buying through the
 * purchase dialog and through PurchaseAty. Each test seeds or reads backend.store, calls start to
 * load the schools and optionally log in, then opens DetailsAty through details, which waits until
 * the title and the first reply page are in. Checks read the screen through text, reply and
 * purchase, and the backend through its store and TradeApi, so each result is confirmed on both
 * sides.
 */
package com.ralnodor.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.application.MyApplication;
import com.ralnodor.fragments.PurchaseFrag;
import com.ralnodor.service.UtilIntentService;
import com.ralnodor.stub.Store;
import com.ralnodor.stub.TradeApi;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.ui.ExhibitionGalleryView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Item details with replies and photos (J14), replying (J15), buying (J16). */
public class DetailsJobsTest extends BackendTestBase {

    /** The schools as the app's start loads them, and a login as LoginAty does it (null: nobody). */
    static void start(String username, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built and sent the school update action directly; startCommand hands the
        // intent over the way a real start would.
        Robolectric.buildIntentService(UtilIntentService.class, new Intent(app, UtilIntentService.class)
                .setAction(UtilIntentService.ACTION_UPDATE_SCHOOL)).create().startCommand(0, 1);
        // Waits until SchoolManager can return school "1", so that screens opened afterwards find
        // the school list loaded.
        waitFor("the schools", () -> SchoolManager.getInstance(app).loadSchool("1") != null);
        if (username != null) {
            login(username, password);
        } else {
            // With no credentials, no token is fetched; only the user info refresh runs.
            UserManager.getInstance(app).refreshMyUserInfo();
        }
    }

    /** DetailsAty as a market cell opens it (MarketFrag), once the item shows. */
    static DetailsAty details(String itemid, String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsAty.class).putExtra("itemid", itemid);
        // setup() runs create, start and resume and makes the window visible, so the screen's
        // loading starts here.
        final DetailsAty details = Robolectric.buildActivity(DetailsAty.class, intent).setup().get();
        // Waiting on both the title and the reply list lets tests read the header and the first
        // replies without further waits.
        waitShown("the item", () -> title.equals(text(details, R.id.txt_details_title)) && replies(details) != null);
        return details;
    }

    /** The list's rows once the first reply page is in: the header, then replies or the empty row. */
    private static RecyclerView replies(DetailsAty details) {
        RecyclerView list = (RecyclerView) details.findViewById(R.id.recycler_drawer);
        // The header row is always present, so a count of 1 means the replies are not in yet;
        // returning null keeps a waitShown condition false until then.
        return list.getAdapter().getItemCount() > 1 ? list : null;
    }

    /** The reply row at position, bound as the list binds it. */
    private static View reply(RecyclerView list, int position) {
        // A fresh holder is created and bound instead of reading an on-screen child, so rows
        // outside the visible area can be read too; the view type comes from the position, so the
        // header and reply rows get their own layouts.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list,
                list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The purchase dialog while it is shown. */
    private static PurchaseFrag purchase(DetailsAty details) {
        List<Fragment> fragments = details.getSupportFragmentManager().getFragments();
        // The null check guards against getFragments giving null when nothing was ever added;
        // isAdded drops a dialog fragment that has already been removed.
        for (int i = 0; fragments != null && i < fragments.size(); i++) {
            if (fragments.get(i) instanceof PurchaseFrag && fragments.get(i).isAdded()) {
                return (PurchaseFrag) fragments.get(i);
            }
        }
        return null;
    }

    static void waitToast(String text) throws Exception {
        // Only the latest toast is compared, so a toast with the same text still standing from an
        // earlier step would satisfy this at once.
        waitShown("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void detailsShowItemRepliesByPageAndPhotosAtTheTappedImage() throws Exception {
        // Twelve replies aged 1 to 12 seconds, so r1 is the newest and r12 the oldest; together
        // with the two the store already has for item 101, there are 14, two more than a first
        // page of 12.
        for (int i = 1; i <= 12; i++) {
            Store.ItemReply r = new Store.ItemReply();
            r.id = "r" + i;
            r.itemid = "101";
            r.userid = "3";
            r.content = "第 " + i + " 楼";
            r.addtime = System.currentTimeMillis() - i * 1000;
            backend.store.replies.add(r);
        }
        backend.store.item("101").content = "用了一年，无划痕。\n送手机壳。\n送充电器。\n送耳机。\n送贴膜。\n可小刀。";
        // Nobody is logged in: the details and replies are read as a visitor.
        start(null, null);
        DetailsAty details = details("101", "小米手机 4");
        // six lines: the description folds, and its "more" control shows
        waitShown("the more control", () -> details.findViewById(R.id.layout_details_content_more).getVisibility() == View.VISIBLE);
        // The price is split into whole and fraction parts, 599 and 00, while the old price is
        // shown as one formatted string with its currency sign.
        assertEquals("599", text(details, R.id.txt_details_price_front));
        assertEquals("00", text(details, R.id.txt_details_price_back));
        assertEquals("¥1999.00", text(details, R.id.txt_details_oldprice));
        assertEquals("北京大学 燕园校区", text(details, R.id.txt_details_school));
        assertEquals("九成新", text(details, R.id.txt_details_degree));
        assertEquals("货到付款、在线支付", text(details, R.id.txt_details_payment));
        assertEquals("自行联系、服务点自提", text(details, R.id.txt_details_transport));
        assertEquals("小明", text(details, R.id.txt_details_nickname));

        // the first page: the 12 newest replies; the two seeded ones come on the second
        RecyclerView list = replies(details);
        // 13 rows = 1 header + 12 replies.
        assertEquals(13, list.getAdapter().getItemCount());
        // Position 1 is the first reply after the header, r1, the newest one seeded here.
        assertEquals("第 1 楼", text(reply(list, 1), R.id.txt_details_list_content));
        assertEquals("阿强", text(reply(list, 1), R.id.txt_details_list_title));

        // swipe the gallery to the second photo and tap it
        ExhibitionGalleryView gallery = (ExhibitionGalleryView) details.findViewById(R.id.exhibitions_details_gallery);
        ViewPager pager = (ViewPager) gallery.getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        // Passing false makes the pager jump to page 1 with no animation to wait for.
        pager.setCurrentItem(1, false);
        // A gallery opened at index 1, checked below, shows that child 0 is the second photo's
        // page.
        pager.getChildAt(0).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(PhotoGalleryAty.class.getName(), intent.getComponent().getClassName());
        PhotoGalleryAty photos = Robolectric.buildActivity(PhotoGalleryAty.class, intent).setup().get();
        ViewPager photoPager = (ViewPager) photos.findViewById(R.id.viewpager_photo_gallery);
        assertEquals(2, photoPager.getAdapter().getCount());
        assertEquals(1, photoPager.getCurrentItem());
        // The image arrives later, so the test waits until the first page's ImageView has a
        // drawable.
        waitShown("the photo", () -> photoPager.getChildCount() > 0
                && ((ImageView) photoPager.getChildAt(0)).getDrawable() != null);

        // scrolling the list to a stop at its last row asks for the next page
        list.smoothScrollBy(0, 4000);
        // 15 rows = header + 12 + the 2 older replies of the second page.
        waitShown("the second page", () -> list.getAdapter().getItemCount() == 15);
        // Row 14, the last, is the oldest reply.
        assertEquals("还能便宜点吗？", text(reply(list, 14), R.id.txt_details_list_content));
        // Row 13 is the first reply on page 2, and the seller's reply title carries the owner
        // suffix.
        assertEquals("小明(格主)", text(reply(list, 13), R.id.txt_details_list_title));

        // the screen's window goes, as at its destroy: the banner stops turning
        int shown = pager.getCurrentItem();
        // Removing the decor view at once detaches the screen's views without destroying the
        // activity, and this alone must stop the banner.
        details.getWindowManager().removeViewImmediate(details.getWindow().getDecorView());
        for (int second = 0; second < 4; second++) {
            // Each step runs every post due within that second, so a timed turn posted by the
            // banner would change the page.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(shown, pager.getCurrentItem());
        }
    }

    @Test
    public void replyIsSentAndShownAnEmptyOneRefused() throws Exception {
        // A login is needed for a non-empty reply to be accepted.
        start("13800000002", "secret02");
        DetailsAty details = details("105", "三体 全三册");
        ViewPager pager = (ViewPager) ((ExhibitionGalleryView) details.findViewById(R.id.exhibitions_details_gallery)).getChildAt(0);
        View photo = pager.getChildAt(0);
        View send = details.findViewById(R.id.layout_addreply_send);
        // An empty box must not reach the backend: item 105 keeps only the one reply it already
        // had.
        send.performClick();
        waitToast("评论内容不能为空");
        assertEquals(1, backend.store.repliesOf("105").size());

        EditText box = (EditText) details.findViewById(R.id.edtTxt_addreply_content);
        box.setText("周末能面交吗");
        // Typing text makes the send control selected.
        assertTrue(send.isSelected());
        send.performClick();
        waitToast("回复成功");
        List<Store.ItemReply> replies = backend.store.repliesOf("105");
        // The new reply is appended in the store, so it sits at index 1 and carries the logged-in
        // user's id "2".
        assertEquals(2, replies.size());
        assertEquals("2", replies.get(1).userid);
        final RecyclerView list = (RecyclerView) details.findViewById(R.id.recycler_drawer);
        // 3 rows: header, the new reply on top, then the old one, so the list was reloaded newest
        // first.
        waitShown("the new reply", () -> list.getAdapter().getItemCount() == 3
                && "周末能面交吗".equals(text(reply(list, 1), R.id.txt_details_list_content)));
        assertEquals("小红", text(reply(list, 1), R.id.txt_details_list_title));
        // A successful send clears the box.
        assertEquals("", box.getText().toString());
        // the reload's photo page took the place of the first one
        assertEquals(1, pager.getChildCount());
        // assertNotSame shows that the reload made a new page view instead of keeping the old one.
        assertNotSame(photo, pager.getChildAt(0));
    }

    /** A reply or a take-down that fails says why: nobody logged in, then the backend gone. */
    @Test
    public void refusedReplyAndTakeDownGiveTheirErrorCode() throws Exception {
        // Called without start or any login, so both requests are refused with SPECIFY_BY_MSG
        // rather than failing to connect.
        ItemManager items = ItemManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(ItemManager.ErrorCode.SPECIFY_BY_MSG, items.addItemReplies("105", "周末能面交吗"));
        assertEquals(ItemManager.ErrorCode.SPECIFY_BY_MSG, items.removeItem("102"));
        login("13800000001", "secret01");
        // Once the backend is stopped, the next request fails to connect and reports
        // CONNECTION_FAILED; the @After stop still runs afterwards.
        backend.stop();
        assertEquals(ItemManager.ErrorCode.CONNECTION_FAILED, items.removeItem("102"));
    }

    @Test
    public void buyThroughPurchaseDialogCreatesTheTradeAndTakesStock() throws Exception {
        start("13800000002", "secret02");
        final DetailsAty details = details("103", "高等数学 第七版 上册");
        // The toolbar's right control opens the purchase dialog for a buyer who is not the seller.
        details.findViewById(R.id.layout_toolbar_right).performClick();
        waitShown("the purchase dialog", () -> purchase(details) != null);
        View dialog = purchase(details).getView();
        // The phone field is prefilled with the logged-in username.
        assertEquals("13800000002", ((EditText) dialog.findViewById(R.id.edtTxt_purchase_phone)).getText().toString());
        // Plus raises the count from 1 to 2, and the shown price follows the new count.
        dialog.findViewById(R.id.img_purchase_number_plus).performClick();
        assertEquals("2", text(dialog, R.id.txt_purchase_number));
        assertEquals("30", text(dialog, R.id.txt_purchase_price_front));
        // cash on delivery only: the online way can't be chosen; pick-up point chosen
        View online = dialog.findViewById(R.id.layout_purchase_payway2);
        online.performClick();
        assertEquals(View.GONE, online.findViewById(R.id.img_purchase_choice).getVisibility());
        View pickUp = dialog.findViewById(R.id.layout_purchase_sendway2);
        // The second send way is the one picked, and its check mark shows.
        pickUp.performClick();
        assertEquals(View.VISIBLE, pickUp.findViewById(R.id.img_purchase_choice).getVisibility());
        ((EditText) dialog.findViewById(R.id.edtTxt_purchase_comment)).setText("下午三点");
        dialog.findViewById(R.id.layout_purchase_commit).performClick();
        // The test waits first for the toast, then for the dialog to be gone, before reading the
        // store, so the trade is already made.
        waitToast("订单提交成功");
        waitShown("the dialog to close", () -> purchase(details) == null);

        // The stock drops by the 2 bought; 1 left means item 103 started at 3, as
        // sellerCannotBuyOwnItem also sees.
        assertEquals(1, backend.store.item("103").amount);
        // The most recent trade is the last one in the list.
        TradeApi.Trade trade = TradeApi.of(backend).trades.get(TradeApi.of(backend).trades.size() - 1);
        assertEquals("2", trade.buyer);
        // Payment stays at the first way, because the online second way could not be picked, and
        // transport is 2, the second send way tapped above.
        assertEquals(1, trade.payment);
        assertEquals(2, trade.transport);
        // The single order line carries the count of 2.
        assertEquals(2, trade.lines.get(0).amount);
        assertEquals("下午三点", trade.comment);
    }

    /** The dialog rebuilt by a screen turn, without its item, closes; two quick taps on submit make one trade. */
    @Test
    public void purchaseDialogClosesOnATurnAndSubmitsOnce() throws Exception {
        start("13800000002", "secret02");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsAty.class).putExtra("itemid", "103");
        // The controller is kept so that recreate can rebuild this activity.
        ActivityController<DetailsAty> controller = Robolectric.buildActivity(DetailsAty.class, intent).setup();
        waitShown("the item", () -> replies(controller.get()) != null);
        controller.get().findViewById(R.id.layout_toolbar_right).performClick();
        waitShown("the purchase dialog", () -> purchase(controller.get()) != null);
        // After recreate, controller.get() returns the new instance, so the old reference must not
        // be used from here on.
        controller.recreate();
        final DetailsAty details = controller.get();
        waitShown("the item again", () -> replies(details) != null);
        // The dialog restored with the new screen has closed itself.
        assertNull(purchase(details));

        details.findViewById(R.id.layout_toolbar_right).performClick();
        waitShown("the purchase dialog", () -> purchase(details) != null);
        View commit = purchase(details).getView().findViewById(R.id.layout_purchase_commit);
        // Counted before the taps, so the check below counts only the trades these taps made.
        int trades = TradeApi.of(backend).trades.size();
        commit.performClick();
        // The second tap comes before the first request's result has been handled.
        commit.performClick();
        waitToast("订单提交成功");
        waitShown("the dialog to close", () -> purchase(details) == null);
        // The extra sleep and idle give a second request, had one started, time to reach the
        // backend before the count.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(trades + 1, TradeApi.of(backend).trades.size());
        // 3 in stock minus the 1 bought once leaves 2; two trades would have left 1.
        assertEquals(2, backend.store.item("103").amount);
    }

    @Test
    public void sellerCannotBuyOwnItem() throws Exception {
        // The first account is the seller of item 103.
        start("13800000001", "secret01");
        final DetailsAty details = details("103", "高等数学 第七版 上册");
        details.findViewById(R.id.layout_toolbar_right).performClick();
        waitToast("没有办法买自己的商品哟");
        assertNull(purchase(details));
        // The stock stays at 3, and no dialog opened.
        assertEquals(3, backend.store.item("103").amount);
    }

    @Test
    public void olderPurchaseScreenBuysTheItemItIsStartedWith() throws Exception {
        start("13800000002", "secret02");
        // PurchaseAty takes the item id under MyApplication.BUNDLE_ITEMID, not the "itemid" key
        // DetailsAty uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseAty.class)
                .putExtra(MyApplication.BUNDLE_ITEMID, "110");
        final PurchaseAty purchase = Robolectric.buildActivity(PurchaseAty.class, intent).setup().get();
        waitShown("the item", () -> "自行车锁".equals(text(purchase, R.id.txt_purchase_title)));
        assertEquals("(燕园校区)", text(purchase, R.id.txt_purchase_campus));
        // Plus makes the count 2, and the check price then shows the total for both.
        purchase.findViewById(R.id.img_purchase_plus).performClick();
        assertEquals("¥24.00", text(purchase, R.id.txt_purchase_check_price));
        // With these radios the trade records payment 2, where the dialog path gave 1.
        purchase.findViewById(R.id.radio_purchase_online).performClick();
        purchase.findViewById(R.id.radio_purchase_store).performClick();
        ((EditText) purchase.findViewById(R.id.txt_purchase_phone)).setText("13800000002");
        purchase.findViewById(R.id.layout_purchase_check_btn).performClick();
        // This screen reports success in an alert dialog, not a toast; String.valueOf also copes
        // with a null message.
        waitShown("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "订单提交成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // 2 left after the 2 bought.
        assertEquals(2, backend.store.item("110").amount);
        TradeApi.Trade trade = TradeApi.of(backend).trades.get(TradeApi.of(backend).trades.size() - 1);
        assertEquals(2, trade.payment);
        assertEquals(0, trade.pay);
        // The screen finishes only after the looper runs the dialog's click handling.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(purchase.isFinishing());
    }
}
