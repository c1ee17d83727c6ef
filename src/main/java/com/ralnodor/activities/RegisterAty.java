/*
 * Runs phone-number registration in three steps: an image captcha, an SMS code requested for the
 * phone, and a final register call, all through RegisterManager. Each network call runs on a new
 * thread and posts its outcome back through handler, which shows the manager's message in one
 * shared toast. An SMS content observer is registered in onCreate and removed in onDestroy; it
 * fills the SMS code field from the newest matching unread message. On success, a result intent
 * carries the phone and password back to the caller before the screen closes.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.RegisterManager;
import com.ralnodor.tools.RegisterManager.ErrorCode;
import com.ralnodor.util.WindowsController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterAty extends Activity {
	
	private Toolbar toolbar;
	private TextView txtTitle;
	private View layoutAgreement;
	private TextView txtAgreement;
	private ImageView imgCapthcha;
	private EditText edtTxtImgCapthcha;
	private EditText edtTxtMsgVCode;
	private EditText edtTxtPhone;
	private EditText edtTxtPassword;
	private View layoutCapthchaMessage;
	private View layoutPasswordShow;
	private View layoutRegister;
	private RegisterManager registerManager;
	private Handler handler;
	/**
	 * One Toast is reused for every message, so new text replaces the message on screen instead of
	 * queuing behind it.
	 */
	private Toast toast;
	/**
	 * Created on the main thread; it receives the captcha bitmap that showCapthcha sends from the
	 * worker thread.
	 */
	private ImgHander imgHander;
	private SmsContent smsContent;
	private ContentResolver contentResolver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((MyApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_register);
		
		WindowsController.setBackIcon(this);
		
		// Created on the main thread, so the runnables that worker threads post here run on the UI
		// thread, and the SMS observer's onChange is delivered here as well.
		handler = new Handler();
		contentResolver = getContentResolver();
		smsContent = new SmsContent(handler, contentResolver);
		// With notifyForDescendants set to true, a change under any child URI of the SMS provider
		// triggers onChange.
		contentResolver.registerContentObserver(smsContent.SMS_INBOX, true, smsContent);
		// The toast starts with no text; every use sets the text before calling show.
		toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
		registerManager = RegisterManager.getInstance(this);
		imgHander = new ImgHander();
		
		layoutAgreement = findViewById(R.id.layout_register_agreement_image);
		layoutAgreement.setOnClickListener(new OnImgAgreementClickListener());
		txtAgreement = (TextView) findViewById(R.id.txt_register_agreement);
		txtAgreement.setOnClickListener(new OnTextAgreementClickListener());
		imgCapthcha = (ImageView) findViewById(R.id.img_register_capthcha_image);
		imgCapthcha.setOnClickListener(new OnImgCapthchaClickListener());
		edtTxtImgCapthcha = (EditText) findViewById(R.id.edtTxt_register_capthcha_image);
		edtTxtMsgVCode = (EditText) findViewById(R.id.edtTxt_register_vcode_message);
		edtTxtPhone = (EditText) findViewById(R.id.edtTxt_register_phone);
		edtTxtPassword = (EditText) findViewById(R.id.edtTxt_register_psd);
		
		layoutCapthchaMessage = findViewById(R.id.layout_register_capthcha_message);
		layoutCapthchaMessage.setOnClickListener(new OnSendPhoneCodeClickListener());
		layoutPasswordShow = findViewById(R.id.layout_register_password_show);
		layoutPasswordShow.setOnClickListener(new OnPasswordShowClickListener());
		layoutRegister = findViewById(R.id.layout_register_reg);
		layoutRegister.setOnClickListener(new OnRegisterClickListener());
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		txtTitle = (TextView) toolbar.findViewById(R.id.txt_toolbar_title);
		txtTitle.setText(R.string.register_activity_title);
		
		// A captcha is requested as soon as the screen opens.
		refreshCapthcha();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The SMS observer registered in onCreate goes with the screen.
		contentResolver.unregisterContentObserver(smsContent);
	}
	
	private void refreshCapthcha() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The image arrives separately through imgHander; the returned code only decides
				// whether an error hint is shown.
				final ErrorCode code = registerManager.showCapthcha(imgHander);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (code != ErrorCode.SUCCEED) {
							// The hint tells the user that tapping the captcha image retries via
							// refreshCapthcha.
							toast.setText(registerManager.getStrErrMsg()+",请点击验证码刷新");
							toast.show();
						}
					}
				});
			}
		}).start();
	}

	private class OnImgAgreementClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The selected state of this layout is the agreement flag that OnRegisterClickListener
			// checks before it sends anything.
			layoutAgreement.setSelected(!layoutAgreement.isSelected());
		}
	}
	
	private class OnTextAgreementClickListener implements OnClickListener {
		private AlertDialog alertDialog;
		/**
		 * The dialog is built once, with a title and an OK button only, and the same instance is
		 * shown on every tap.
		 */
		OnTextAgreementClickListener() {
			AlertDialog.Builder builder = new AlertDialog.Builder(RegisterAty.this);
			builder.setTitle("注册协议");
			builder.setPositiveButton("确定", null);
			alertDialog = builder.create();
		}

		@Override
		public void onClick(View v) {
			alertDialog.show();
		}
	}
	
	private class OnImgCapthchaClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			refreshCapthcha();
		}
	}
	
	private class OnSendPhoneCodeClickListener implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			final String strPhone = edtTxtPhone.getText().toString();
			final String strVcode = edtTxtImgCapthcha.getText().toString();
			
			// Checks run in order and only the first failure is shown. The length test counts
			// characters and does not check for digits, so a 10-character entry such as 1380013800
			// gets the 11-digit message.
			if (strPhone.equals("")) {
				toast.setText("请输入手机号");
				toast.show();				
			} else if(strPhone.length() != 11) {
				toast.setText("请输入11位合法手机号");
				toast.show();				
			} else if (strVcode.equals("")) {
				toast.setText("请输入图片验证码");
				toast.show();
			} else {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						final ErrorCode code = registerManager.sendPhoneCode(strPhone, strVcode);
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if (code != ErrorCode.SUCCEED) {
									toast.setText(registerManager.getStrErrMsg());
									toast.show();
								}
							}
						});
					}
				}).start();
				// This notice is shown immediately, before the request completes; a later failure
				// overwrites it through the shared toast.
				toast.setText("请等待接收验证码短信");
				toast.show();
			}
		}
	}
	
	private class OnPasswordShowClickListener implements OnClickListener {
		private boolean isShow = false;
		
		@Override
		public void onClick(View v) {
			// The listener keeps its own flag, mirrors it into the layout's selected state, and
			// switches the field between visible and masked password input.
			isShow = !isShow;
			layoutPasswordShow.setSelected(isShow);
			if (isShow) {
				edtTxtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				edtTxtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	}
	
	private class OnRegisterClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			final String username = edtTxtPhone.getText().toString();
			final String password = edtTxtPassword.getText().toString();
			final String pcode = edtTxtMsgVCode.getText().toString();
			
			// Validation order: phone present and 11 characters, password 6 to 16 characters
			// inclusive, SMS code exactly 6 characters, agreement selected; only the first failure
			// is reported.
			if (username.equals("")) {
				toast.setText("请输入手机号");
				toast.show();
			} else if (username.length() != 11) {
				toast.setText("请输入11位合法手机号");
				toast.show();
			} else if (password.equals("")) {
				toast.setText("请输入密码");
				toast.show();
			} else if (password.length() < 6) {
				toast.setText("密码长度过短");
				toast.show();
			} else if (16 < password.length()) {
				toast.setText("密码长度过长");
				toast.show();
			} else if (pcode.equals("")) {
				toast.setText("请输入短信验证码");
				toast.show();
			} else if (pcode.length() != 6) {
				toast.setText("短信验证码长度不合法");
				toast.show();
			} else if (!layoutAgreement.isSelected()) {
				toast.setText("请同意注册协议");
				toast.show();
			} else {
				toast.setText("注册请求已发送，请稍后");
				toast.show();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						final ErrorCode code = registerManager.register(username, password, pcode);
						// The outcome appears 1000 ms after register returns, and the manager's
						// message is shown whether or not it succeeded.
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								toast.setText(registerManager.getStrErrMsg());
								toast.show();
								if (code == ErrorCode.SUCCEED) {
									Intent intent = new Intent(RegisterAty.this, LoginAty.class);
									intent.putExtra(MyApplication.BUNDLE_USERNAME, username);
									intent.putExtra(MyApplication.BUNDLE_PASSWORD, password);
									// The result code and the phone and password extras let the
									// caller fill in its login fields without retyping.
									setResult(MyApplication.RESULT_REGISTER_OK, intent);
									finish();
								}
							}
						}, 1000);
					}
				}).start();
			}
		}
	}
	
	private class ImgHander extends Handler {
		
		public void handleMessage(Message msg) {
			
			// A null bitmap falls back to the default cover, and the image view is made visible in
			// both cases.
			if (msg.obj != null) {
				imgCapthcha.setImageBitmap((Bitmap)msg.obj);
			} else {
				imgCapthcha.setImageResource(R.drawable.default_cover);
			}
			imgCapthcha.setVisibility(View.VISIBLE);
			super.handleMessage(msg);
		}
	}
	
	/**
	 * 监听短信，自动填入最新未读短信中的6位验证码
	 */
	private class SmsContent extends ContentObserver {
		
		/**
		 * Root URI of the SMS provider; because onCreate registers the observer with descendants,
		 * changes to any message reach onChange.
		 */
		public Uri SMS_INBOX = Uri.parse("content://sms/");
		private ContentResolver cr;

		public SmsContent(Handler handler, ContentResolver cr) {
			super(handler);
			this.cr = cr;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			String[] projection = new String[] { "body" };
			// Matches unread messages whose body contains a fixed marker text; rows are sorted
			// newest first, and only the first row is read.
			String where = " body like ? and read = ? ";
			String[] whereValue = { "%云格子铺%", "0" };
			Cursor cur = cr.query(SMS_INBOX, projection, where, whereValue,
					"date DESC");

			if (cur != null && cur.moveToFirst()) {

				int bodyColumn = cur.getColumnIndex("body");

				String smsbody = cur.getString(bodyColumn);

				// Takes the first run of 6 ASCII letters or digits, so a body containing "code
				// 482913" yields 482913, and a longer run such as abc123456 yields abc123.
				String regEx = "[a-zA-Z0-9]{6}";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(smsbody);
				if (m.find()) {
					final String vcode = m.group();
					// onChange may run on a thread other than the UI thread, so the code field is
					// filled through handler.
					handler.post(new Runnable() {

						@Override
						public void run() {
							edtTxtMsgVCode.setText(vcode);
						}
					});
				}
			}
		}
	}
}
