/*
 * Covers app start. The launcher intent resolves to BoxbuyAty, and the update services it starts
 * are run by hand. The screen it opens after the welcome delay is then checked: login on a fresh
 * install, or GuideAty for a stored user, whose token and info are refreshed. Another test loads a
 * top class with no subclasses from the database. launch is shared by both start tests, and
 * printTexts dumps the login screen's visible texts to standard output.
 */
package com.ralnodor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnodor.db.ClassesHelper;
import com.ralnodor.db.DatabaseHelper;
import com.ralnodor.service.UtilIntentService;
import com.ralnodor.tools.ClassManager;
import com.ralnodor.tools.OAuthManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.tools.VersionManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J1: the start, through BoxbuyAty as the launcher starts it. The fresh-install test prints the screen it reaches
 * (the README's start command).
 */
public class StartJobTest extends BackendTestBase {
    /**
     * The Robolectric application, passed to every manager and helper below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launches the launcher activity, runs the services it starts as the host would (their actions go to actions)
     * and returns the screen started once WELCOME_DURING_TIME has passed.
     */
    private Intent launch(List<String> actions) throws Exception {
        // Resolving the launcher through the package manager requires the manifest to name
        // BoxbuyAty as the launcher activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BoxbuyAty.class.getName(), launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(BoxbuyAty.class, launcher).setup().get();
        // onHandleIntent is protected, so it is called by reflection; Robolectric records started
        // services without running them.
        Method handle = UtilIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Each round advances the main looper's clock by this welcome delay, read from the integer
        // resource.
        Duration welcome = Duration.ofMillis(app.getResources().getInteger(R.integer.WELCOME_DURING_TIME));
        Intent[] next = new Intent[1];
        // Each round drains and runs every started service, recording its action. It then checks
        // that no screen opened before this round's delay ran, advances the clock, and takes
        // whatever activity the splash started.
        waitFor("the screen after the splash", () -> {
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                actions.add(service.getAction());
                handle.invoke(Robolectric.buildIntentService(UtilIntentService.class, service).create().get(), service);
            }
            assertNull(shadowOf(splash).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(welcome);
            return (next[0] = shadowOf(splash).getNextStartedActivity()) != null;
        });
        // The splash must close itself once it has handed over.
        assertTrue(splash.isFinishing());
        return next[0];
    }

    /**
     * Walks the tree depth first and appends each shown TextView's text, or its hint when the text
     * is empty, one per line after two spaces. Children of a hidden group are still visited but
     * fail isShown.
     */
    private static void printTexts(View view, StringBuilder out) {
        if (view.isShown() && view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void freshInstallFillsTablesAndOpensLogin() throws Exception {
        List<String> actions = new ArrayList<>();
        Intent next = launch(actions);
        // On a fresh install exactly these three updates run, in this order, with no user info
        // update.
        assertEquals(Arrays.asList(UtilIntentService.ACTION_UPDATE_CLASS, UtilIntentService.ACTION_UPDATE_SCHOOL,
                UtilIntentService.ACTION_UPDATE_VERSION), actions);
        // The tables hold what the backend served: version code 2, three schools and more than one
        // class.
        assertEquals(2, VersionManager.getInstance(app).getVersionInfo().newVersionCode);
        assertEquals(3, SchoolManager.getInstance(app).loadSchoolList().size());
        ClassManager classes = ClassManager.getInstance(app);
        classes.loadClasses();
        assertTrue(classes.getClasses().size() > 1);
        assertEquals(LoginAty.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginAty.class, next).setup().get();
        StringBuilder screen = new StringBuilder("Screen reached: " + login.getClass().getName() + "\n");
        printTexts(login.getWindow().getDecorView(), screen);
        System.out.print(screen);
        // The printed screen must include the login label.
        assertTrue(screen.toString().contains("登录"));
    }

    /** A stored top class with no subclasses loads, with an empty list under it. */
    @Test
    public void topClassWithoutSubclassesLoads() {
        ClassesHelper.ClassesData lone = new ClassesHelper.ClassesData();
        lone.id = "4";
        // Father id 0 marks this as a top class, and no stored class names it as father.
        lone.fatherid = "0";
        lone.groupid = "4";
        lone.name = "其他";
        DatabaseHelper.getInstance(app).helperClass.updateItemClass(new ArrayList<>(Arrays.asList(lone)));
        ClassManager classes = ClassManager.getInstance(app);
        assertEquals(ClassManager.ErrorCode.SUCCEED, classes.loadItemClassesFromDatabase());
        // Loading must still succeed, and give that class an empty subclass list rather than null.
        assertEquals(0, classes.getClasses().get(0).subclass.size());
    }

    @Test
    public void storedUserRefreshesTokenAndUserInfoThenOpensGuide() throws Exception {
        OAuthManager oauth = OAuthManager.getInstance(app);
        // Signing in stores an account and token, which the start then finds.
        assertEquals(OAuthManager.ErrorCode.SUCCED, oauth.getAuthFromInternet("13800000001", "secret01"));
        String oldToken = oauth.getLatestUsr().accessToken;
        // The field is static, so it is cleared through set(null) as after a restart, forcing the
        // start to fetch the info again.
        Field myInfo = UserManager.class.getDeclaredField("myUserExtendedInfo");
        myInfo.setAccessible(true);
        myInfo.set(null, null);

        List<String> actions = new ArrayList<>();
        Intent next = launch(actions);
        // A stored account makes the start also request user info.
        assertTrue(actions.contains(UtilIntentService.ACTION_UPDATE_USERINFO));
        assertEquals("小明", ((UserManager.UserExtendedInfo) myInfo.get(null)).nickname);
        // The start must have refreshed the stored token.
        assertNotEquals(oldToken, OAuthManager.getInstance(app).getLatestUsr().accessToken);
        assertEquals(GuideAty.class.getName(), next.getComponent().getClassName());
    }
}
