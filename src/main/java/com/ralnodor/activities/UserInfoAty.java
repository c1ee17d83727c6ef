/*
 * Profile settings screen for the signed-in user: shows nickname, intro, school-authentication
 * state and head icon, and opens an editor for each. On every resume, initData reloads the user
 * info and the latest school id on a worker thread and posts the view updates to the main thread.
 * Changing the head icon takes three steps: ImageAty returns a chosen image path under
 * CHOOSE_REQUEST_CODE; the system crop activity writes a 150 by 150 PNG to a timestamped file and
 * reports back under CROP_REQUEST_CODE; then setAccountHeadIcon uploads that file, binds the
 * returned image id to the account and reloads. strOutputfilePath carries the crop target between
 * the two result callbacks.
 */
package com.ralnodor.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ErrorBase;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UploadManager;
import com.ralnodor.tools.UserManager;
import com.ralnodor.util.WindowsController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UserInfoAty extends ActionBarActivity {

	/**
	 * Request codes that let onActivityResult tell the image-pick result apart from the crop
	 * result.
	 */
	static final int CHOOSE_REQUEST_CODE = 0x01001;
	static final int CROP_REQUEST_CODE = 0x01002;
	
	/**
	 * Path of the file the crop activity is told to write. It is set when the crop is launched and
	 * read by setAccountHeadIcon after the crop result arrives.
	 */
	private String strOutputfilePath;
    /**
     * Latest school id from SchoolManager, loaded in initData; the authentication row opens the
     * school screen only when this is non-null.
     */
    private String schoolid;
    
    private View layoutHead;
    private View layoutNickname;
    private View layoutIntro;
    private View layoutAuth;
    private ImageView imgHead;
    private TextView txtNickname;
    private TextView txtIntro;
    private TextView txtAuth;
    
    private Toolbar toolbar;
    private Handler handler;
    private Looper looper;
    private UserManager.UserExtendedInfo userExtendedInfo;
    private ImageManager imageManager;
    private UserManager userManager;
    private SchoolManager schoolManager;
    private UploadManager uploadManager;
    /**
     * One shared toast whose text is replaced before each show, so repeated messages reuse it
     * instead of creating new toasts.
     */
    private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		WindowsController.setBackIcon(this);
		
		MyApplication myApplication = (MyApplication)getApplication();
		myApplication.addActivity(this);

		strOutputfilePath = null;
		// Created with null text; every later use sets the text before showing it.
		toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
		handler = new Handler();
		looper = getMainLooper();

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		((TextView)toolbar.findViewById(R.id.txt_toolbar_title)).setText("资料设置");
		
		layoutHead = findViewById(R.id.layout_userinfo_head);
		layoutHead.setOnClickListener(new OnLayoutHeadClickListener());
		layoutNickname = findViewById(R.id.layout_userinfo_nickname);
		layoutNickname.setOnClickListener(new OnNicknameClickListener());
		layoutIntro = findViewById(R.id.layout_userinfo_intro);
		layoutIntro.setOnClickListener(new OnIntroClickListener());
		layoutAuth = findViewById(R.id.layout_userinfo_auth);
		layoutAuth.setOnClickListener(new OnSchoolAuthClickListener());
		
		imgHead = (ImageView)findViewById(R.id.img_userinfo_headicon);
		txtNickname = (TextView)findViewById(R.id.txt_userinfo_nickname);
		txtIntro = (TextView)findViewById(R.id.txt_userinfo_intro);
		txtAuth = (TextView)findViewById(R.id.txt_userinfo_auth);
		
		imageManager = ImageManager.getInstance(this);
		uploadManager = UploadManager.getInstance(this);
		userManager = UserManager.getInstance(this);
		schoolManager = SchoolManager.getInstance(this);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				userExtendedInfo = userManager.getMyUserInfo();
				// Read on every reload, whether or not the user info loaded.
				schoolid = schoolManager.getLatestSchool();
				String authSchoolName = null;
				if( userExtendedInfo != null ){
					// A non-zero authstate means the user is authenticated, so the school name is
					// looked up from the user's own schoolid. Zero leaves the name null, and the
					// row reads unauthenticated.
					if(userExtendedInfo.authstate != 0) {
						SchoolManager.SchoolInfo schoolInfo = schoolManager.loadSchool(userExtendedInfo.schoolid);
						authSchoolName = schoolInfo.nameCh;
					}
					// Copied into a final local so the posted runnable can capture it.
					final String schoolName = authSchoolName;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if( userExtendedInfo == null ){
								toast.setText(userManager.getErrMsg());
								toast.show();
							}
							else {
								txtNickname.setText(userExtendedInfo.nickname);
								txtIntro.setText(userExtendedInfo.intro);
								if (schoolName != null){
									txtAuth.setText(String.format("已认证(%s)", schoolName));
								}
								else{
									txtAuth.setText("未认证");
								}
								// The head icon uses the same "md" size and default drawables as
								// the profile page.
								imageManager.displayImg(userExtendedInfo.headiconid, userExtendedInfo.hash, "md", imgHead, new ImageManager.ImageHandler(looper, imgHead), R.drawable.default_headicon, R.drawable.default_white);
							}
						}
					});
				}
			}
		}).start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after each return from the editors, so edits made there show up here.
		initData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHOOSE_REQUEST_CODE && resultCode == RESULT_OK ){
			// A cancelled or empty pick leaves strOutputfilePath unchanged and starts no crop.
			if (data == null)
	        {
	            return;
	        }
			Bundle    dataBundle = data.getExtras();
			ArrayList<String> imageFilePaths;
	        imageFilePaths = dataBundle.getStringArrayList(MyApplication.BUNDLE_IMAGE_FILEPATHS);
	        if (imageFilePaths == null || imageFilePaths.size() == 0)
	        {
	            return;
	        }
	        // Only the first path is used; ImageAty was asked for at most one image.
	        String imageFilePath = imageFilePaths.get(0);
	        
	        File dir = new File( ImageManager.IMAGE_FILE_DIR );
	        if( !dir.exists() ){
	        	// Creates the image directory and any missing parents before the crop activity is
	        	// asked to write into it.
	        	dir.mkdirs();
	        }
	        Date      now       = new Date();
	        // The name is two digits each for year, month and day, an underscore, then two digits
	        // each for hour, minute and second, followed by .png.
	        SimpleDateFormat formatter   = new SimpleDateFormat("yyMMdd_HHmmss");
	        File imgFile = new File(dir,formatter.format(now)+".png");
	        strOutputfilePath = imgFile.getAbsolutePath();
	        
	        // The picked value is a plain file path, so it is turned into a file URI for the crop
	        // intent.
	        Uri imgUri = Uri.parse("file://" + imageFilePath);
	        //开始裁剪
	        Intent intent = new Intent();
            intent.setAction("com.android.camera.action.CROP");   
            intent.setDataAndType(imgUri, "image/*");   
            intent.putExtra("crop", "true");   
            // An aspect of 1 to 1 forces a square selection, which is scaled to 150 by 150 pixels
            // on output.
            intent.putExtra("aspectX",   1);
            intent.putExtra("aspectY",   1);
            intent.putExtra("outputX",   150);
            intent.putExtra("outputY",   150);
            intent.putExtra("scale",   true);   
            intent.putExtra("return-data",   true);   
            // The cropped image is written to imgFile, the file that setAccountHeadIcon uploads
            // later.
            intent.putExtra("output",   Uri.fromFile(imgFile));
            intent.putExtra("outputFormat",   Bitmap.CompressFormat.PNG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            startActivityForResult(intent, CROP_REQUEST_CODE);
		}
		// The crop result only starts the upload; the image is read from strOutputfilePath, not
		// from data.
		if (requestCode == CROP_REQUEST_CODE && resultCode == RESULT_OK ){
			setAccountHeadIcon();
		}
	}
	
	/**
	 * 根据当前已经截切好的文件，设置帐户图标，并上传，操作成功后，将帐户图标与帐户绑定
	 */
	private void setAccountHeadIcon() {
		// Shown on the UI thread before the worker starts; each exit path of the worker posts a
		// dismiss.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, "正在上传头像...");
    	
		new Thread(new Runnable() {
            @Override
            public void run() {
            	File file;
            	file = new File(strOutputfilePath);
            	// If the crop activity wrote no file, the upload is skipped and a failure toast is
            	// shown.
            	if( !file.exists() ){
            		handler.post(new Runnable() {
                        @Override
                        public void run() {
                        	toast.setText("上传失败");
                        	toast.show();
                    		progressDialog.dismiss();
                        }
            		});
            		return;
            	}
            	
            	final String imageid;
            	// Returns the server's image id, or null on failure, with the reason left in
            	// uploadManager.getErrMsg.
            	imageid = uploadManager.uploadImages(strOutputfilePath);//上传照片
            	if( imageid == null )
            	{
            		handler.post(new Runnable() {
                        @Override
                        public void run() {
                        	toast.setText(uploadManager.getErrMsg());
                			toast.show();
                    		progressDialog.dismiss();
                        }
            		});
                	return;
            	}
        		// Binding happens only after a successful upload, using the id that the upload
        		// returned.
        		final ErrorBase.ErrorCode errorCode = userManager.setAccountHeadicon(imageid);//绑定用户头像
        		// The cached info still holds the old head, so initData below reloads it.
        		userManager.clearMyUserInfo();
        		handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	if( errorCode == ErrorBase.ErrorCode.SUCCEED ){
                    		toast.setText("头像修改成功！");
                    		toast.show();
                    		// Reloads the page so the new head icon is fetched, relying on the
                    		// cache cleared above.
                    		initData();
                    	}
                    	else{
                    		toast.setText(userManager.getErrMsg());
                    		toast.show();
                    	}
                		progressDialog.dismiss();
                    }
        		});
            }
		}).start();
	}

	/**
	 * 监听类：头像设置
	 */
	private class OnLayoutHeadClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	Intent intent = new Intent(UserInfoAty.this, ImageAty.class);
        	// Limits the picker to one image, matching the use of only the first returned path.
        	intent.putExtra(MyApplication.BUNDLE_IMAGE_MAXNUM, 1);
        	startActivityForResult(intent, CHOOSE_REQUEST_CODE);
        }
	}
	
	/**
	 * 监听类：昵称设置
	 */
	private class OnNicknameClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	if( userExtendedInfo == null ){
        		return;
        	}
        	// The nickname editor opens only while the nickname still equals the username, so once
        	// it has been changed, later attempts are refused.
        	if( !userExtendedInfo.username.equals(userExtendedInfo.nickname) ){
        		toast.setText("您不能更改昵称了");
        		toast.show();
        		return;
        	}
        	
			Intent intent = new Intent(UserInfoAty.this, UserInfoNicknameAty.class);
			Bundle bundle = new Bundle();
			// The info object is passed to the editor as a Serializable extra.
			bundle.putSerializable(MyApplication.BUNDLE_USERINFO_EXTENDED, userExtendedInfo);
			intent.putExtras(bundle);
			startActivity(intent);
        }
	}
	
	/**
	 * 监听类：签名设置
	 */
	private class OnIntroClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	Intent intent = new Intent(UserInfoAty.this, UserInfoIntroAty.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable(MyApplication.BUNDLE_USERINFO_EXTENDED, userExtendedInfo);
			intent.putExtras(bundle);
			startActivity(intent);
        }
	}
	
	/**
	 * 监听类：学校认证
	 */
	private class OnSchoolAuthClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
        	// Opens school authentication only for a loaded, unauthenticated user with a known
        	// latest school; any other tap is ignored.
        	if( userExtendedInfo != null && 
        		userExtendedInfo.authstate == 0 &&
        		schoolid != null ){
        		Intent intent = new Intent(UserInfoAty.this, SchoolAuthAty.class);
        		intent.putExtra(MyApplication.BUNDLE_SCHOOLID, schoolid);
    			startActivity(intent);
        	}
        }
	}
}
