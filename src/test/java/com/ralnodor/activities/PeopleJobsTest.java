/*
 * Covers the seller page, the following and fans lists and the user's own page, each built from
 * the intent the previous screen started. Backend follow records are read and written directly
 * through FollowApi's list. follows() checks the effect of a tap, and follow() seeds state the app
 * only sees on its next load. row() waits for a laid-out RecyclerView row, and bound() binds a
 * detached holder so rows off screen can be read. Pull-to-refresh is driven by real touch events
 * and then by calling the layout's private listener, because the host runs no view animation.
 */
package com.ralnodor.activities;

import static com.ralnodor.activities.DetailsJobsTest.details;
import static com.ralnodor.activities.DetailsJobsTest.start;
import static com.ralnodor.activities.DetailsJobsTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.ralnodor.application.MyApplication;
import com.ralnodor.stub.FollowApi;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The seller page with follow and reviews (J17), following and fans (J18), my page (J19). */
public class PeopleJobsTest extends BackendTestBase {

    /** The row at position once the list shows it. */
    private static View row(final RecyclerView list, final int position) throws Exception {
        // Only laid-out rows exist in the layout manager, and the adapter loads asynchronously, so
        // the lookup is retried until the position appears.
        waitShown("row " + position, () -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The row at position, bound as the list binds it (also below the screen). */
    private static View bound(RecyclerView list, int position) {
        // A fresh holder of the right view type, bound by the adapter, gives the row's content
        // without scrolling the list to it.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list,
                list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Does userid follow followedid on the backend? */
    private boolean follows(String userid, String followedid) {
        // A linear scan over the stored follow records; direction matters, so follows("3", "1") is
        // not follows("1", "3").
        for (FollowApi.Follow f : FollowApi.of(backend).follows) {
            if (f.userid.equals(userid) && f.followedid.equals(followedid)) {
                return true;
            }
        }
        return false;
    }

    private void follow(String userid, String followedid) {
        // The record goes straight into the backend list; screens already open see it only after
        // they reload.
        FollowApi.Follow f = new FollowApi.Follow();
        f.userid = userid;
        f.followedid = followedid;
        f.addtime = System.currentTimeMillis();
        FollowApi.of(backend).follows.add(f);
    }

    /** The seller page of item 101's seller, as the details' seller block opens it, once it shows. */
    private static LatticeAty sellerPage() throws Exception {
        // The details screen of item 101 is the way into its seller's page, as a user would reach
        // it.
        DetailsAty details = details("101", "小米手机 4");
        details.findViewById(R.id.layout_lattice_head).performClick();
        final LatticeAty lattice = Robolectric.buildActivity(LatticeAty.class, next(details, LatticeAty.class))
                .setup().get();
        RecyclerView list = (RecyclerView) lattice.findViewById(R.id.recycler_lattice);
        // More than one item means the header plus at least one item has loaded, and the title
        // switches to the seller's nickname once the profile arrives.
        waitShown("the seller and items", () -> list.getAdapter().getItemCount() > 1
                && "小明".equals(text(lattice, R.id.txt_toolbar_title)));
        return lattice;
    }

    @Test
    public void sellerPageShowsProfileItemsFollowsAndReviews() throws Exception {
        // Logs in as user "3", a third party, so following the seller is allowed.
        start("13800000003", "secret03");
        LatticeAty lattice = sellerPage();
        RecyclerView list = (RecyclerView) lattice.findViewById(R.id.recycler_lattice);
        View top = row(list, 0);
        // the header and the seller's block in it span the list
        assertEquals(list.getWidth(), top.getWidth());
        assertEquals(list.getWidth(), ((ViewGroup) top).getChildAt(0).getWidth());
        assertEquals("爱折腾数码的大四学长", text(top, R.id.txt_lattice_content));
        // The counts line joins item and fan counts: 13 items and 1 fan for this seller.
        assertEquals("13 件商品 · 1 个粉丝", text(top, R.id.txt_lattice_value));
        assertEquals("1 条评价", text(top, R.id.txt_lattice_reply));
        // 14 rows are the header plus the seller's 13 items.
        assertEquals(14, list.getAdapter().getItemCount());
        // Position 1 is the first item after the header, the newest one, bound directly since it
        // may lie below the screen.
        View newest = bound(list, 1);
        assertEquals("小米手机 4", text(newest, R.id.txt_lattice_item_title));
        assertEquals("燕园校区", text(newest, R.id.txt_lattice_item_location));
        newest.performClick();
        // Tapping an item starts the details screen with that item's id.
        assertEquals("101", next(lattice, DetailsAty.class).getStringExtra(MyApplication.BUNDLE_ITEMID));

        // A successful follow changes the button text, selects the button and adds a record from
        // "3" to "1".
        top.findViewById(R.id.layout_lattice_top_follow).performClick();
        waitToast("关注成功");
        assertEquals("已关注", text(top, R.id.txt_lattice_top_follow));
        assertTrue(top.findViewById(R.id.layout_lattice_top_follow).isSelected());
        assertTrue(follows("3", "1"));

        top.findViewById(R.id.layout_lattice_top_reply).performClick();
        // The reviews screen is built from the intent the header's review entry started.
        ReviewListAty reviews = Robolectric.buildActivity(ReviewListAty.class, next(lattice, ReviewListAty.class))
                .setup().get();
        View review = row((RecyclerView) reviews.findViewById(R.id.recycler_review_list), 0);
        assertEquals("围城", text(review, R.id.txt_review_list_item_title));
        assertEquals("小明", text(review, R.id.txt_review_list_item_seller_nickname));
        assertEquals("书很新，卖家很守时。", text(review, R.id.txt_review_list_item_seller_content));
        assertEquals("小红", text(review, R.id.txt_review_list_item_buyer_nickname));
        // A delta of 0 requires the buyer's rating to be exactly 5 stars.
        assertEquals(5f, ((RatingBar) review.findViewById(R.id.ratingBar_review_list_item_buyer)).getRating(), 0f);
    }

    @Test
    public void followingOneselfIsRefused() throws Exception {
        start("13800000001", "secret01");
        LatticeAty lattice = sellerPage();
        View top = row((RecyclerView) lattice.findViewById(R.id.recycler_lattice), 0);
        top.findViewById(R.id.layout_lattice_top_follow).performClick();
        waitToast("您不能关注自己");
        assertFalse(top.findViewById(R.id.layout_lattice_top_follow).isSelected());
        // The refusal leaves the button unselected and writes no follow record.
        assertFalse(follows("1", "1"));
    }

    @Test
    public void followingAndFansListsUnfollowAndFollowAgain() throws Exception {
        // Seeding "3" follows "2" gives user 2 one fan before the page loads.
        follow("3", "2");
        start("13800000002", "secret02");
        final UserAty me = Robolectric.buildActivity(UserAty.class).setup().get();
        // The following count shows "1" once the page has loaded.
        waitShown("my counts", () -> "1".equals(text(me, R.id.txt_user_focus_number)));
        me.findViewById(R.id.layout_user_top_focus).performClick();
        FollowAty following = Robolectric.buildActivity(FollowAty.class, next(me, FollowAty.class)).setup().get();
        View row = row((RecyclerView) following.findViewById(R.id.recycler_follow), 0);
        assertEquals("小明", text(row, R.id.layout_follow_item_nickname));
        // Unfollowing hides the unfollow button and removes the record; the follow button in the
        // same row adds it back.
        row.findViewById(R.id.layout_follow_item_defollow).performClick();
        waitToast("成功取消关注");
        assertFalse(follows("2", "1"));
        assertEquals(View.GONE, row.findViewById(R.id.layout_follow_item_defollow).getVisibility());
        row.findViewById(R.id.layout_follow_item_follow).performClick();
        waitToast("关注成功");
        assertTrue(follows("2", "1"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_follow_item_defollow).getVisibility());
        row.performClick();
        // Tapping a following row opens that user's seller page, here user "1".
        assertEquals("1", next(following, LatticeAty.class).getStringExtra(MyApplication.BUNDLE_USERID));

        me.findViewById(R.id.layout_user_top_fans).performClick();
        FansAty fans = Robolectric.buildActivity(FansAty.class, next(me, FansAty.class)).setup().get();
        View fan = row((RecyclerView) fans.findViewById(R.id.recycler_fans), 0);
        // The only fan is user "3", seeded above.
        assertEquals("阿强", text(fan, R.id.layout_fans_item_nickname));
        // 小红 doesn't follow 阿强: the row offers to follow back, then to undo it
        waitShown("follow back offered", () -> fan.findViewById(R.id.layout_fans_item_fans).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fan.findViewById(R.id.layout_fans_item_defollow).getVisibility());
        fan.findViewById(R.id.layout_fans_item_fans).performClick();
        // Following back adds a record from "2" to "3" and swaps the row's buttons once the reply
        // arrives.
        waitShown("followed back", () -> follows("2", "3")
                && fan.findViewById(R.id.layout_fans_item_defollow).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fan.findViewById(R.id.layout_fans_item_fans).getVisibility());
        fan.findViewById(R.id.layout_fans_item_defollow).performClick();
        waitToast("成功取消关注");
        assertFalse(follows("2", "3"));
        fan.performClick();
        // Tapping a fan row opens that fan's seller page with their id.
        assertEquals("3", next(fans, LatticeAty.class).getStringExtra(MyApplication.BUNDLE_USERID));
    }

    @Test
    public void followingRowReboundAfterAnUnfollowShowsItsOwnState() throws Exception {
        // With "2" also following "3", user 2 follows two users, so the list has rows 0 and 1.
        follow("2", "3");
        start("13800000002", "secret02");
        // The screen opens for an explicit user id, not from my page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowAty.class).putExtra(MyApplication.BUNDLE_USERID, "2");
        RecyclerView list = (RecyclerView) Robolectric.buildActivity(FollowAty.class, intent).setup().get()
                .findViewById(R.id.recycler_follow);
        View row = row(list, 0);
        row.findViewById(R.id.layout_follow_item_defollow).performClick();
        waitToast("成功取消关注");
        // scrolling recycles the row's holder for the other followed user
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_follow_item_defollow).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.layout_follow_item_follow).getVisibility());
    }

    @Test
    public void myPageShowsCountsRefreshesAndOpensItsEntries() throws Exception {
        start("13800000001", "secret01");
        final UserAty me = Robolectric.buildActivity(UserAty.class).setup().get();
        waitShown("my page", () -> "小明".equals(text(me, R.id.txt_user_nickname)));
        assertEquals("爱折腾数码的大四学长", text(me, R.id.txt_user_content));
        assertEquals("0", text(me, R.id.txt_user_focus_number));
        assertEquals("1", text(me, R.id.txt_user_fans_number));
        assertEquals("13", text(me, R.id.txt_user_item_number));

        // a new fan shows after pulling the page down
        follow("3", "1");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) me.findViewById(R.id.swipe_user_container);
        // All events share one timestamp; only their coordinates make the gesture.
        long now = SystemClock.uptimeMillis();
        // Down at y 100, moves in 50-pixel steps to y 600, then up: a drag long enough for the
        // layout to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 600; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // the host runs no view animation: the end of the spinner's one calls the page's listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The fan added above raises the count from 1 to 2 after the reload.
        waitShown("the refreshed counts", () -> "2".equals(text(me, R.id.txt_user_fans_number)));
        // The page stops its spinner once the reload is done.
        assertFalse(swipe.isRefreshing());

        me.findViewById(R.id.layout_user_store).performClick();
        assertNotNull(next(me, StoreAty.class));
        // The settings icon opens the info screen for the logged-in user's own id.
        me.findViewById(R.id.img_user_userinfo_setting).performClick();
        assertEquals("1", next(me, UserInfoAty.class).getStringExtra(MyApplication.BUNDLE_USERID));
    }
}
