/*
 * Acts as the app's Application object, exposing fixed bundle keys, a result code, a notification
 * id and a registry of activities. Activities join through addActivity, and a lifecycle callback
 * set up once in onCreate drops each one when it is destroyed. exit and killActivity only call
 * finish, so the actual removal always happens later, through that callback.
 */
package com.ralnodor.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Holds app-wide constants and the list of activities registered through addActivity, so they can
 * be finished together. A registered activity leaves the list when it is destroyed.
 */
public class MyApplication extends Application {
    //各类操作对应的返回代码
    public static int RESULT_REGISTER_OK = 0x1001;

    //Bundle参数名称
    public static String BUNDLE_USERNAME = "username";
    public static String BUNDLE_PASSWORD = "password";
    public static String BUNDLE_ITEMID = "itemid";
    public static String BUNDLE_USERID = "userid";
    public static String BUNDLE_SCHOOLID = "schoolid";
    public static String BUNDLE_TRADEID = "tradeid";
    public static String BUNDLE_TRADE_INFO = "trade_info";
    public static String BUNDLE_UPLOAD_ITEM = "upload_item";
    public static String BUNDLE_UPLOAD_OPERATION = "upload_operation";
    public static String BUNDLE_GALLERY_DATA = "gallery_data";
    public static String BUNDLE_GALLERY_POSITION = "gallery_position";
    public static String BUNDLE_USERINFO_EXTENDED = "userinfo_extended";
    public static String BUNDLE_FILE_PATH = "file_path";
    public static String BUNDLE_IMAGE_MAXNUM = "image_maxnum";
    public static String BUNDLE_IMAGE_FILEPATHS = "image_filepaths";
    public static String BUNDLE_URL = "url";

    public static int NOTIFICATION_ID_UPLOAD = 0x2001;

    /**
     * Holds activities by reference until onActivityDestroyed removes them; an activity added
     * twice is listed twice, and each remove takes out only the first entry.
     */
    private ArrayList<Activity> activityArrayList = new ArrayList<Activity>();

    /**
     * Each activity that should take part in exit or killActivity must call this itself, as
     * UserInfoNicknameAty does from onCreate.
     */
    public void addActivity(Activity activity){
        activityArrayList.add(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The callback sees every activity in the process; removing one that was never added just
        // returns false.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                activityArrayList.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    }


    public void exit() {
        // finish() only schedules destruction, so the list is not changed while this loop runs;
        // entries leave later through onActivityDestroyed.
        for (Activity activity : activityArrayList) {
            activity.finish();
        }
    }

    public void killActivity(Class classToKilled){
        for(Activity activity : activityArrayList){
            // Compares the exact runtime class, so subclasses of classToKilled are not finished.
            if(classToKilled.equals(activity.getClass())){
                activity.finish();
            }
        }
    }



}
