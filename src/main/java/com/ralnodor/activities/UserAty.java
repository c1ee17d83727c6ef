/*
 * Shows the signed-in user's profile page: follow, fan and item counts, nickname, intro, a head
 * icon and a blurred copy of it as the top banner, with links to the follow, fans, store, settings
 * and trade screens. Each time the screen resumes, initData fetches the user info on a worker
 * thread and posts showItem to the main thread. Pull-to-refresh does the same with a forced
 * refresh and an error toast. The fetched info is kept in userExtendedInfo, which the click
 * listeners read for the user id, so the follow, fans and settings links do nothing until a load
 * has succeeded.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.WindowsController;

public class UserAty extends Activity {

	/**
	 * Used as the request code when the trade screen is started for a result.
	 */
	private final int REQUEST_CODE = 1;//请求标识
	
	private SwipeRefreshLayout swipeRefreshLayout;
	private ImageView imgHeadIcon;
	private ImageView imgTop;
	private View layoutFollow;
	private View layoutFans;
	private View layoutItems;
	private View layoutTrade;
	private View layoutUserInfoSetting;
	private View layoutGoStore;
	private TextView txtNickname;
	private TextView txtContent;
    private TextView txtFollowedNumber;
    private TextView txtFansNumber;
    private TextView txtItemsNumber;
    private Toolbar toolbar;
    private TextView txtTitle;
    
    private UserManager userManager;
    /**
     * Last fetched info: null until a load succeeds, and replaced by each load or refresh,
     * including a failed refresh, which sets it back to null.
     */
    private UserManager.UserExtendedInfo userExtendedInfo;
    ImageManager imageManager;
    
    /**
     * Created in onCreate on the main thread, so runnables posted to it from worker threads run on
     * the UI thread, where views may be touched.
     */
    private Handler handler;
    /**
     * Main looper handed to each ImageManager.ImageHandler built in showItem.
     */
    private Looper looper;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		WindowsController.setBackIcon(this);
		
		MyApplication myApplication = (MyApplication)getApplication();
		myApplication.addActivity(this);
		
		imageManager = ImageManager.getInstance(this);
		userManager = UserManager.getInstance(this);
		handler = new Handler();
		looper = getMainLooper();
		
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate keeps the counts and texts current after
		// returning from any of the linked screens.
		initData();
	}

	/**
	 * 初始化布局控件
	 */
	private void initView() {
		imgHeadIcon = (ImageView)findViewById(R.id.img_user_headicon);
		imgTop = (ImageView)findViewById(R.id.img_user_top);
		layoutTrade = findViewById(R.id.layout_user_bill);

		txtContent = (TextView)findViewById(R.id.txt_user_content);
		txtNickname = (TextView)findViewById(R.id.txt_user_nickname);
		txtFollowedNumber = (TextView)findViewById(R.id.txt_user_focus_number);
		txtFansNumber = (TextView)findViewById(R.id.txt_user_fans_number);
		txtItemsNumber = (TextView)findViewById(R.id.txt_user_item_number);
		layoutGoStore = findViewById(R.id.layout_user_store);
		layoutGoStore.setOnClickListener(new OnGoStoreClickListener());
		
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(Color.TRANSPARENT);
		txtTitle = (TextView)toolbar.findViewById(R.id.txt_toolbar_title);
		
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_user_container);
		swipeRefreshLayout.setOnRefreshListener(new MyOnRefreshListener());
		
		layoutUserInfoSetting = findViewById(R.id.img_user_userinfo_setting);
		layoutUserInfoSetting.setOnClickListener(new OnUserInfoConfigClickListener());
		
		layoutFollow = findViewById(R.id.layout_user_top_focus);
		layoutFollow.setOnClickListener(new OnGoFollowClickListener());
		layoutFans = findViewById(R.id.layout_user_top_fans);
		layoutFans.setOnClickListener(new OnGoFansClickListener());
		layoutItems = findViewById(R.id.layout_user_top_item);
		// The item count opens the same store screen as the store row.
		layoutItems.setOnClickListener(new OnGoStoreClickListener());

		layoutTrade.setOnClickListener(new OnTradeClickLister());
	}

	/**
	 * 从数据源初始化数据
	 */
	public void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; if it returns null, nothing is posted and no error is
				// shown, so the views keep what they showed before.
				userExtendedInfo = userManager.getMyUserInfo();
				 if (userExtendedInfo != null){
					 handler.post(new Runnable() {
						 @Override
						 public void run() {
							 showItem();
						 }
					 });
				 }
			}
		}).start();
	}
	
	/**
	 * 展示数据
	 */
	private void showItem(){
		// Must run on the UI thread with a non-null userExtendedInfo; both callers check for null
		// and post it through handler.
		txtFollowedNumber.setText(Integer.toString(userExtendedInfo.value_follow));
		txtFansNumber.setText(Integer.toString(userExtendedInfo.value_fan));
		txtItemsNumber.setText(Integer.toString(userExtendedInfo.value_item));
		imageManager.displayImg(userExtendedInfo.headiconid, userExtendedInfo.hash, "md", imgHeadIcon, new ImageManager.ImageHandler(looper, imgHeadIcon), R.drawable.default_headicon, R.drawable.default_white);
		// Uses the same image id, hash, "md" size and defaults as the head icon, but goes through
		// displayGuassImg into the top banner view.
		imageManager.displayGuassImg(userExtendedInfo.headiconid, userExtendedInfo.hash, "md", imgTop, new ImageManager.ImageHandler(looper, imgTop), R.drawable.default_headicon, R.drawable.default_white);
		txtNickname.setText(userExtendedInfo.nickname);
		txtContent.setText(userExtendedInfo.intro);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts to any request code, and only the trade screen is started for a result here;
		// Android delivers this before onResume, which calls initData as well.
		if( resultCode == RESULT_OK ){
            initData();
        }
	}
	
	//-----------------------------------监听类---------------------------------
	/**
	 * 下拉刷新监听类
	 */
	private class MyOnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Unlike initData, this asks for a fresh copy and stores the result even when
					// it is null.
					userExtendedInfo = userManager.refreshMyUserInfo();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The spinner is stopped on both outcomes, so a failed refresh does
							// not leave it running.
							swipeRefreshLayout.setRefreshing(false);
							if (userExtendedInfo == null) {
								Toast.makeText(UserAty.this, userManager.getErrMsg(), Toast.LENGTH_SHORT).show();
							}
							else {
								showItem();
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * 去往我关注页
	 */
	private class OnGoFollowClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	// Ignores taps made before the first load finishes or when the user id is missing.
        	if( userExtendedInfo != null && userExtendedInfo.userid != null ){
        		Intent intent = new Intent(UserAty.this, FollowAty.class);
        		intent.putExtra(MyApplication.BUNDLE_USERID, userExtendedInfo.userid);
        		startActivity(intent);
        	}
        }
	}
	
	/**
	 * 去往粉丝页
	 */
	private class OnGoFansClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	if( userExtendedInfo != null && userExtendedInfo.userid != null ){
        		Intent intent = new Intent(UserAty.this, FansAty.class);
        		intent.putExtra(MyApplication.BUNDLE_USERID, userExtendedInfo.userid);
        		startActivity(intent);
        	}
        }
	}
	
	/**
	 * 去往我的商店
	 */
	private class OnGoStoreClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	Intent intent = new Intent(UserAty.this, StoreAty.class);
        	startActivity(intent);
        }
	}
	
	/**
	 * 点击设置图标，跳转到设置中心
	 */
	private class OnUserInfoConfigClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	// Only the info object is checked here; its userid is passed on as it is.
        	if( userExtendedInfo != null ){
    			Intent intent = new Intent(UserAty.this, UserInfoAty.class);
    			intent.putExtra(MyApplication.BUNDLE_USERID, userExtendedInfo.userid);
    			startActivity(intent);
    		}
        }
	}
	
	/**
	 * 点击账单，跳转到订单管理
	 */
	private class OnTradeClickLister implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	Intent intent = new Intent(UserAty.this, TradeAty.class);
        	Bundle bundle = new Bundle();
			// The same code also goes into the extras under the request_attr string key, in
			// addition to being the request code for the result.
			bundle.putInt(getString(R.string.request_attr), REQUEST_CODE);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE);
        }
	}
	
}
