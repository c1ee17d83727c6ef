/*
 * Drives registration end to end under Robolectric against the backend from BackendTestBase. The
 * login screen starts RegisterAty for a result. The test then reads the captcha and SMS codes the
 * backend issued, offers a wrong SMS code and then the right one. Finally it hands the register
 * screen's result back to the login screen and logs in with the new account. Each step waits with
 * waitShown for the screen's reply before going on, because the screens answer from background
 * work.
 */
package com.ralnodor.activities;

import static com.ralnodor.activities.LoginJobsTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.RegisterManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J4: registering from the login screen, then logging in with the new account. */
public class RegisterJobsTest extends BackendTestBase {

    /**
     * Sets the text of the EditText with the given id; the cast throws ClassCastException if the
     * id belongs to another view type.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registerThenLogInWithTheNewAccount() throws Exception {
        Activity login = Robolectric.buildActivity(LoginAty.class).setup().get();
        login.findViewById(R.id.layout_login_reg).performClick();
        // Keeping this record lets the test later deliver the register result to the same request,
        // with the intent that started it.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // The controller is kept, not only the activity, so the finished screen can later be taken
        // through pause, stop and destroy.
        ActivityController<RegisterAty> screen = Robolectric.buildActivity(RegisterAty.class, asked.intent).setup();
        Activity register = screen.get();
        ImageView captcha = (ImageView) register.findViewById(R.id.img_register_capthcha_image);
        // The captcha text is taken from the backend, not from the image, so the wait needs both
        // the image visible and a code issued.
        waitShown("the captcha", () -> captcha.getVisibility() == View.VISIBLE && backend.lastCode("captcha") != null);

        type(register, R.id.edtTxt_register_phone, "13900000009");
        type(register, R.id.edtTxt_register_capthcha_image, backend.lastCode("captcha"));
        register.findViewById(R.id.layout_register_capthcha_message).performClick();
        // the SMS, and the code request's reply read (the session's one connection is free again)
        waitShown("the SMS", () -> backend.lastCode("sms") != null
                && "验证码已发送".equals(RegisterManager.getInstance(register).getStrErrMsg()));
        // find() must be called before group(), which would otherwise throw IllegalStateException;
        // it takes the first run of six letters or digits.
        Matcher sms = Pattern.compile("[a-zA-Z0-9]{6}").matcher(backend.lastCode("sms")); // as RegisterAty reads it
        sms.find();
        String code = sms.group();

        type(register, R.id.edtTxt_register_psd, "secret09");
        // Tapping the show toggle must switch the password field to a visible text input type.
        register.findViewById(R.id.layout_register_password_show).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) register.findViewById(R.id.edtTxt_register_psd)).getInputType());
        register.findViewById(R.id.layout_register_agreement_image).performClick();
        // The code typed always differs from the real one: if the SMS code is 000000, then 111111
        // is used instead.
        type(register, R.id.edtTxt_register_vcode_message, code.equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.layout_register_reg).performClick();
        waitShown("the wrong code refused", () -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must leave the screen open so the user can try again.
        assertFalse(register.isFinishing());

        type(register, R.id.edtTxt_register_vcode_message, code);
        register.findViewById(R.id.layout_register_reg).performClick();
        waitShown("registered", register::isFinishing);
        assertEquals(MyApplication.RESULT_REGISTER_OK, shadowOf(register).getResultCode());
        assertNotNull(backend.store.userByName("13900000009"));
        screen.pause().stop().destroy(); // it no longer watches the SMS inbox
        // After destroy, no content observer may remain registered for the SMS URI.
        assertTrue(shadowOf(register.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());

        // Delivers the result as the system would: the request's intent, the result code and the
        // result intent RegisterAty set, from which the login fields are then filled.
        shadowOf(login).receiveResult(asked.intent, MyApplication.RESULT_REGISTER_OK, shadowOf(register).getResultIntent());
        assertEquals("13900000009", text(login, R.id.edtTxt_login_usr));
        assertEquals("secret09", text(login, R.id.edtTxt_login_psd));
        // A successful login is expected to finish the login screen and start GuideAty.
        logIn(login, "13900000009", "secret09");
        waitShown("the guide", login::isFinishing);
        Intent guide = shadowOf(login).getNextStartedActivity();
        assertEquals(GuideAty.class.getName(), guide.getComponent().getClassName());
    }
}
