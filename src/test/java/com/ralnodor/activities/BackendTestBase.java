/*
 * Gives every job test a freshly started Backend and a clean set of app singletons, along with the
 * helpers the tests share. Before each test it uses reflection to clear the static, non-final
 * fields of the listed manager classes whose type is the class itself or a class nested in it. No
 * instance or cached user therefore carries over between tests in one sandbox; then it starts the
 * Backend, and after each test it stops it. The helpers drive Robolectric's main looper, because
 * results reach the screens through it, and they read views and started intents.
 */
package com.ralnodor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralnodor.stub.Backend;
import com.ralnodor.tools.OAuthManager;
import com.ralnodor.tools.UserManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Base of the job tests: a fresh backend stand-in and fresh app singletons for every test; the
 * screens' Toast.makeText(context, null, ...) taken as Android takes it (NullTextToast).
 */
@RunWith(BoxRobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = NullTextToast.class)
public abstract class BackendTestBase {
    /** Classes whose static instance (and cache) outlives a test inside one sandbox. */
    private static final String[] SINGLETONS = {
            "com.ralnodor.db.DatabaseHelper", "com.ralnodor.tools.OAuthManager",
            "com.ralnodor.tools.ImageManager", "com.ralnodor.tools.RegisterManager",
            "com.ralnodor.tools.UserManager", "com.ralnodor.tools.FollowManager",
            "com.ralnodor.tools.VersionManager", "com.ralnodor.tools.SchoolManager",
            "com.ralnodor.tools.MailManager", "com.ralnodor.tools.ExhibitionManager",
            "com.ralnodor.tools.ItemManager", "com.ralnodor.tools.ClassManager",
            "com.ralnodor.tools.UploadManager", "com.ralnodor.tools.SchoolAuthManager",
            "com.ralnodor.tools.TradeManager", "com.ralnodor.tools.SearchManager"};

    /**
     * Started anew in startBackend and stopped in stopBackend; subclasses use its store to seed
     * data and to check what the screens changed.
     */
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Clearing happens before Backend.start, so the first getInstance in a test builds a new
        // manager instead of reusing the previous test's one.
        for (String name : SINGLETONS) {
            Class<?> singleton = Class.forName(name);
            // getDeclaredFields sees only the fields the class itself declares; final statics are
            // skipped, since Field.set refuses to write them.
            for (Field field : singleton.getDeclaredFields()) {
                Class<?> type = field.getType();
                // the instance, and a cache such as UserManager's user
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (type == singleton || type.getEnclosingClass() == singleton)) {
                    // The fields may be private, so access is opened first; for a static field the
                    // receiver passed to set is ignored, hence null.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds; the app's worker threads post to it. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A fixed 15-second budget on the wall clock; each round idles the looper, checks, then
        // sleeps 20 ms so the worker threads get time, about 750 rounds at most.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Boolean.TRUE.equals counts a null answer as false instead of failing on unboxing.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so reaching the deadline ends the test here.
        fail("timed out waiting for " + what);
    }

    /** Logs in as LoginAty does: the token, then the user's info. */
    protected static void login(String username, String password) {
        assertEquals(OAuthManager.ErrorCode.SUCCED,
                OAuthManager.getInstance(RuntimeEnvironment.getApplication()).getAuthFromInternet(username, password));
        UserManager.getInstance(RuntimeEnvironment.getApplication()).refreshMyUserInfo();
    }

    /** waitFor, moving the main looper's clock on, so that delayed posts and animations run too. */
    protected static void waitShown(String what, final Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            // Each round moves the looper clock 100 ms, so a post delayed by one second runs after
            // about ten rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** The text of the TextView with that id, null when there is none. */
    protected static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view of that id that is not a TextView fails the cast with ClassCastException.
        return view == null ? null : view.getText().toString();
    }

    protected static String text(Activity activity, int id) {
        // Searching from the decor view also finds views outside the content view, such as a
        // toolbar.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The next activity that from started, which must be of the expected class. */
    protected static Intent next(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is returned once; if nothing was started, intent is null and the next line
        // throws NullPointerException rather than failing an assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
