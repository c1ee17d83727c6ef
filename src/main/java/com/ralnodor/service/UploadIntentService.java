/*
 * Runs one item upload on the IntentService worker thread. It reads a serialized item and an
 * operation type from the intent extras, uploads each image that has no server id yet, then
 * creates or edits the item through UploadManager. A single notification slot,
 * NOTIFICATION_ID_UPLOAD, is reused throughout. The ongoing progress notification is replaced
 * either by a failure notification that reopens UploadAty with the partly updated item, or by a
 * success notification that opens DetailsAty for the returned item id. The notification builders
 * read uploadItemInfo and operationType, so onHandleIntent must set both fields before any of them
 * is built.
 */
package com.ralnodor.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.ralnodor.activities.DetailsAty;
import com.ralnodor.activities.UploadAty;
import com.ralnodor.application.MyApplication;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.UploadManager;

/**
 * 这是上传后台功能类 —— IntentService
 *
 */
public class UploadIntentService extends IntentService{

    /**
     * onHandleIntent starts an upload only when the intent's action equals this string.
     */
    public static final String ACTION_UPLOAD_ITEM = "action_upload_item";
    private UploadManager uploadManager;
    /**
     * Item being uploaded. During the upload, image ids and the cover are written back into it, so
     * the failure notification carries whatever progress was made.
     */
    private UploadManager.UploadItemInfo uploadItemInfo;
    private NotificationManager notificationManager;
    private Intent intent;
    /**
     * Compared against UploadAty.OPERATION_NEW and OPERATION_EDIT. It is read with getInt, so it
     * is 0 when the extra is absent.
     */
    private int operationType;
    public UploadIntentService(){
        super("UploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        uploadManager = UploadManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        this.intent = intent;
        if ( intent != null ){
            Bundle extra = intent.getExtras();
            if (extra != null){
                // The extra must hold a serializable UploadManager.UploadItemInfo, or the cast
                // fails.
                uploadItemInfo = (UploadManager.UploadItemInfo) extra.getSerializable(MyApplication.BUNDLE_UPLOAD_ITEM);
                operationType = extra.getInt(MyApplication.BUNDLE_UPLOAD_OPERATION);

                // Nothing happens, not even a notification, unless there is an item and the action
                // matches.
                if ( uploadItemInfo != null && ACTION_UPLOAD_ITEM.equals(intent.getAction()) ){
                    uploadItem();
                }
            }
        }
    }

    private Notification getProcessNotification(String strTitle){
        Notification notification ;
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle("上传商品");
        builder.setContentText("正在上传：" + strTitle);
        builder.setSmallIcon(R.drawable.ic_launcher);
        // Indeterminate progress bar with no percentage. Ongoing, so the user cannot swipe it away
        // while the upload runs.
        builder.setProgress(0, 0, true);
        builder.setTicker("正在上传：" + strTitle);
        builder.setWhen( System.currentTimeMillis() );
        builder.setOngoing(true);
        // Notification.Builder.build() exists from API 16. Older platforms use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification = builder.build();
        else
            notification = builder.getNotification();
        return notification;
    }

    private Notification getFailedNotification(String strTitle, String strInfo){
        Notification notification;
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(strTitle);
        builder.setContentText("上传失败：" + strInfo);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker("上传失败：" + strInfo);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);
        builder.setOngoing(false);

        // Carries the partly updated item, with the ids gained so far, and reopens it in the mode it
        // was sent in. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        Intent uploadIntent = new Intent(this, UploadAty.class);
        // Reopening the upload screen with the item, including any image ids already obtained, and
        // with the original operation type lets a retry resume where this attempt stopped.
        uploadIntent.putExtra(MyApplication.BUNDLE_UPLOAD_ITEM, uploadItemInfo);
        uploadIntent.putExtra(MyApplication.BUNDLE_UPLOAD_OPERATION, operationType);
        uploadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later failure replaces the extras of a
        // matching existing PendingIntent instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, uploadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification = builder.build();
        else
            notification = builder.getNotification();
        return notification;
    }

    private Notification getSuccessNotification(String strTitle, String strItemID){
        Notification notification;
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(strTitle);
        builder.setContentText("上传成功！");
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker("上传成功：" + strTitle);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setOngoing(false);

        Intent itemDetailIntent = new Intent(this, DetailsAty.class);
        // Tapping the success notification opens the details of the item id reported by
        // UploadManager.
        itemDetailIntent.putExtra(MyApplication.BUNDLE_ITEMID, strItemID);
        itemDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, itemDetailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification = builder.build();
        else
            notification = builder.getNotification();
        return notification;
    }

    //********************** 后台发布 **********************//
    private void uploadItem(){
        // When the title is null the whole upload is skipped silently.
        if (uploadItemInfo.title != null){
            Notification notification = getProcessNotification(uploadItemInfo.title);
            notificationManager.notify(MyApplication.NOTIFICATION_ID_UPLOAD, notification);

            // Images that already have an id, such as those kept from an earlier failed attempt,
            // are not sent again. Only images without an id are uploaded from their file path.
            for (int i=0; i<uploadItemInfo.images.size(); i++){
                String id;
                if ( uploadItemInfo.images.get(i).id != null )
                    id = uploadItemInfo.images.get(i).id;
                else
                    id = uploadManager.uploadImages( uploadItemInfo.images.get(i).filePath );

                // A null id means that image failed, and the upload stops at the first failure.
                // The message uses a 1-based index, so i = 2 reports the third image.
                if ( id == null ){
                    String errMsg = String.format("第%d张图片上传失败", (i+1));
                    Notification failedNotification = getFailedNotification(uploadItemInfo.title, errMsg);
                    notificationManager.notify(MyApplication.NOTIFICATION_ID_UPLOAD, failedNotification);
                    return ;
                }else{
                    // The id of the first image in the list becomes the item's cover.
                    if ( i == 0 ){
                        uploadItemInfo.cover = id;
                    }
                    uploadItemInfo.images.get(i).id = id;
                }
            }

            // SPECIFY_BY_MSG is the default, so an operation type other than NEW or EDIT falls
            // into the failure branch with UploadManager's current error message.
            ErrorBase.ErrorCode errcode = ErrorBase.ErrorCode.SPECIFY_BY_MSG;
            if ( operationType == UploadAty.OPERATION_NEW ){
                errcode = uploadManager.uploadItem(uploadItemInfo);
            }
            if ( operationType == UploadAty.OPERATION_EDIT ){
                errcode = uploadManager.editItem( uploadItemInfo);
            }

            if ( ErrorBase.ErrorCode.SUCCEED == errcode ){
                // The new or edited item's id is taken from UploadManager after the call succeeds.
                String itemid = uploadManager.getItemid();
                Notification successNotification = getSuccessNotification(uploadItemInfo.title, itemid);
                notificationManager.notify(MyApplication.NOTIFICATION_ID_UPLOAD, successNotification);
            }else{
                String strMsg = uploadManager.getErrMsg();
                Notification failedNotification = getFailedNotification(uploadItemInfo.title, strMsg);
                notificationManager.notify(MyApplication.NOTIFICATION_ID_UPLOAD, failedNotification);
            }
        }
    }
}
