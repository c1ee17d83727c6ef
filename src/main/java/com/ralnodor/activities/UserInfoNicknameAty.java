/*
 * Lets the user edit a nickname and save it from the toolbar's right-hand button. onCreate wires
 * the views, adds the activity to the application's list and reads an extended user-info object
 * from the launching intent's extras. A save tap reads the text on the UI thread and sends it
 * through UserManager on a new worker thread. That thread refreshes the user info only on success,
 * then posts the outcome back through a Handler made on the UI thread, where a toast shows the
 * result and the screen closes on success.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.WindowsController;

public class UserInfoNicknameAty extends Activity {
    /**
     * Created in onCreate on the UI thread, so runnables posted to it from the worker thread run
     * on the UI thread, where views and the toast may be used.
     */
    private Handler handler;
    private Toast toast;
    private Toolbar toolbar;
    private View layoutSubmit;
    private TextView txtTitle;
    private EditText txtContent;
    private TextView txtSubmit;
    private Bundle bundle;
    private UserManager userManager;
    private UserManager.UserExtendedInfo userExtendedInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_nickname);

        //set indicator
        WindowsController.setBackIcon(this);
        ((MyApplication)getApplication()).addActivity(this);
        handler = new Handler();
        // One toast is reused for every message; its text is set just before each show.
        toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);

        //layout initialize
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        layoutSubmit = toolbar.findViewById(R.id.layout_toolbar_right);
        layoutSubmit.setOnClickListener(new OnSubmitClickListener());
        // The right-hand toolbar area acts as this screen's save button, so it is made visible
        // here.
        layoutSubmit.setVisibility(View.VISIBLE);
        txtTitle = (TextView)findViewById(R.id.txt_toolbar_title);
        txtTitle.setText(getResources().getString(R.string.title_activity_user_info_nickname));
        txtContent = (EditText)findViewById(R.id.txt_userinfo_nickname_content);
        txtSubmit = (TextView)layoutSubmit.findViewById(R.id.txt_toolbar_right);
        txtSubmit.setText("保存");

        userManager = UserManager.getInstance(this);

        //bundle initialize
        Intent intent = getIntent();
        bundle = intent.getExtras();
        // Extras may be absent, in which case userExtendedInfo stays null.
        if(intent != null && bundle != null){
            // The sender must store a UserManager.UserExtendedInfo under this key, or the cast
            // throws ClassCastException.
            userExtendedInfo = (UserManager.UserExtendedInfo)bundle.get(MyApplication.BUNDLE_USERINFO_EXTENDED);
            if(userExtendedInfo == null){

            }
        }
    }

    private class OnSubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Read on the UI thread before the worker starts, because views must not be touched
            // from a background thread; the text is sent exactly as typed, even when empty.
            final String nickname = txtContent.getText().toString();

            //proceed in worker thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //submit nickname to server
                    final ErrorBase.ErrorCode errorCode = userManager.setAccountNickname(nickname);
                    if(errorCode == ErrorBase.ErrorCode.SUCCEED){
                        // Runs before the result is posted, so the UI callback only runs after the
                        // refresh has returned.
                        userManager.refreshMyUserInfo();
                    }

                    //relay result to UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(errorCode == ErrorBase.ErrorCode.SUCCEED) {
                                toast.setText("昵称设置成功！");
                                toast.show();
                                // Closing only on success leaves the typed text in place, so the
                                // user can retry after an error.
                                finish();
                            }else{
                                // The failure text comes from UserManager and is read on the UI
                                // thread after the call has returned.
                                toast.setText(userManager.getErrMsg());
                                toast.show();
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
