/*
 * Shows a notification-style view at the top of the screen as a toast-type window. build creates
 * an instance, inflates the default layout with icon, title and content, and fills it through the
 * chained setters. show attaches the view to the WindowManager and schedules timerRunnable to
 * detach it after duration milliseconds. removeView detaches the view and cancels the pending
 * removal, so calling show again restarts both the display and its timer.
 */
package com.ralnodor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.boxbuy.R;

/**
 * 
 * @名称：NotificationToastHelper
 * @描述：弹出式通知View，可简单设置Icon,Title和Content三个要素。同时也可以替换成自定义的View。
 */
public class NotificationToastHelper {
	/**
	 * Preset durations in milliseconds for setDuration or build.
	 */
	public final static int LENGTH_LONG = 3500;
	public final static int LENGTH_SHORT = 2000;
	
	private Context context;
	private WindowManager.LayoutParams mWindowParams;
	private WindowManager mWindowManager;
	private View toastView;
	private int duration;
	private int animStyleId = android.R.style.Animation_Toast;
	private LayoutInflater inflater;
	private ImageView imgIcon;
	private TextView txtContent;
	private TextView txtTitle;
	private Handler handler;
	/**
	 * Private, so instances come from build. The application context is kept when one is
	 * available, so the helper does not hold an Activity; the inflater is still taken from the
	 * given context.
	 */
	private NotificationToastHelper(Context context)
	{	duration = 0;
		Context appContext = context.getApplicationContext();
		this.context = appContext == null ? context : appContext;
		mWindowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}
	private void init(){
		mWindowParams = new WindowManager.LayoutParams();
        // Not focusable and not touchable, so the overlay never takes input away from the window
        // beneath it.
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mWindowParams.alpha = 1.0F;
        mWindowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        mWindowParams.packageName = context.getPackageName();
        toastView = getDefaultToastView();
	}
		@SuppressLint("NewApi")
		private View getDefaultToastView(){
			// Also binds imgIcon, txtContent and txtTitle, which the setters write to; a view
			// passed to setView does not rebind them.
			View view =  inflater.inflate(R.layout.layout_notification, null,false);
			View style1 = view.findViewById(R.id.uboxs_notification_style1);
			style1.setVisibility(View.VISIBLE);
			imgIcon = (ImageView) view.findViewById(R.id.uboxs_notification_icon);	
			txtContent = (TextView) style1.findViewById(R.id.uboxs_notification_style1_content);	
			txtTitle = (TextView) style1.findViewById(R.id.uboxs_notification_style1_title);	
			style1.setBackgroundColor(context.getResources().getColor(R.color.text_minor));
            return view;
		}
	public void show(){
		removeView();
		if(toastView==null){
			toastView = getDefaultToastView();
		}
		// Resolves the relative gravity into absolute left or right using the view's layout
		// direction.
		mWindowParams.gravity = GravityCompat.getAbsoluteGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ViewCompat.getLayoutDirection(this.toastView));
        removeView();
        mWindowManager.addView(toastView, mWindowParams);
        // Created on the first show, so removals are posted to the looper of the thread that calls
        // show.
        if(handler == null)
        	handler = new Handler();
        // If duration is left at 0, the removal is posted with no delay.
        handler.postDelayed(timerRunnable, duration);
		
	}

	private final Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			removeView();
		}
	};
	public void removeView() {
		if (toastView != null) {
			// Only an attached view is removed. Cancelling the timer here stops a stale callback
			// from removing a later showing.
			if (toastView.getParent() != null)
			{	
				mWindowManager.removeView(toastView);
				handler.removeCallbacks(timerRunnable);
			}
		}
	}
	
	/**
	 * 
	 * @描述： 生成一个本地通知，默认View由Icon、Title和Content组成。
	 * @param context
	 * @param coverid 封面图片ID
	 * @param title 标题
	 * @param content 内容
	 * @param duration 显示时长（毫秒）
	 * @return 通知对象
	 */
	
	public static NotificationToastHelper build(Context context,int coverid,String title,String content,int duration){
		NotificationToastHelper ntoast = new NotificationToastHelper(context);
		return ntoast.setDuration(duration).setCover(coverid).setTitle(title).setContent(content);
	}

	public NotificationToastHelper setCover(int coverid){
		imgIcon.setImageResource(coverid);
		return this;
	}
	public NotificationToastHelper setTitle(String title){
		txtTitle.setText(title);
		return this;
	}
	public NotificationToastHelper setContent(String content){
		txtContent.setText(content);
		return this;
	}
	public NotificationToastHelper setDuration(int duration){
		this.duration = duration;
		return this;
	}
	public NotificationToastHelper setAnimation(int animStyleId){
		this.animStyleId = animStyleId;
		// Stored in the window params, so the animation applies from the next show.
		mWindowParams.windowAnimations = this.animStyleId;
		return this;
	}
	public NotificationToastHelper setView(View view){
		// Replaces the view that show attaches. A null view makes show inflate the default layout
		// again.
		this.toastView = view;
		return this;
	}
	
	}
