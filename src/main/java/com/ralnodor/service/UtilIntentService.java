/*
 * Runs small background refresh jobs chosen by the intent action: category, school and version
 * data from the network, and the current user's token and profile. Each action maps to calls on
 * singleton managers, whose returned results are not checked here. A null intent or an unknown
 * action does nothing. Intents are handled one at a time on the IntentService worker thread.
 */
package com.ralnodor.service;

import android.app.IntentService;
import android.content.Intent;

import com.ralnodor.tools.ClassManager;
import com.ralnodor.tools.OAuthManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.tools.VersionManager;

/**
 * 这是小功能类 —— IntentService
 *
 */
public class UtilIntentService extends IntentService{
    /**
     * Callers put one of these four strings in the intent's action to pick the job.
     */
    public static final String ACTION_UPDATE_CLASS = "action_update_class";
    public static final String ACTION_UPDATE_SCHOOL = "action_update_school";
    public static final String ACTION_UPDATE_VERSION = "action_update_version";
    public static final String ACTION_UPDATE_USERINFO = "action_update_userinfo";

    public UtilIntentService(){
        super("UtilIntentService");
    }

    private Intent intent;

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ){
            final String action = intent.getAction();

            // The checks are independent, but an action string can equal at most one constant, so
            // at most one job runs per intent.
            if ( ACTION_UPDATE_CLASS.equals(action) ){
                updateClass();
            }

            if ( ACTION_UPDATE_SCHOOL.equals(action) ){
                updateSchool();
            }

            if ( ACTION_UPDATE_VERSION .equals(action) ){
                updateVersion();
            }

            if ( ACTION_UPDATE_USERINFO .equals(action) ){
                updateMyUserInfo();
            }
        }
    }

    private void updateClass(){
        ClassManager.getInstance(this).updateClassesInfoFromHttp();
    }

    private void updateSchool(){
        SchoolManager.getInstance(this).updateSchoolsInfoFromHttp();
    }

    private void updateVersion(){
        VersionManager.getInstance(this).updateVersionInfoFromHttp();
    }

    private void updateMyUserInfo(){
        OAuthManager oAuthManager = OAuthManager.getInstance(this);
        // The token of the latest user is refreshed first. The user info refresh runs only after
        // that call returns.
        oAuthManager.refreshToken( oAuthManager.getLatestUsr() );

        UserManager userManager = UserManager.getInstance(this);
        userManager.refreshMyUserInfo();
    }
}
