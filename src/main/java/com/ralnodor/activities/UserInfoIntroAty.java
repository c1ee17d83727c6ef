/*
 * Edits the signed-in user's intro, capped at 30 characters. MyIntroWatcher trims longer input
 * back to the cap, keeps the cursor inside the text and shows how many characters remain. The
 * toolbar's save button sends the text on a worker thread. On success it refreshes the user info
 * and closes the screen; otherwise it shows the manager's error message.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.WindowsController;

/**
 * 用户签名编辑页
 */

public class UserInfoIntroAty extends Activity {
	private EditText txtContent;
    private TextView txtHint;
    private Toolbar toolbar;
    private View layoutSubmit;
    private TextView txtSubmit;
    private TextView txtTitle;
    private Bundle bundle;
    private UserManager.UserExtendedInfo userExtendedInfo;

    private Toast toast;
    private UserManager userManager;
    private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info_intro);
		WindowsController.setBackIcon(this);
		
		MyApplication myApplication = (MyApplication)getApplication();
		myApplication.addActivity(this);

		handler = new Handler();
		toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
		
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		layoutSubmit = toolbar.findViewById(R.id.layout_toolbar_right);
		layoutSubmit.setOnClickListener(new OnSubmitClickListener());
        layoutSubmit.setVisibility(View.VISIBLE);
        txtTitle = (TextView)findViewById(R.id.txt_toolbar_title);
		txtTitle.setText(getResources().getString(R.string.title_activity_user_info_intro));
		
		txtHint = (TextView)findViewById(R.id.txt_user_info_intro_num);
		txtContent = (EditText)findViewById(R.id.txt_userinfo_intro_content);
		// The hint changes only on text edits, so the remaining count shows from the first change
		// onward.
		txtContent.addTextChangedListener(new MyIntroWatcher(30, txtHint));
		txtSubmit = (TextView)layoutSubmit.findViewById(R.id.txt_toolbar_right);
		txtSubmit.setText("保存");
		userManager = UserManager.getInstance(this);
		
		Intent intent = getIntent();
		bundle = intent.getExtras();
		if( intent != null && bundle != null ){
			// Reads the info that the settings screen passed under BUNDLE_USERINFO_EXTENDED.
			userExtendedInfo = (UserManager.UserExtendedInfo)bundle.get(MyApplication.BUNDLE_USERINFO_EXTENDED);
			if( userExtendedInfo == null ){
				return;
			}
		}
	}
	
	//------------------------------------监听类----------------------------------
	/**
	 * 监听类：输入框下部状态提醒
	 */
	private class MyIntroWatcher implements TextWatcher {
		private int maxNum;
		private TextView txtHint;
		/**
		 * Number of characters in the field after the last change, used to work out the remaining
		 * count.
		 */
		private int length;
		
		/**
		 * 
		 * @param maxNum	字数上限
		 * @param txtHint	显示上下用的控件
		 */
		MyIntroWatcher(int maxNum, TextView txtHint){
			this.maxNum = maxNum;
			this.txtHint = txtHint;
			this.length = 0;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int selEndIndex;
			String str, newStr;   
			Editable editable = txtContent.getText();
			int len = s.toString().length();
			// With maxNum 30, pasting to reach 35 characters with the cursor at 35 cuts the text
			// to its first 30, moves the cursor to 30 and shows 0 remaining.
			if (len > maxNum) {   
				selEndIndex = Selection.getSelectionEnd(editable);   
				str = editable.toString();   
				// 新字符串   
				newStr = str.substring(0, maxNum);   
				// setText fires this listener again with the 30-character text, which takes the
				// else branch; the outer call then finishes and sets length again.
				txtContent.setText(newStr);   
				editable = txtContent.getText();   
	            
				// 新字符串的长度
				int newLen = editable.length();   
				// Keeps the saved cursor position within the shortened text; a cursor that was
				// before the cut stays where it was.
				if (selEndIndex > newLen){
					selEndIndex = editable.length();  
				}   
	            // 设置新光标所在的位置  
				Selection.setSelection(editable, selEndIndex);
				length = newLen;
			}
			else{
				// Counts UTF-16 units, so a character outside the basic plane uses two of the 30.
				length = s.toString().length();
			}
			updateNum();
		}
		@Override
		public void afterTextChanged(Editable s) {}
		
		private void updateNum(){
			txtHint.setText(Integer.toString(maxNum-length));
		}
	}
	
	/**
	 * 提交按钮的监听类
	 */
	private class OnSubmitClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	// The text is read on the UI thread before the worker starts.
        	final String intro = txtContent.getText().toString();
        	new Thread(new Runnable() {
        		@Override
                public void run() {
        			final ErrorBase.ErrorCode errorCode =  userManager.setAccountIntro(intro);
        			if( errorCode == ErrorBase.ErrorCode.SUCCEED )
        			{
        				// The refresh runs on the worker thread before the result is posted, so
        				// the new intro has been fetched before this screen finishes.
        				userManager.refreshMyUserInfo();
        			}
        			handler.post(new Runnable() {
        				@Override
                        public void run() {
        					if( errorCode == ErrorBase.ErrorCode.SUCCEED ){
        						toast.setText("签名设置成功！");
        						toast.show();
        						// The screen closes only on success; on failure it stays open with
        						// the text kept for another try.
        						finish();
        					}
        					else{
        						toast.setText(userManager.getErrMsg());
        						toast.show();
        					}
                        }
        			});
        		}
        	}).start();
        }
	}
}
