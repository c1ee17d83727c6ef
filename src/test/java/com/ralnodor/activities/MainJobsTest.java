/*
 * Tests the main screen reached through the app's start: the update offer, log-out, the market
 * grid with its banner and hot sellers, the drawer's class filter, and paging. startGuide logs in,
 * picks school 1, and runs the splash until it names GuideAty. It then runs every queued
 * UtilIntentService intent by calling onHandleIntent on the test thread, because Robolectric only
 * records started services. firstPage waits for the grid's first page, and row reads laid-out rows
 * by adapter position. The last test drives AsyncPageRequester alone, showing that a page is asked
 * for only when no other request or result is pending.
 */
package com.ralnodor.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.service.UtilIntentService;
import com.ralnodor.tools.OAuthManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.ui.ExhibitionGalleryView;
import com.ralnodor.util.AsyncPageRequester;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The main screen: version update (J2), log out (J6), market (J10), banner (J11), class filter (J12), paging. */
public class MainJobsTest extends BackendTestBase {

    /** The app's start with a logged-in student of school 1: the splash, the services it starts, then GuideAty. */
    private GuideAty startGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(OAuthManager.ErrorCode.SUCCED,
                OAuthManager.getInstance(app).getAuthFromInternet("13800000002", "secret02"));
        // Stored as the latest school, so the market opens on school 1.
        SchoolManager.getInstance(app).setLatestSchool("1");
        // Only the splash's shadow is kept, to read the intent it starts.
        final ShadowActivity splash = shadowOf(Robolectric.buildActivity(BoxbuyAty.class).setup().get());
        // peek leaves the intent in the queue; the next line takes it out.
        waitShown("the splash to open the next screen", () -> splash.peekNextStartedActivity() != null);
        Intent next = splash.getNextStartedActivity();
        assertEquals(GuideAty.class.getName(), next.getComponent().getClassName());
        // the host runs the services the splash started
        ShadowApplication host = shadowOf(app);
        // onHandleIntent is protected, so it is called by reflection, on this thread and to
        // completion, once per queued intent.
        Method handle = UtilIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Each getNextStartedService call removes the intent it returns, and the loop ends on
        // null, so services started while handling others run as well.
        for (Intent service = host.getNextStartedService(); service != null; service = host.getNextStartedService()) {
            // Each intent gets a new service instance that is created but never started, since its
            // handler is invoked directly.
            handle.invoke(Robolectric.buildIntentService(UtilIntentService.class, service).create().get(), service);
        }
        // GuideAty is built from the splash's intent, so it gets the same extras and flags.
        return Robolectric.buildActivity(GuideAty.class, next).setup().get();
    }

    /** The market grid once its first page shows. */
    private static RecyclerView firstPage(GuideAty guide) throws Exception {
        final RecyclerView grid = (RecyclerView) guide.findViewById(R.id.market_RecyclerView);
        // banner and hot sellers, then the 10 newest items
        waitShown("the first page", () -> grid.getAdapter().getItemCount() == 12 && row(grid, 2) != null);
        return grid;
    }

    private static View row(RecyclerView grid, int position) {
        // Gives null for a position that is not laid out, which lets waits tell when a row is on
        // screen.
        return grid.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void newerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
        // The version check ran among the splash's services and left its dialog as the latest.
        startGuide();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("修复若干问题，新增校园认证"));
        // Accepting the offer enqueues exactly one request with DownloadManager for the new apk.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://app.shop.example/boxbuy-1.1.0.apk",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void logOutFromTheDrawerOpensLogin() throws Exception {
        final GuideAty guide = startGuide();
        // Opens the drawer's options; the log-out entry is visible only with a user logged in.
        guide.findViewById(R.id.layout_drawer_option).performClick();
        waitShown("the logged-in options", () -> guide.findViewById(R.id.layout_drawer_option_container_logout) != null
                && guide.findViewById(R.id.layout_drawer_option_container_logout).getVisibility() == View.VISIBLE);
        guide.findViewById(R.id.layout_drawer_option_logout).performClick();
        // Log-out starts LoginAty and clears the current user.
        assertEquals(LoginAty.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertNull(OAuthManager.getInstance(guide).getLatestUsr());
    }

    @Test
    public void marketOfMySchoolShowsBannerHotSellersAndItems() throws Exception {
        GuideAty guide = startGuide();
        RecyclerView grid = firstPage(guide);
        ExhibitionGalleryView gallery = (ExhibitionGalleryView) guide.findViewById(R.id.egv_market_gallery);
        final ViewPager pager = (ViewPager) gallery.getChildAt(0);
        // The banner holds two pages, and its indicator, checked below, has one tip per page.
        assertEquals(2, pager.getAdapter().getCount());
        waitShown("the banner image", () -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        // one page tip a banner page
        assertEquals(2, ((ViewGroup) ((ViewGroup) gallery.getChildAt(1)).getChildAt(0)).getChildCount());
        ViewGroup sellers = (ViewGroup) guide.findViewById(R.id.layout_market_activeusers);
        assertEquals("小明", text(sellers.getChildAt(0), R.id.txt_market_activeusers_name));
        // The drawer shows the chosen school's name and the logged-in username.
        assertEquals("北京大学", text(guide.findViewById(R.id.fragment_drawer), R.id.txt_drawer_school));
        assertEquals("13800000002", text(guide.findViewById(R.id.fragment_drawer), R.id.txt_drawer_username));
        // Row 2 is the first item cell, the newest on sale.
        View newest = row(grid, 2);
        assertEquals("小米手机 4", text(newest, R.id.txt_market_item_title));
        // Tapping a cell starts DetailsAty with the item id under the "itemid" extra.
        newest.performClick();
        Intent details = shadowOf(guide).getNextStartedActivity();
        assertEquals(DetailsAty.class.getName(), details.getComponent().getClassName());
        assertEquals("101", details.getStringExtra("itemid"));
    }

    @Test
    public void bannerOpensItsPageInWebAty() throws Exception {
        GuideAty guide = startGuide();
        firstPage(guide);
        ExhibitionGalleryView gallery = (ExhibitionGalleryView) guide.findViewById(R.id.egv_market_gallery);
        ViewPager pager = (ViewPager) gallery.getChildAt(0);
        String[] pages = {"http://www.shop.example/events/welcome.html", "http://www.shop.example/events/graduation.html"};
        // The banner may already have turned, so the expected page is taken from the gallery's
        // current item.
        String shown = pages[gallery.getCurrentItem()];
        // Child 0 is the page on show, and its click starts WebAty for that page.
        pager.getChildAt(0).performClick();
        Intent web = shadowOf(guide).getNextStartedActivity();
        WebAty page = Robolectric.buildActivity(WebAty.class, web).setup().get();
        // WebAty's whole content is a WebView, so it is the first child of android.R.id.content.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(shown, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void classPickedInTheDrawerFiltersTheMarket() throws Exception {
        GuideAty guide = startGuide();
        final RecyclerView grid = firstPage(guide);
        final RecyclerView classes = (RecyclerView) guide.findViewById(R.id.recycler_drawer_classes);
        // 数码产品 opens: 全部数码产品, 手机, 电脑
        row(classes, 0).performClick();
        // Rows 1 to 3 are the opened class's entries, so row 2 is its first named subclass.
        waitShown("the subclasses", () -> classes.getAdapter().getItemCount() == 7 && row(classes, 2) != null);
        assertEquals("手机", text(row(classes, 2), R.id.txt_drawer_item_title));
        row(classes, 2).performClick();
        // the two phones on sale (the sold-out one hidden)
        waitShown("the phones", () -> grid.getAdapter().getItemCount() == 4 && row(grid, 3) != null);
        assertEquals("小米手机 4", text(row(grid, 2), R.id.txt_market_item_title));
        assertEquals("手机充电宝", text(row(grid, 3), R.id.txt_market_item_title));
    }

    @Test
    public void scrollingLoadsTheSecondPageThenTheEnd() throws Exception {
        final RecyclerView grid = firstPage(startGuide());
        // pulled down first: the grid reloads, and the adapter's notices add up to its rows
        final int[] told = {grid.getAdapter().getItemCount(), 0};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
                told[1]++;
            }
        });
        // The refresh listener is a private field of SwipeRefreshLayout; calling it directly is
        // where a pull-down gesture ends up.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(grid.getParent())).onRefresh();
        // The test waits for a removal, the full 12 rows and a laid-out item cell.
        waitShown("the reload", () -> told[1] > 0 && grid.getAdapter().getItemCount() == 12 && row(grid, 2) != null);
        // The notices sum to 12, matching getItemCount, so the adapter reported every row it
        // removed and added.
        assertEquals(12, told[0]);
        // Scrolling to the last row, 11, asks for page 2.
        grid.smoothScrollToPosition(11);
        // 13 items on sale: 10, then 3
        waitShown("the second page", () -> grid.getAdapter().getItemCount() == 15);
        // At row 14, the last, another request finds no more items and the end toast shows.
        grid.smoothScrollToPosition(14);
        waitShown("the end of data", () -> "没有更多宝贝了".equals(ShadowToast.getTextOfLatestToast()));
        // Still 15 rows = banner + sellers + 13 items; the end of data adds nothing.
        assertEquals(15, grid.getAdapter().getItemCount());
    }

    /** A page request while one runs, or before its result is handled, starts nothing: each page once. */
    @Test
    public void pagesAreRequestedOneAtATime() throws Exception {
        // Synchronized because onPageRequest runs on the requester's worker thread while the test
        // thread reads the list.
        final List<Integer> pages = Collections.synchronizedList(new ArrayList<Integer>());
        // Results are delivered through a handler on the main looper, so they wait until the test
        // idles it.
        AsyncPageRequester requester = new AsyncPageRequester(1, 10, true, new Handler(getMainLooper()));
        requester.setAdapter(new AsyncPageRequester.PageRequestAdapter() {
            public Object onPageRequest(int page, int perpage) {
                pages.add(page);
                // The page number itself serves as the result.
                return page;
            }
            public boolean onRequestSucceeded(Object result) { return false; }
            public boolean onRequestFailed() { return false; }
            public void onEndOfData() { }
        });
        // The first request starts page 1; a second one right away is refused while it runs.
        assertTrue(requester.requestPage());
        assertFalse(requester.requestPage());
        // Busy-waits until the worker has called onPageRequest.
        while (pages.isEmpty()) {
            Thread.sleep(10);
        }
        Thread.sleep(200); // the worker has posted page 1's result, not yet handled
        // Still refused: page 1's result sits unhandled in the main looper's queue.
        assertFalse(requester.requestPage());
        // Idling delivers page 1's result, after which page 2 may be requested.
        shadowOf(getMainLooper()).idle();
        assertTrue(requester.requestPage());
        waitFor("page 2", () -> pages.size() == 2);
        // Exactly pages 1 and 2, each asked for once.
        assertEquals(Arrays.asList(1, 2), pages);
    }
}
