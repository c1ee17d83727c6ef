/*
 * Covers choosing a school. UtilIntentService fills the school table, and GuideAty's first launch
 * sends the user to SchoolAty. Its list is grouped by initial, with a letter strip that shows a
 * popup and scrolls the list. Picking a school returns to the market showing that school's items.
 * A second test checks the pinyin comparator. rows is shared with SearchJobsTest to read list
 * texts whether or not the rows are on screen.
 */
package com.ralnodor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnodor.service.UtilIntentService;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.ui.AssortView;
import com.ralnodor.util.MyPinyinControler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J9: choosing a school. */
public class SchoolJobsTest extends BackendTestBase {

    /** The texts of the adapter's rows of one view type, bound as the list binds them. */
    static List<String> rows(RecyclerView list, int type, int textId) {
        // A fresh holder is created and bound for each matching position, so off-screen rows are
        // read too, in adapter order. type is the adapter's own view type value.
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == type) {
                // createViewHolder and bindViewHolder are the public adapter entry points that
                // call onCreateViewHolder and onBindViewHolder.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type);
                adapter.bindViewHolder(holder, i);
                texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }

    private static void touch(View view, int action, String key) {
        // Maps a key to the vertical centre of its slot, taking the strip's height as split evenly
        // over the 27 keys A to Z and #. For Q (index 16) on a 270 px strip: 270 × 16.5 / 27 = 165
        // px. An unknown key gives index -1, a point above the view.
        float y = view.getHeight() * ("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(key) + 0.5f) / 27;
        long now = SystemClock.uptimeMillis();
        // The touch goes at the horizontal centre, with down time and event time both now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0));
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void firstLaunchChoosesSchoolAndMarketShowsIt() throws Exception {
        // Runs the school update directly so the school table is filled before GuideAty starts.
        Robolectric.buildIntentService(UtilIntentService.class, new Intent(RuntimeEnvironment.getApplication(),
                UtilIntentService.class).setAction(UtilIntentService.ACTION_UPDATE_SCHOOL)).create().startCommand(0, 1);
        waitFor("the schools", () -> SchoolManager.getInstance(RuntimeEnvironment.getApplication()).loadSchool("3") != null);
        ActivityController<GuideAty> guideController = Robolectric.buildActivity(GuideAty.class).setup();
        GuideAty guide = guideController.get();
        final Intent[] started = new Intent[1];
        // GuideAty starts SchoolAty on its own on this first launch; the array lets the lambda
        // hand back the intent it found.
        waitFor("SchoolAty to start", () -> (started[0] = shadowOf(guide).getNextStartedActivity()) != null);
        assertEquals(SchoolAty.class.getName(), started[0].getComponent().getClassName());
        // GuideAty is paused and stopped as it would be behind SchoolAty, and restarted after the
        // choice.
        guideController.pause().stop();

        SchoolAty school = Robolectric.buildActivity(SchoolAty.class, started[0]).setup().get();
        RecyclerView list = (RecyclerView) school.findViewById(R.id.recycler_school);
        waitFor("the school list", () -> list.getAdapter() != null && list.getChildCount() > 0);
        // Type 1001 rows are letter headers and type 1002 rows are school names. With one school
        // per initial, the order is B, 北京大学, Q, 清华大学, W, 武汉大学, so Q's header sits at 2 and 清华大学 at
        // 3.
        assertEquals(Arrays.asList("B", "Q", "W"), rows(list, 1001, R.id.txt_school_subhead));
        assertEquals(Arrays.asList("北京大学", "清华大学", "武汉大学"), rows(list, 1002, R.id.txt_school_name));
        // Position 1 is the first school row; its icon arrives later than the row itself.
        waitFor("a school icon", () -> ((ImageView) list.getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.img_school_list_head)).getDrawable() != null);

        View strip = school.findViewById(R.id.ast_school);
        touch(strip, MotionEvent.ACTION_DOWN, "Q");
        // Pressing on the strip shows a popup with the touched letter.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Q", ((TextView) popup.getContentView().findViewById(R.id.txt_school_popup_window)).getText());
        waitFor("the list at Q", () -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 2);
        touch(strip, MotionEvent.ACTION_UP, "Q");
        // Lifting the finger must dismiss the popup.
        assertFalse(popup.isShowing());

        View tsinghua = list.getLayoutManager().findViewByPosition(3);
        assertEquals("清华大学", ((TextView) tsinghua.findViewById(R.id.txt_school_name)).getText());
        tsinghua.performClick();
        waitFor("SchoolAty to finish", school::isFinishing);

        // Bringing GuideAty back after SchoolAty finished makes it load the market for the chosen
        // school.
        guideController.restart().start().resume();
        RecyclerView market = (RecyclerView) guide.findViewById(R.id.market_RecyclerView);
        waitFor("the school's items", () -> !rows(market, 1, R.id.txt_market_item_title).isEmpty());
        assertEquals(Arrays.asList("清华 微积分 教材", "山地车"), rows(market, 1, R.id.txt_market_item_title));

        // the screen turns while the drawer loads again: the old drawer's late answer is dropped
        guideController.pause().resume().recreate();
        waitFor("the turned drawer", () -> "清华大学".equals(text(guideController.get().findViewById(R.id.fragment_drawer), R.id.txt_drawer_school)));
        // The sleep lets the old drawer's late answer come back, and idling the main looper runs
        // it; any exception thrown in delivering it fails the test.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Latin names group with their letter, others under "#" at the end; each initial stands in one block. */
    @Test
    public void pinyinSortKeepsEachInitialTogether() {
        // Mixed input: Chinese names, a name led by a digit, and Latin names in both cases.
        List<String> names = new ArrayList<>(Arrays.asList("武汉大学", "3M 学院", "Beijing Tech", "清华大学",
                "北京大学", "wuhan tech", "安徽大学"));
        Collections.sort(names, new MyPinyinControler.LanguageComparator_CN());
        List<String> initials = new ArrayList<>();
        for (String name : names) {
            initials.add(MyPinyinControler.getFirstChar(name));
        }
        // Latin names join the Chinese names of the same letter whatever their case, and the
        // digit-led name comes last under #.
        assertEquals(Arrays.asList("A", "B", "B", "Q", "W", "W", "#"), initials);
    }
}
