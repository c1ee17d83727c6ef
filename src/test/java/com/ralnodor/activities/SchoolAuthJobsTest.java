/*
 * Covers campus authentication. A new user reaches SchoolAuthAty from the profile's info page, and
 * a wrong captcha is refused. A fresh captcha then succeeds, and the new state shows on the info
 * page and lets the user publish. A second test submits before any data has arrived and expects
 * the not-loaded message. Helpers from UploadJobsTest log in and drive the publish form, and
 * waitToast from DetailsJobsTest waits for a toast text.
 */
package com.ralnodor.activities;

import static com.ralnodor.activities.DetailsJobsTest.waitToast;
import static com.ralnodor.activities.UploadJobsTest.fill;
import static com.ralnodor.activities.UploadJobsTest.form;
import static com.ralnodor.activities.UploadJobsTest.loggedIn;
import static com.ralnodor.activities.UploadJobsTest.says;
import static com.ralnodor.activities.UploadJobsTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.application.MyApplication;
import com.ralnodor.stub.Store;
import com.ralnodor.tools.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Campus authentication from my profile, then publishing (J24). */
public class SchoolAuthJobsTest extends BackendTestBase {

    /** Waits for a captcha other than the one given, as the screen shows it. */
    private String captcha(SchoolAuthAty auth, String shown) throws Exception {
        ImageView image = (ImageView) auth.findViewById(R.id.img_schoolauth_capthcha);
        // Passing the code already seen makes the wait skip it: only a different issued code whose
        // image is drawn counts. With null, any issued captcha qualifies.
        waitShown("a new captcha", () -> backend.lastCode("captcha") != null && !backend.lastCode("captcha").equals(shown)
                && image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
        return backend.lastCode("captcha");
    }

    /**
     * The account values are the same on every call, so the two commits in the first test differ
     * only in the captcha.
     */
    private static void commit(SchoolAuthAty auth, String captcha) {
        ((TextView) auth.findViewById(R.id.edtTxt_schoolauth_username)).setText("1200010001");
        ((TextView) auth.findViewById(R.id.edtTxt_schoolauth_password)).setText("pku123");
        ((TextView) auth.findViewById(R.id.edtTxt_schoolauth_capthcha)).setText(captcha);
        auth.findViewById(R.id.btn_schoolauth_commit).performClick();
    }

    @Test
    public void freshAccountAuthenticatesAndPublishesAWrongCaptchaIsRefused() throws Exception {
        // The same store object is read afterwards, so its schoolid and authstate show what the
        // backend recorded.
        Store.User user = backend.store.addUser("13900000008", "secret08", "13900000008");
        // loggedIn signs this account in and returns the publish form intent used at the end of
        // the test.
        Intent publish = loggedIn("13900000008", "secret08");
        UserAty me = Robolectric.buildActivity(UserAty.class).setup().get();
        waitShown("my page", () -> "13900000008".equals(text(me, R.id.txt_user_nickname)));
        me.findViewById(R.id.img_user_userinfo_setting).performClick();
        ActivityController<UserInfoAty> controller = Robolectric.buildActivity(UserInfoAty.class,
                shadowOf(me).getNextStartedActivity()).setup();
        UserInfoAty info = controller.get();
        waitShown("my state", () -> "未认证".equals(text(info, R.id.txt_userinfo_auth)));
        info.findViewById(R.id.layout_userinfo_auth).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        // The info page passes the school id as a string extra; the user's school is 1, whose
        // title later reads 北京大学.
        assertEquals("1", intent.getStringExtra(MyApplication.BUNDLE_SCHOOLID));
        // The info page is paused while the auth screen is in front, and resumed after success so
        // it can show the new state.
        controller.pause();
        SchoolAuthAty auth = Robolectric.buildActivity(SchoolAuthAty.class, intent).setup().get();
        String first = captcha(auth, null);
        assertEquals("北京大学", text(auth, R.id.txt_schoolauth_title));
        assertEquals("1", user.schoolid);

        auth.findViewById(R.id.layout_schoolauth_password_show).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((TextView) auth.findViewById(R.id.edtTxt_schoolauth_password)).getInputType());
        // A captcha other than the issued one must be refused with a toast, leave authstate at 0
        // and keep the screen open.
        commit(auth, "abcd");
        waitToast("验证码错误");
        assertEquals(0, user.authstate);
        assertFalse(auth.isFinishing());

        // The refused commit makes the screen show another captcha, so the test waits for a code
        // other than first and submits that.
        commit(auth, captcha(auth, first));
        waitToast("认证成功");
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(1, user.authstate);
        // Resuming the paused info page must bring its label to the authenticated state with the
        // school's name.
        controller.resume();
        waitShown("the new state", () -> "已认证(北京大学)".equals(text(info, R.id.txt_userinfo_auth)));

        // With the account authenticated, the publish form now accepts an item.
        UploadAty upload = form(publish);
        fill(upload, "机械键盘");
        assertEquals("上传成功！", says(send(upload)));
    }

    /** From the publish form's 校园认证 bar on a slow backend, before my info and the school's rules have come. */
    @Test
    public void fromThePublishFormBeforeAnythingLoadedTheBarAndTheSubmitAnswer() throws Exception {
        Intent publish = loggedIn("13800000002", "secret02");
        // Clearing the cached user info makes the publish form and auth screen start without it.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).clearMyUserInfo(); // the app started again
        // The screens are built and the commit made inside the block, so the commit lands before
        // the user info or school rules can arrive. The toast is awaited only after the lock is
        // released.
        synchronized (backend) { // the stand-in answers nothing meanwhile
            UploadAty upload = Robolectric.buildActivity(UploadAty.class, publish).setup().get();
            upload.findViewById(R.id.layout_upload_authorise).performClick();
            SchoolAuthAty auth = Robolectric.buildActivity(SchoolAuthAty.class, next(upload, SchoolAuthAty.class)).setup().get();
            commit(auth, "");
        }
        // SchoolAuthAty must answer the early commit with this message.
        waitToast("学校信息未加载，请稍后重试");
    }
}
