/*
 * Lets a logged-in user verify a school account. On every resume a worker thread loads the latest
 * chosen school, its auth rules and its info, then posts to the main thread to set the title and,
 * when required, show and fetch a captcha. Captcha images are fetched on a worker thread and
 * delivered through ImgHander, which swaps the spinner back for the image. Submitting copies the
 * three fields on the main thread, sends them from a worker thread and posts the outcome back:
 * failure shows the error and fetches a new captcha, while success returns RESULT_OK and finishes.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.SchoolAuthManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.util.RequireLogin;
import com.ralnodor.util.WindowsController;

/**
 * 校园认证界面
 *
 */
public class SchoolAuthAty extends Activity {

    private Toolbar toolbar;

    private TextView txtTitle;
    private EditText edtTxtUsername;
    private EditText edtTxtPassword;
    private View layoutPasswordShow;
    private View layoutSchoolChange;
    private EditText edtTxtCapthcha;
    private View layoutSubmit;
    private View layoutCapthcha;
    private ProgressBar progressBar;

    private ImageView imgCapthcha;
    /**
     * Receives captcha bitmaps from the worker started by refreshCapthcha; it is created on the
     * main thread in onCreate, so handleMessage runs on the UI thread.
     */
    private Handler imgHander;
    /**
     * Main-thread handler that the worker threads use to post every UI change.
     */
    private Handler handler;
    private SchoolManager schoolManager;
    private SchoolAuthManager schoolAuthManager;
    /**
     * Written by initData's worker thread and read by the submit listener, which checks it for
     * null before using it.
     */
    private SchoolAuthManager.AuthAbility authAbility;
    private SchoolManager.SchoolInfo schoolInfo;
    private Toast toast;
    /**
     * Refreshed by initData on each resume and passed to setAccountSchool before each captcha
     * fetch.
     */
    private String schoolid;
    private ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MyApplication)getApplication()).addActivity(this);
        setContentView(R.layout.activity_school_auth);
        WindowsController.setBackIcon(this);
        RequireLogin requireLogin=new RequireLogin(this);
        requireLogin.checkLogin(null);
        
        schoolAuthManager=SchoolAuthManager.getInstance(this);
        schoolManager=SchoolManager.getInstance(this);
        
        progressBar=(ProgressBar)findViewById(R.id.prg_schoolauth_wait);
        edtTxtUsername=(EditText)findViewById(R.id.edtTxt_schoolauth_username);
        edtTxtPassword=(EditText)findViewById(R.id.edtTxt_schoolauth_password);
        imgCapthcha=(ImageView)findViewById(R.id.img_schoolauth_capthcha);
        layoutPasswordShow=findViewById(R.id.layout_schoolauth_password_show);
        layoutPasswordShow.setOnClickListener(new OnPasswordShowClickListener());

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        TextView txt=(TextView)toolbar.findViewById(R.id.txt_toolbar_title);
        txt.setText(getString(R.string.title_activity_school_auth));
        txtTitle=(TextView)findViewById(R.id.txt_schoolauth_title);

        // One toast is reused for every message, so a new setText and show replaces the current
        // text instead of queuing another toast.
        toast=Toast.makeText(this, null, Toast.LENGTH_SHORT);
        layoutCapthcha=findViewById(R.id.layout_schoolauth_capthcha);
        edtTxtCapthcha=(EditText)findViewById(R.id.edtTxt_schoolauth_capthcha);

        layoutSubmit=findViewById(R.id.btn_schoolauth_commit);

        layoutSchoolChange=findViewById(R.id.layout_schoolauth_school);
        layoutSchoolChange.setOnClickListener(new OnSchoolChangeClickListener());

        handler=new Handler();

        imgHander=new ImgHander();
        imgCapthcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCapthcha();
            }
        });

        layoutSubmit.setOnClickListener(new OnSubmitClickLisenter());

        progressDialog=new ProgressDialog(this);
        // Not cancelable, so it stays up while the submit worker runs; both result branches
        // dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("正在提交验证");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so coming back from SchoolAty after
        // switching school reloads the rules, title and captcha for the new school.
        initData();
    }

    /**
     * Hides the image and shows the spinner until ImgHander gets a message, then the reverse; the
     * school is set before the request so the image matches the current school.
     */
    private void refreshCapthcha(){
        imgCapthcha.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                schoolAuthManager.setAccountSchool(schoolid);
                schoolAuthManager.showCapthcha(imgHander);
            }
        }).start();
    }

    private void initData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                schoolid=schoolManager.getLatestSchool();
                authAbility=schoolAuthManager.getAuthAbility(schoolid);
                schoolInfo=schoolManager.loadSchool(schoolid);
                // Checks the manager's last error code after the calls above; results are posted
                // because this runs off the main thread.
                if(SchoolAuthManager.ErrorCode.SUCCEED!=schoolAuthManager.getErrorCode()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast.setText(schoolAuthManager.getErrMsg());
                            toast.show();
                        }
                    });
                }
                else{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            txtTitle.setText(schoolInfo.nameCh+authAbility.webName);
                            // Schools that need a captcha get the row shown and a first image
                            // fetched at once; otherwise the row is hidden.
                            if(true==authAbility.needCapthcha){
                                layoutCapthcha.setVisibility(View.VISIBLE);
                                refreshCapthcha();
                            }
                            else{
                                layoutCapthcha.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private class OnPasswordShowClickListener implements View.OnClickListener{

        /**
         * Starts masked; each click flips it and mirrors it in the toggle view's selected state.
         */
        private boolean isShow=false;
        @Override
        public void onClick(View v) {
            isShow=!isShow;
            layoutPasswordShow.setSelected(isShow);
            if(isShow==true){
                // The visible-password variation shows the characters while keeping the field a
                // single-line text input.
                edtTxtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            else{
                // Masks the characters again.
                edtTxtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    private class OnSchoolChangeClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Intent intent=new Intent(SchoolAuthAty.this, SchoolAty.class);
            // Started without waiting for a result; the new school is picked up by onResume
            // through initData.
            startActivity(intent);
        }
    }

    private class ImgHander extends Handler{

        @Override
        public void handleMessage(Message msg) {
            // A null object means the fetch produced no image, so a placeholder replaces any
            // earlier captcha instead of leaving it on screen.
            if(msg.obj!=null){
                imgCapthcha.setImageBitmap((Bitmap)msg.obj);
            }
            else{
                imgCapthcha.setImageResource(R.drawable.default_white);
            }
            progressBar.setVisibility(View.GONE);
            imgCapthcha.setVisibility(View.VISIBLE);
            super.handleMessage(msg);
        }
    }

    private class OnSubmitClickLisenter implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Nothing is sent before the school's rules have loaded (or when they failed to load).
            if(authAbility==null){
                toast.setText("学校信息未加载，请稍后重试");
                toast.show();
                return;
            }
            progressDialog.show();
            // The fields are read here on the main thread, and the worker only uses these final
            // copies.
            final String password=edtTxtPassword.getText().toString();
            final String username=edtTxtUsername.getText().toString();
            final String capthcha=edtTxtCapthcha.getText().toString();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 提交认证，开启线程验证
                    schoolAuthManager.addAuthenticationApply(1, password, null, null, username, password, capthcha, authAbility.needCapthcha);
                    // 如果认证失败
                    if (schoolAuthManager.getErrorCode() != SchoolAuthManager.ErrorCode.SUCCEED) {
                        // Both branches post to the main thread because the dialog, the toast and
                        // finish must run there.
                        SchoolAuthAty.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                SchoolAuthAty.this.toast.setText(schoolAuthManager.getErrMsg());
                                SchoolAuthAty.this.toast.show();
                                // Fetches a new captcha for the next attempt.
                                refreshCapthcha();
                            }
                        });

                    } else {
                        SchoolAuthAty.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                SchoolAuthAty.this.toast.setText("认证成功");
                                SchoolAuthAty.this.toast.show();
                                // Lets the activity that started this one for a result see that
                                // verification succeeded.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
