/*
 * Checks the latest user's OAuth token on a background thread. If the check fails, it shows a
 * non-cancelable dialog with the error message: the confirm button opens the login screen for a
 * result, and the back button runs the caller's listener.
 */
package com.ralnodor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ralnodor.activities.LoginAty;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.OAuthManager;

public class RequireLogin {
	private OAuthManager mOAuth;
	private Context context;
	private AlertDialog.Builder alertDialog;
	public int REQUEST_CODE = 1;
	public static int RESULT_LOGIN_BACK = 3;
	/**
	 * Created in the constructor, so dialogs are posted to the constructing thread's looper.
	 */
	private Handler handler = new Handler();
	public RequireLogin(Context context) {
		this.context = context;
		alertDialog = new AlertDialog.Builder(context);
		alertDialog.setCancelable(false);
		mOAuth = OAuthManager.getInstance(context);
	}

	public void checkLogin(final DialogInterface.OnClickListener cancelListener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final OAuthManager.ErrorCode code = mOAuth.checkToken(mOAuth
						.getLatestUsr());
				if (code != OAuthManager.ErrorCode.SUCCED) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The shared builder has its message and both buttons set again on
							// every failed check.
							alertDialog.setMessage(mOAuth.getErrMsg());
							alertDialog.setPositiveButton("确定",
									new OnDialogGoLoginClickListener());
							alertDialog.setNegativeButton("返回",
									cancelListener);
							alertDialog.show();
						}
					});
				}
			}
		}).start();
	}

	private class OnDialogGoLoginClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {// 跳转到登录页
			// The context must be an Activity, because it is cast to start the login screen for a
			// result. REQUEST_CODE goes both into the extras and into the request.
			Intent intent = new Intent(context, LoginAty.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putInt(context.getResources().getString(
					R.string.request_attr), REQUEST_CODE);
			intent.putExtras(bundle);
			((Activity) context).startActivityForResult(intent,
					REQUEST_CODE);
		}
	}

	/**
	 * Ready-made cancel listener that finishes the given activity, for use with checkLogin.
	 */
	public static class OnFinishActivityClickListener implements
			DialogInterface.OnClickListener {
		Activity activity;

		public OnFinishActivityClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}

	}
}
