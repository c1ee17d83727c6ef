/*
 * Covers item search. From the guide's search menu, SearchAty shows hot keywords and runs queries
 * into a market list. Each query is recorded in history and counted as a hot keyword, and a
 * history or hot row refills the box and searches again. A second test drives SearchManager
 * directly for history order, per-user separation, paging and the empty-keyword error.
 */
package com.ralnodor.activities;

import static com.ralnodor.activities.SchoolJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.SearchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J13: searching items, with history and hot keywords. */
public class SearchJobsTest extends BackendTestBase {

    @Test
    public void searchesKeepHistoryAndCountHotKeywords() throws Exception {
        // Setting school 1 first means GuideAty has a chosen school when it starts.
        SchoolManager.getInstance(RuntimeEnvironment.getApplication()).setLatestSchool("1");
        GuideAty guide = Robolectric.buildActivity(GuideAty.class).setup().get();
        shadowOf(guide).clickMenuItem(R.id.ab_search);
        Intent intent = shadowOf(guide).getNextStartedActivity();
        SearchAty search = Robolectric.buildActivity(SearchAty.class, intent).setup().get();
        // The hot list starts with three keywords.
        waitFor("hot keywords", () -> ((RecyclerView) search.findViewById(R.id.recycler_search_hot))
                .getAdapter().getItemCount() == 3);

        EditText box = (EditText) search.findViewById(R.id.edtTxt_toolbar_search);
        box.setText("车");
        search.findViewById(R.id.layout_toolbar_right).performClick();
        RecyclerView market = (RecyclerView) search.findViewById(R.id.market_RecyclerView);
        waitFor("results", () -> !rows(market, 1, R.id.txt_market_item_title).isEmpty());
        assertEquals(Arrays.asList("捷安特自行车", "自行车锁"), rows(market, 1, R.id.txt_market_item_title));
        box.setText("手表");
        search.findViewById(R.id.layout_toolbar_right).performClick();
        // A query with no items shows the empty toast instead of rows.
        waitFor("the empty hint", () -> "一个宝贝也没有哦".equals(ShadowToast.getTextOfLatestToast()));

        // Back, as Activity.onBackPressed does it (Robolectric's shadow of it only finishes)
        search.getFragmentManager().popBackStackImmediate();
        RecyclerView history = (RecyclerView) search.findViewById(R.id.recycler_search_history);
        RecyclerView hot = (RecyclerView) search.findViewById(R.id.recycler_search_hot);
        // Both queries are in history, newest first, and the hot list grows from 3 to 5 with the
        // two new keywords.
        waitFor("two history rows", () -> history.getAdapter().getItemCount() == 2 && history.getChildCount() == 2);
        assertEquals(Arrays.asList("手表", "车"), rows(history, 0, R.id.txt_search_history_content));
        waitFor("hot keywords", () -> hot.getAdapter().getItemCount() == 5 && hot.getChildCount() > 0);
        assertEquals(Arrays.asList("自行车", "教材", "手表", "车", "手机"), rows(hot, 0, R.id.txt_search_hottest));

        // Tapping a history row puts its keyword back in the box.
        history.getChildAt(1).findViewById(R.id.layout_search_history).performClick();
        assertEquals("车", box.getText().toString());
        // a second tap on the same delete, before the first is done, takes no other row
        View delete = history.getChildAt(0).findViewById(R.id.layout_search_history_delete);
        // The first tap removes row 0 (手表); the second tap hits the same view while the row for 车
        // moves into its place.
        delete.performClick();
        delete.performClick();
        waitFor("the row deleted", () -> history.getAdapter().getItemCount() < 2);
        // The sleep and idle let any second deletion finish, so a count of 1 shows the second tap
        // removed nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, history.getAdapter().getItemCount());
        // The search ran with no user signed in, so its history is stored under null and must
        // agree with the list.
        assertEquals(1, SearchManager.getInstance(search).getHistory(null, 0, 100).size());

        // Tapping the top hot keyword fills the box and searches it.
        hot.getChildAt(0).findViewById(R.id.layout_search_hottest).performClick();
        assertEquals("自行车", box.getText().toString());
        RecyclerView results = (RecyclerView) search.findViewById(R.id.market_RecyclerView);
        waitFor("results", () -> !rows(results, 1, R.id.txt_market_item_title).isEmpty());
        assertEquals(Arrays.asList("捷安特自行车", "自行车锁"), rows(results, 1, R.id.txt_market_item_title));
    }

    /** One row per user and keyword, newest first: a repeated keyword moves up; users apart; paging; no empty. */
    @Test
    public void historyKeepsOneRowPerKeywordNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchManager manager = SearchManager.getInstance(app);
        for (String q : new String[] {"a", "b", "a"}) {
            manager.insertHistory("u1", q);
            // The short sleep gives each insert a later time, so newest-first order is decided.
            Thread.sleep(2);
        }
        manager.insertHistory(null, "c");
        // The repeated a moves to the top with no second row, and c, stored under null, is not
        // listed for u1.
        assertEquals(Arrays.asList("a", "b"), contents(manager.getHistory("u1", 0, 100)));
        // With arguments 1 and 1, only the second row b comes back, so the last two arguments page
        // through the list.
        assertEquals(Arrays.asList("b"), contents(manager.getHistory("u1", 1, 1)));
        assertEquals(Arrays.asList("c"), contents(manager.getHistory(null, 0, 100)));
        // An empty keyword is not stored and yields EMPTY_CONTNET.
        assertEquals(SearchManager.ErrorCode.EMPTY_CONTNET, manager.insertHistory("u1", ""));
    }

    /**
     * Maps the rows to their keyword text, keeping their order.
     */
    private static List<String> contents(List<SearchManager.SearchInfo> infos) {
        List<String> list = new ArrayList<>();
        for (SearchManager.SearchInfo info : infos) {
            list.add(info.content);
        }
        return list;
    }
}
