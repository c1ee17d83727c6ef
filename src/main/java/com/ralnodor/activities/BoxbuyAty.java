/*
 * Shows the launch screen for at least a configured time while background updates start, then
 * opens either the login screen or the guide screen. onCreate starts three update actions on
 * UtilIntentService and a worker thread that loads the class list, refetching over HTTP when it is
 * empty, and then asks OAuthManager for the last user. The worker posts one navigation to the
 * main-thread handler, delayed by whatever remains of the welcome duration. onDestroy clears that
 * handler, so a splash left early opens nothing.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.ralnodor.application.MyApplication;
import com.ralnodor.service.UtilIntentService;
import com.ralnodor.tools.ClassManager;
import com.ralnodor.tools.OAuthManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.VersionManager;
import com.ralnodor.util.WindowsController;

import java.util.ArrayList;

/**
 * 开屏页面
 */

public class BoxbuyAty extends Activity {

    ClassManager classManager ;
    SchoolManager schoolManager ;
    VersionManager versionManager ;
    Toast toast ;
    Handler handler ;

    /**
     * One toast object is reused, so a new message replaces the text of the previous one rather
     * than stacking another toast.
     */
    private void error(String msg)
    {
        toast.setText(msg);
        toast.show();

        usrLogin() ;
        BoxbuyAty.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PushManager.getInstance().initialize(this.getApplicationContext());

        ((MyApplication)getApplication()).addActivity(this);
        setContentView(R.layout.activity_boxbuy);
        // The start time is taken before the services and the worker thread begin, so their
        // running time counts toward the welcome duration rather than adding to it.
        final long startTime =  System.currentTimeMillis() ;
        final long lastTime = getResources().getInteger(R.integer.WELCOME_DURING_TIME);

        WindowsController.setTranslucentWindows(this);


        // Handler() binds to the looper of the thread running onCreate, which is the UI thread, so
        // the delayed navigation posted from the worker later runs there.
        toast = Toast.makeText(this,null,Toast.LENGTH_SHORT);
        handler = new Handler();
        classManager = ClassManager.getInstance(this);
        schoolManager = SchoolManager.getInstance(this) ;
        versionManager = VersionManager.getInstance(this) ;

//        http请求各种信息
        startService(new Intent(this,UtilIntentService.class).setAction("action_update_class"));
        startService(new Intent(this,UtilIntentService.class).setAction("action_update_school"));
        startService(new Intent(this,UtilIntentService.class).setAction("action_update_version"));


//        读取数据库
        new Thread(new Runnable() {
            @Override
            public void run() {
//                更新班级信息
                classManager.loadClasses();
                ArrayList<ClassManager.ClassInfo> classList = classManager.getClasses();
                // Null and empty are treated alike. Either one blocks this worker on an HTTP
                // refresh and a reload before the user check, which lengthens the splash only if
                // the work outlasts the welcome duration.
                if(classList == null ||classList.size() == 0)
                {
                    classManager.updateClassesInfoFromHttp();
                    classManager.loadClasses();
                }

                OAuthManager oauth = OAuthManager.getInstance(BoxbuyAty.this);
                oauth.getLatestUsr() ;
                // Only the SUCCED code counts as a known user; any other code from getLatestUsr
                // sends the splash to login.
                final boolean hasLatestUser = oauth.getErrorCode() == OAuthManager.ErrorCode.SUCCED ;
                if(hasLatestUser)
                {
//                  执行更新操作
                    startService(new Intent(BoxbuyAty.this,UtilIntentService.class).setAction("action_update_userinfo"));
                }


                // Example of the remaining delay: with a 3000 ms duration and 1200 ms spent since
                // startTime, the result is 1800 ms. If the work took 3500 ms the result is -500,
                // which Math.max clamps to 0, so navigation runs at once.
                final long lastTimeTotal = lastTime + startTime - System.currentTimeMillis();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!hasLatestUser)
                            usrLogin() ;
                        else
                        {
                            enterGuide() ;
                        }
                    }
                },Math.max(0,lastTimeTotal));
            }
        }).start();
    }

    /**
     * Leaving the splash before the delayed navigation fires drops it, so no screen opens after.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void usrLogin()
    {
        Intent intent = new Intent() ;
        intent.setClass(this,LoginAty.class);
        startActivity(intent);
        BoxbuyAty.this.finish();
        // overridePendingTransition takes effect only right after startActivity or finish, so it
        // comes last and sets a fade for the switch.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    public void enterGuide()
    {
        Intent intent = new Intent() ;
        intent.setClass(this,GuideAty.class);
        startActivity(intent);
        BoxbuyAty.this.finish();
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
}
