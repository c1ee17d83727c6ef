/*
 * Runs the login screen: it animates the logo and form in, fills the username field from stored
 * accounts, and shows a dropdown of stored usernames that match the typed text. It toggles
 * password visibility and hands registration results back into the form. It logs in on a worker
 * thread and then either opens the guide or returns a result to the caller. Worker threads never
 * touch views directly; they post UI work through handler. The watcher's enable flag is switched
 * off around every programmatic setText that should not reopen the dropdown.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.OAuthManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.DoubleClickBack;
import com.ralnodor.util.RequireLogin;
import com.ralnodor.util.WindowsController;

import java.util.ArrayList;

public class LoginAty extends Activity {
	/**
	 * Intent extra key read after a successful login. If the key is missing, a caller that passed
	 * request_attr (RequireLogin) gets RESULT_OK back; otherwise, or for an unknown value, the guide opens.
	 */
	public final String FINISH_TYPE = "finish_type";

	/**
	 * Values compared in the post-login switch: GUIDE starts GuideAty as logged in, RETURN sets
	 * RESULT_OK and finishes back to the caller.
	 */
	public final int FINISH_TYPE_GUIDE = 1001;
	public final int FINISH_TYPE_RETURN = 1002;

	// 请求类型
	private final int REQUEST_REGISTER = 2001;

	/**
	 * Created on the main thread in onCreate, so runnables posted from the worker threads below
	 * run on the UI thread.
	 */
	private Handler handler;

	/** 视图 */
	// 弹出框
	private Toast toast;
	/**
	 * Made non-cancelable in onCreate, so the user cannot dismiss it while a login request is
	 * running.
	 */
	private ProgressDialog progressDialog;
	private AlertDialog.Builder alertDialog;

	// 布局
	private LayoutInflater inflater;
	private View layoutLogo; // logo
	private View layoutEditor; // editor
	private View layoutUsername; // username
	private View layoutLogin; // login
	private View layoutRegister; // go register
	private View layoutGoLook; // go look

	/** 登录 */
	// 控件
	private EditText edtTxtUsr;
	private EditText edtTxtPsd;
	/** 密码显示开关 */
	private View layoutPasswordShow;
	/** 用户选择 */
	private View layoutUserChoose;
	/** 用户选择更多 */
	private View layoutUserMore;
	private LinearLayout layoutUserMoreContainer;
	/** 登录主区域 */
	private View layoutLoginMainEditor;

	private DoubleClickBack doubleClickBack;
	/**
	 * Supplies the network login call and the message shown after it.
	 */
	private OAuthManager myOAuth;
	/** 账户相关*/
	private UserManager userManager;
	/**
	 * Owns the username dropdown; the watcher, the choose button and item deletes all open or
	 * close it through this object.
	 */
	private MyUsernamePopupWindowManager myUsernamePopupWindowManager;
	
	/**
	 * Kept as a field so code that sets the username text can switch it off and on around the
	 * change.
	 */
	private OnTextUsernameWatcher onTextUsernameWatcher;
	
	//登录状态
	private OAuthManager oAuthManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((MyApplication) getApplication()).addActivity(this);

		{// 透明标题栏
			WindowsController.setTranslucentWindows(this);
		}
		{// 刷新授权管理器
			oAuthManager = OAuthManager.getInstance(this);
		}
		{// 刷新用户
			userManager = UserManager.getInstance(this);
		}
		{// 回调
			handler = new Handler();
		}
		{// 获取管理器
			myOAuth = OAuthManager.getInstance(this);
		}
		{// 获取布局加载器
			inflater = getLayoutInflater();
		}
		{// 加载
			// Inflated with no parent because it becomes the popup's content view rather than part
			// of the activity layout.
			layoutUserMore = inflater.inflate(R.layout.layout_login_user_more, null);
			layoutUserMoreContainer = (LinearLayout) layoutUserMore
					.findViewById(R.id.layout_login_user_more_container);

			layoutUsername = findViewById(R.id.layout_login_username);
			
			edtTxtUsr = (EditText) findViewById(R.id.edtTxt_login_usr);
			edtTxtUsr.addTextChangedListener(onTextUsernameWatcher = new OnTextUsernameWatcher());
			edtTxtPsd = (EditText) findViewById(R.id.edtTxt_login_psd);
			layoutGoLook = findViewById(R.id.layout_login_look);
			layoutGoLook.setOnClickListener(new OnGoLookClickListener());
			layoutLogin = findViewById(R.id.layout_login_log);
			layoutLogin.setOnClickListener(new OnLoginClickListener());
			layoutRegister = findViewById(R.id.layout_login_reg);
			layoutRegister.setOnClickListener(new OnRegisterClickListener());
			layoutLogo = findViewById(R.id.layout_login_logo);
			layoutEditor = findViewById(R.id.layout_login_editor);
			layoutPasswordShow = findViewById(R.id.layout_login_password_show);
			layoutPasswordShow.setOnClickListener(new OnPasswordShowClickListener());
			layoutUserChoose = findViewById(R.id.layout_login_user_choose);
			layoutUserChoose.setOnClickListener(new OnUserChooseClickListener());
			layoutLoginMainEditor = findViewById(R.id.layout_login_main_editor);
			
			//创建popupwindow管理器
			myUsernamePopupWindowManager = new MyUsernamePopupWindowManager(layoutUserMoreContainer, layoutLoginMainEditor);
			
			// Needs layoutLogo and layoutEditor to be looked up first; it is started at the end of
			// onCreate.
			loginAnimation = new LoginAnimation(layoutLogo, layoutEditor);
		}
		{// 弹出框
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.login_process_body));
			progressDialog.setCancelable(false);
			// One toast created with empty text and reused through setText, so a new message
			// replaces the one showing instead of queuing behind it.
			toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
			alertDialog = new AlertDialog.Builder(this).setCancelable(false);
		}

		/** 返回监视器 */
		doubleClickBack = new DoubleClickBack(this);
		
		{// 设置输入框显示上次登录账号
			// Looks up stored usernames off the main thread using an empty prefix, then posts the
			// first returned name into the field.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> usernames = UserManager.getInstance(LoginAty.this).getSimilarUsername("");
					if(usernames!=null && !usernames.isEmpty()){						
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Watcher is disabled because setText runs afterTextChanged
								// synchronously; otherwise the prefill would immediately open the
								// dropdown.
								onTextUsernameWatcher.setEnable(false);
								edtTxtUsr.setText(usernames.get(0));
								onTextUsernameWatcher.setEnable(true);
							}
						});
					}			
				}
			}).start();
			
		}
		
		loginAnimation.start();
	}
	
	LoginAnimation loginAnimation;

	/**
	 * Slides the logo up into place and fades the form in. If the duration resource were 500 ms,
	 * the logo would move from 300 to 800 ms, and the editor would fade from 500 to 1500 ms, since
	 * its fade lasts duration plus 300.
	 */
	private class LoginAnimation {
		View layoutLogo;
		View layoutEditor;
		private float offset;
		private int durationMillis;
		private int startOffset = 300;
		private TranslateAnimation transAnimation;
		private AlphaAnimation alphaAnimation;
		
		LoginAnimation(View layoutLogo, View layoutEditor) {
			this.layoutLogo = layoutLogo;
			this.layoutEditor = layoutEditor;
			this.offset = getResources().getDimension(R.dimen.login_animation_offset);
			this.durationMillis = getResources().getInteger(R.integer.LOGIN_ANIM_DURATION);
			
			// Starts offset pixels below the final position (positive y is downward) and ends at
			// the view's laid-out position.
			transAnimation = new TranslateAnimation(0,0,offset,0);
			transAnimation.setDuration(durationMillis);
			transAnimation.setStartOffset(startOffset);
			
			alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(durationMillis+startOffset);
			alphaAnimation.setStartOffset(durationMillis);
		}
		
		public void start(){
			layoutLogo.startAnimation(transAnimation);	
			layoutEditor.startAnimation(alphaAnimation);
		}
	}
	
	/**
	 * Opens the dropdown for any non-empty text and closes it when the field is cleared, unless
	 * setEnable(false) is in effect.
	 */
	private class OnTextUsernameWatcher implements TextWatcher{
		private boolean isEnable = true;
		
		OnTextUsernameWatcher() {
		}
		
		public void setEnable(boolean isEnable) {
			this.isEnable = isEnable;
		}
		

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isEnable) {
				if(s.toString().equals("")){
					myUsernamePopupWindowManager.close();
				}else{
					myUsernamePopupWindowManager.open(s.toString());
				}
			}
		}
	}
	
	/**
	 * Reuses a fixed pool of five item views. open loads the matches on a worker thread, then
	 * fills the container with at most five of them and shows or updates the popup anchored to the
	 * login editor.
	 */
	private class MyUsernamePopupWindowManager{
		View anchor;
		ViewGroup container;
		private PopupWindow popupWindow;
		private boolean isShow;
		private final int MAXNUM = 5;
		private MyItemViewHolder viewHolder[];
		//锁定内容 相关操作是否允许
		boolean contentLock;
		
		MyUsernamePopupWindowManager(ViewGroup container, View anchor) {
			this.container = container;
			this.anchor = anchor;
			this.isShow = false;
			
			popupWindow = new PopupWindow(LoginAty.this);
			popupWindow.setContentView(layoutUserMore);
			popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_stroke_full));
			
			//创建view
			viewHolder = new MyItemViewHolder[MAXNUM];
			// Every item view is inflated once here and reused on each open, so holders keep their
			// click listeners.
			for (int i = 0; i < MAXNUM; i++) {
				viewHolder[i] = new MyItemViewHolder(inflater.inflate(R.layout.layout_login_user_more_item, null));
			}
		}
		
		/**
		 * Reads the popup's own state rather than isShow, so it reflects dismissals made by the
		 * PopupWindow itself.
		 */
		boolean isShowing(){
			return popupWindow.isShowing();
		}
		
		/**
		 * Also unselects the choose button so its look matches the hidden list.
		 */
		public void close(){
			popupWindow.dismiss();
			isShow = false;
			layoutUserChoose.setSelected(isShow);
		}
		
		public void open(final String username){
			// Skips the request entirely when a previous lookup has not yet finished.
			if(true!=contentLock){
				contentLock = true;
				new Thread(new Runnable() {
					@Override
					public void run() {					
						ArrayList<String> usernames = userManager.getSimilarUsername(username);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A null or empty result hides the popup instead of showing an
								// empty list.
								if(usernames==null || usernames.size()==0){
									close();
								}else{
									//加载列表
									container.removeAllViews();
									// Caps at the pool size: 8 matches show 5 rows, 2 matches show
									// 2.
									int size = Math.min(usernames.size(), MAXNUM);
									for (int i = 0; i < size; i++) {
										viewHolder[i].txtUserName.setText(usernames.get(i));
										container.addView(viewHolder[i].itemView);
									}

									isShow = true;
									layoutUserChoose.setSelected(isShow);
									popupWindow.setWidth(anchor.getWidth());
									// Shifts the popup up by half the anchor's height, rounded up:
									// a 101 px anchor gives (101+1)/2 = 51, so the list overlaps
									// the anchor's lower half.
									int offsetY = (anchor.getHeight()+1)/2;
									// Shows the popup the first time; when already visible, update
									// applies the new width and rows in place.
									if (!popupWindow.isShowing()) {
										popupWindow.showAsDropDown(anchor, 0, -offsetY);
									} else {
										popupWindow.update();
									}
								}
								

								//解锁
								contentLock = false;
							}
						});
					}
				}).start();
				
			}
		}
		
		/**
		 * Extends RecyclerView.ViewHolder only to keep itemView; here rows are added to a plain
		 * LinearLayout.
		 */
		private class MyItemViewHolder extends RecyclerView.ViewHolder {
			private ImageView imgHead;
			private TextView txtUserName;
			private View layoutItem;
			private View deleteButton;

			public MyItemViewHolder(View itemView) {
				super(itemView);

				// 加载视图
				imgHead = (ImageView) itemView.findViewById(R.id.img_login_user_more_head);
				txtUserName = (TextView) itemView.findViewById(R.id.edtTxt_login_more_user);
				layoutItem = itemView.findViewById(R.id.layout_login_user_more_item);
				layoutItem.setOnClickListener(new OnItemViewClickListener());

				deleteButton = itemView.findViewById(R.id.layout_login_user_delete);
				deleteButton.setOnClickListener(new OnDeleteButtonClickListener());
			}

			private class OnItemViewClickListener implements View.OnClickListener {

				@Override
				public void onClick(View v) {
					// Same disable and enable pattern as the prefill, so picking a name fills the
					// field without reopening the list.
					onTextUsernameWatcher.setEnable(false);
					edtTxtUsr.setText(txtUserName.getText().toString());
					onTextUsernameWatcher.setEnable(true);
					myUsernamePopupWindowManager.close();
				}

			}
			
			private class OnDeleteButtonClickListener implements View.OnClickListener {

				@Override
				public void onClick(View v) {
					// Deletes on a worker thread, then shows the manager's message and reopens the
					// list using the deleted name as the prefix, so the list is refreshed without
					// it. If a lookup is still running, that reopen is dropped by contentLock.
					new Thread(new Runnable() {
						@Override
						public void run() {
							userManager.deleteUserInfo(MyItemViewHolder.this.txtUserName.getText().toString());
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									toast.setText(userManager.getErrMsg());
									toast.show();
									
									myUsernamePopupWindowManager.open(MyItemViewHolder.this.txtUserName.getText().toString());
								}
							});
						}
					}).start();
						
				}
			}
			
		}
	}

	private class OnUserChooseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Toggles the dropdown: an empty field still opens it, listing whatever matches the
			// empty prefix.
			if (myUsernamePopupWindowManager.isShowing()) {
				myUsernamePopupWindowManager.close();
			} else {				
				myUsernamePopupWindowManager.open(edtTxtUsr.getText().toString());
			}
		}

	}

	private class OnPasswordShowClickListener implements View.OnClickListener {
		private boolean isShow = false;

		@Override
		public void onClick(View v) {
			// State lives in this listener instance, and the button's selected state mirrors it.
			isShow = !isShow;

			layoutPasswordShow.setSelected(isShow);
			if (isShow) {
				// Visible-password variation shows the characters, while the field stays a text
				// input.
				edtTxtPsd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				edtTxtPsd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A back press that does not exit is consumed. Only when doubleClickBack returns true
			// does the app exit and report RESULT_LOGIN_BACK.
			boolean exit = doubleClickBack.doubleClickBack();
			if (exit) {
				((MyApplication) getApplication()).exit();
				setResult(RequireLogin.RESULT_LOGIN_BACK);
				finish();
			} else {
				return true;
			}

		}
		// Other keys, and the back press that exits, also go through the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Only a successful registration fills the form; this branch reads extras from data
		// without a null check.
		case REQUEST_REGISTER: {
			if (resultCode == MyApplication.RESULT_REGISTER_OK) {
				Bundle bundle = data.getExtras();
				String username = bundle.getString(MyApplication.BUNDLE_USERNAME);
				String password = bundle.getString(MyApplication.BUNDLE_PASSWORD);

				// The watcher is left enabled here, so this setText runs the username lookup just
				// as typed text would.
				edtTxtUsr.setText(username);
				edtTxtPsd.setText(password);
			}
			break;
		}

		default:
			break;
		}
	}

	class OnLoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final String strUsr = edtTxtUsr.getText().toString();
			final String strPsd = edtTxtPsd.getText().toString();
			// Empty username is checked before empty password, so only one prompt is shown per
			// tap.
			if (strUsr.equals("")) {
				toast.setText("请输入账号");
				toast.show();
			} else if (strPsd.equals("")) {
				toast.setText("请输入密码");
				toast.show();
			} else {// 登录
				progressDialog.show();
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Runs on the worker thread because it performs the network login; the
						// result and message are captured as finals for the posted runnable.
						final OAuthManager.ErrorCode eCode = myOAuth.getAuthFromInternet(strUsr, strPsd);
						final String strResult = myOAuth.getErrMsg();

						if (eCode == OAuthManager.ErrorCode.SUCCED) {
							// User info is refreshed before the UI is told of success, still on
							// the worker thread.
							UserManager.getInstance(LoginAty.this).refreshMyUserInfo();
						}

						progressDialog.dismiss();
						handler.post(new Runnable() {

							@Override
							public void run() {
								toast.setText(strResult);
								toast.show();

								if (eCode == OAuthManager.ErrorCode.SUCCED) {
									
									Bundle bundle = getIntent().getExtras();
									
									// A launch with no extras always goes to the guide as a
									// logged-in user.
									if(bundle==null){
										enterGuide(true);
									}else{
										switch (bundle.getInt(FINISH_TYPE, bundle.containsKey(getString(R.string.request_attr)) ? FINISH_TYPE_RETURN : 0)) {
										case FINISH_TYPE_GUIDE:{
											enterGuide(true);
											break;
										}
										case FINISH_TYPE_RETURN:{
											setResult(Activity.RESULT_OK);
											LoginAty.this.finish();
											break;
										}
										default:{
											enterGuide(true);
											break;
										}
										}
									}
								}
							}
						});
					}
				}).start();
			}
		}

	}

	class OnRegisterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginAty.this, RegisterAty.class);
			// The result comes back to onActivityResult under REQUEST_REGISTER.
			startActivityForResult(intent, REQUEST_REGISTER);
		}

	}

	class OnGoLookClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Browsing without login opens the guide flagged as a guest visit.
			enterGuide(false);
		}

	}

	/**
	 * When hasLogined is false, setFlags replaces all intent flags with GO_FOR_LOOK. The login
	 * screen finishes in both cases, so it is not left on the back stack.
	 */
	private void enterGuide(boolean hasLogined) {
		Intent intent = new Intent(this, GuideAty.class);
		if (!hasLogined) {
			intent.setFlags(GuideAty.GO_FOR_LOOK);
		}
		startActivity(intent);
		finish();
	}
}
