/*
 * Exercises the login screen and the screens around it: choosing and deleting saved accounts in
 * the suggestion popup, the password show toggle, wrong and right logins, the look-around entry
 * without an account, the login gate that sends a screen to LoginAty for a result and back, and
 * leaving with two back presses. Accounts come from real logins against the backend or are written
 * straight into the account table. Outcomes are read from toasts, started intents, finishing state
 * and result codes.
 */
package com.ralnodor.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnodor.db.AccountHelper;
import com.ralnodor.db.DatabaseHelper;
import com.ralnodor.db.UserInfoHelper;
import com.ralnodor.tools.OAuthManager;
import com.ralnodor.util.RequireLogin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in with saved accounts (J3), look around (J5), the login gate (J7), exit with a double back press (J8). */
public class LoginJobsTest extends BackendTestBase {

    /** Types the account and clicks the login button. */
    static void logIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.edtTxt_login_usr)).setText(username);
        ((EditText) login.findViewById(R.id.edtTxt_login_psd)).setText(password);
        // Clicking the button, rather than calling OAuthManager, runs the screen's own checks and
        // its handling of the result.
        login.findViewById(R.id.layout_login_log).performClick();
    }

    /** The saved-account rows of the suggestion popup. */
    private static ViewGroup suggestions() {
        // The latest popup of the whole app; a dismissed one counts as absent, so null means no
        // suggestions are showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null || !popup.isShowing() ? null
                : (ViewGroup) popup.getContentView().findViewById(R.id.layout_login_user_more_container);
    }

    private static String row(ViewGroup rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.edtTxt_login_more_user)).getText().toString();
    }

    @Test
    public void logInWithSavedAccountsAndShownPassword() throws Exception {
        OAuthManager oauth = OAuthManager.getInstance(RuntimeEnvironment.getApplication());
        oauth.getAuthFromInternet("13800000001", "secret01");
        Thread.sleep(1100); // the saved accounts are ordered by login time, in seconds
        // The later login sorts first among the saved accounts and is the one the screen fills in.
        oauth.getAuthFromInternet("13800000002", "secret02");
        // Logging out clears the current user but keeps both saved accounts for the list.
        oauth.logout();

        Activity login = Robolectric.buildActivity(LoginAty.class).setup().get();
        waitShown("the last account filled in", () -> "13800000002".equals(text(login, R.id.edtTxt_login_usr)));
        // six saved accounts: the list shows the newest MAXNUM (5)
        for (int i = 1; i <= 4; i++) {
            // Four older accounts are written straight into the table with times 1001 to 1004, far
            // older than the two real logins, making six in all.
            AccountHelper.AccountData older = new AccountHelper.AccountData();
            older.username = "1390000000" + i;
            older.generateTime = 1000 + i;
            DatabaseHelper.getInstance(login).helperAccount.insertAccount(older);
        }
        ((EditText) login.findViewById(R.id.edtTxt_login_usr)).setText("");
        // The box was emptied first, so no prefix filter applies and every saved account
        // qualifies.
        login.findViewById(R.id.layout_login_user_choose).performClick();
        waitShown("five accounts suggested", () -> suggestions() != null && suggestions().getChildCount() == 5);
        // Newest first: the two real logins, then the seeded account with time 1004; the one with
        // time 1001 is sixth and left out.
        assertEquals(Arrays.asList("13800000002", "13800000001", "13900000004"),
                Arrays.asList(row(suggestions(), 0), row(suggestions(), 1), row(suggestions(), 2)));
        ((EditText) login.findViewById(R.id.edtTxt_login_usr)).setText("1380");
        // A prefix narrows the popup to the accounts starting with it, leaving the two real ones.
        waitShown("both accounts suggested", () -> suggestions() != null && suggestions().getChildCount() == 2);
        assertEquals(Arrays.asList("13800000002", "13800000001"), Arrays.asList(row(suggestions(), 0), row(suggestions(), 1)));

        // Deleting a row removes that account, closes the popup and reports the removal in a
        // toast.
        suggestions().getChildAt(0).findViewById(R.id.layout_login_user_delete).performClick();
        waitShown("the deleted account gone", () -> suggestions() == null);
        assertEquals("成功移除用户记录：13800000002", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.layout_login_user_choose).performClick();
        waitShown("one account left", () -> suggestions() != null && suggestions().getChildCount() == 1);
        // Picking a row fills the username box and closes the popup.
        suggestions().getChildAt(0).findViewById(R.id.layout_login_user_more_item).performClick();
        assertEquals("13800000001", text(login, R.id.edtTxt_login_usr));
        assertNull(suggestions());

        login.findViewById(R.id.layout_login_password_show).performClick();
        // The show control switches the password box to visible text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) login.findViewById(R.id.edtTxt_login_psd)).getInputType());

        // A wrong password keeps the screen open, starts nothing and shows the refusal toast.
        logIn(login, "13800000001", "wrong-password");
        waitShown("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        logIn(login, "13800000001", "secret01");
        // A correct login finishes LoginAty and opens GuideAty without the GO_FOR_LOOK flag.
        waitShown("the guide", () -> login.isFinishing());
        Intent guide = shadowOf(login).getNextStartedActivity();
        assertEquals(GuideAty.class.getName(), guide.getComponent().getClassName());
        assertEquals(0, guide.getFlags() & GuideAty.GO_FOR_LOOK);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // getLatestUsr now names the account just used.
        assertEquals("13800000001", oauth.getLatestUsr().username);
    }

    /** The user info stored at each login is found again by a list of usernames. */
    @Test
    public void storedUsersAreFoundByTheirUsernames() {
        // Each login stores that user's info; of the three names asked for, only the two who
        // logged in are found.
        login("13800000001", "secret01");
        login("13800000002", "secret02");
        List<UserInfoHelper.UserData> users = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).helperUserInfo
                .selectUserByUsername(new ArrayList<>(Arrays.asList("13800000001", "13800000002", "13800000003")));
        assertEquals(2, users.size());
    }

    @Test
    public void lookAroundOpensGuideWithoutAccount() {
        Activity login = Robolectric.buildActivity(LoginAty.class).setup().get();
        // Look around finishes LoginAty and starts GuideAty with the GO_FOR_LOOK flag set, with no
        // login.
        login.findViewById(R.id.layout_login_look).performClick();
        Intent guide = shadowOf(login).getNextStartedActivity();
        assertEquals(GuideAty.class.getName(), guide.getComponent().getClassName());
        assertEquals(GuideAty.GO_FOR_LOOK, guide.getFlags() & GuideAty.GO_FOR_LOOK);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginGateReturnsToTheAskingScreen() throws Exception {
        // TradeAty, opened with nobody logged in, shows the gate's dialog.
        TradeAty trades = Robolectric.buildActivity(TradeAty.class).setup().get();
        waitShown("the gate's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录，请先登录", shadowOf(dialog).getMessage());
        // The positive button starts LoginAty for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(trades).getNextStartedActivityForResult();
        assertEquals(LoginAty.class.getName(), asked.intent.getComponent().getClassName());
        // The same intent also appears in the plain queue of started activities.
        assertEquals(asked.intent, shadowOf(trades).getNextStartedActivity());

        // LoginAty is started from the gate's intent, which makes it return a result instead of
        // opening GuideAty.
        Activity login = Robolectric.buildActivity(LoginAty.class, asked.intent).setup().get();
        logIn(login, "13800000002", "secret02");
        waitShown("the login to return", login::isFinishing);
        // RESULT_OK with no next activity: a gated login goes back to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getNextStartedActivity());

        // receiveResult hands the login's result to TradeAty as onActivityResult, after which its
        // list shows the logged-in user's trades.
        shadowOf(trades).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The first pager page is found by the tag FragmentPagerAdapter gives its fragments,
        // "android:switcher:" + pager id + ":" + position.
        RecyclerView bought = (RecyclerView) trades.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager_trade + ":0").getView()
                .findViewById(R.id.recycler_trade_list);
        // Waits until the bought list's first row shows the expected trade title.
        waitShown("my trade", () -> bought.getChildCount() > 0 && "围城".equals(((TextView) bought.getChildAt(0)
                .findViewById(R.id.txt_trade_list_item_title)).getText().toString()));
    }

    private static void back(Activity activity) {
        // A down and an up event together make one back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void doubleBackExitsTheApp() throws Exception {
        Activity guide = Robolectric.buildActivity(GuideAty.class).setup().get();
        // The first press only warns with a toast and leaves the screen open.
        back(guide);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(guide.isFinishing());
        back(guide);
        // A second press right after the first finishes the screen.
        assertTrue(guide.isFinishing());

        // RegisterAty, started before LoginAty, is finished by the same double back press.
        Activity register = Robolectric.buildActivity(RegisterAty.class).setup().get();
        Activity login = Robolectric.buildActivity(LoginAty.class).setup().get();
        back(login);
        assertFalse(login.isFinishing());
        back(login);
        assertTrue(login.isFinishing());
        assertTrue(register.isFinishing());
        // LoginAty leaves with RequireLogin.RESULT_LOGIN_BACK, so a caller waiting on the result
        // sees a back-out rather than RESULT_OK.
        assertEquals(RequireLogin.RESULT_LOGIN_BACK, shadowOf(login).getResultCode());
    }
}
