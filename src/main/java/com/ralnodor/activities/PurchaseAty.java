/*
 * Shows a purchase form for one item and submits an order for it. onCreate checks login, shows a
 * progress dialog and starts initData, which loads the item details and then the item's school on
 * a background thread. On either failure it posts an error dialog whose button finishes the
 * activity; on success it posts showItem and updateNumberState to the main thread. showItem fills
 * the views and attaches the quantity and submit listeners, so those controls do nothing until
 * both loads succeed. Submission reads the form, creates the trade on another thread and reports
 * the result by dialog or toast.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.ItemManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.TradeManager;
import com.ralnodor.util.RequireLogin;

public class PurchaseAty extends Activity {
	/**
	 * Written by the loader thread and read by updateNumberState and the listeners, which are
	 * attached only after it and schoolInfo are non-null.
	 */
	private ItemManager.ItemExtendedInfo itemExtendedInfo;
	private SchoolManager.SchoolInfo schoolInfo;
	
	private EditText edtTxtPhone;
	private EditText edtTxtEmail;
	private EditText edtTxtRemark;
	private RadioButton radioDelivery;
	private RadioButton radioOnline;
	private RadioButton radioSelf;
	private RadioButton radioStore;
	
	private RadioGroup rGrpPayment;
	private RadioGroup rGrpTransportation;
	
	
	private ImageView imgGoback;
	private ImageView imgHead;
	private ImageView imgTop;
	private ImageView imgPlus;
	private ImageView imgMinus;

		
	private TextView txtCampus;
	private TextView txtPrice;
	private TextView txtTitle;
	private TextView txtSchool;
	private TextView txtSeller;
	private TextView txtOldPrice;
	private TextView txtNumber;
	private TextView txtCheckPrice;
	
	private View checkBtn;
	
	private String itemid;
	private String schoolid;
	/**
	 * Quantity ordered; starts at 1 in onCreate and is changed only by NumberOnClickListener,
	 * which keeps it between 1 and the item's amount.
	 */
	private int number;
	/**
	 * Total in hundredths of the price unit, equal to number times the unit price; for example 3 ×
	 * 1250 = 3750, which is divided to 37.5 before formatting.
	 */
	private int totalPrice;
	/**
	 * Set to 1 or 2 from the checked payment radio, or left at -1 when neither matches; iTransport
	 * follows the same scheme for transport.
	 */
	private int iPayment;
	private int iTransport;
	private String strPhone;
	private String strEmail;
	private String strRemark;
	

	private ItemManager itemManager;
	private SchoolManager schoolManager;
	/**
	 * One builder is reused for the error and success messages, and every positive button it gets
	 * finishes the activity.
	 */
	private AlertDialog.Builder alertDialog;//errMsg
	private ProgressDialog progressDialog;
	private Handler handler;
	private Toast toast;
	
	/**
	 * Given to each ImageHandler so that loaded bitmaps are applied on the main thread.
	 */
	private Looper looper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).addActivity(this);
		
		RequireLogin requireLogin=new RequireLogin(this);
		requireLogin.checkLogin(new RequireLogin.OnFinishActivityClickListener(this));
		setContentView(R.layout.activity_purchase);
		//接收Intent传过来的数据
		Intent intent = getIntent();
		
		
		number = 1;
		// Is null when the extra is absent, and is passed as is to getItemDetails.
		itemid = intent.getStringExtra(MyApplication.BUNDLE_ITEMID);
	
		handler = new Handler();
		itemManager = ItemManager.getInstance(this);
		schoolManager = SchoolManager.getInstance(this);
		alertDialog = new AlertDialog.Builder(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.purchase_load_item));
		// Stays up until the loader thread reaches one of its dismiss calls.
		progressDialog.show();
		// A single toast is reused, with its text replaced on each failed submission.
		toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
		looper = getMainLooper();


		// initWidget must run before initData, because the posted showItem and updateNumberState
		// use the view fields it assigns.
		initWidget();
		initData();
	}
	
	private void initWidget()
	{
		imgGoback = (ImageView)findViewById(R.id.img_purchase_goback);
		imgHead = (ImageView)findViewById(R.id.img_purchase_head);
		imgTop = (ImageView)findViewById(R.id.img_purchase_top);
		checkBtn = findViewById(R.id.layout_purchase_check_btn);
		
		txtCampus = (TextView)findViewById(R.id.txt_purchase_campus);
		txtPrice = (TextView)findViewById(R.id.txt_purchase_check_price);
		edtTxtEmail = (EditText)findViewById(R.id.txt_purchase_email);
		txtNumber = (TextView)findViewById(R.id.txt_purchase_number);
		txtOldPrice = (TextView)findViewById(R.id.txt_purchase_oldprice);
		rGrpPayment = (RadioGroup)findViewById(R.id.radioGroup_purchase_payment);
		rGrpTransportation = (RadioGroup)findViewById(R.id.radioGroup_purchase_transportation);
		radioDelivery = (RadioButton) findViewById(R.id.radio_purchase_delivery);
		radioOnline = (RadioButton) findViewById(R.id.radio_purchase_online);
		radioStore= (RadioButton) findViewById(R.id.radio_purchase_store);
		radioSelf= (RadioButton) findViewById(R.id.radio_purchase_contactself);
		edtTxtPhone = (EditText)findViewById(R.id.txt_purchase_phone);
		edtTxtEmail = (EditText)findViewById(R.id.txt_purchase_email);
		edtTxtRemark = (EditText)findViewById(R.id.txt_purchase_remark);
		
		txtCheckPrice = (TextView)findViewById(R.id.txt_purchase_check_price);
		txtPrice = (TextView)findViewById(R.id.txt_purchase_price);
		txtSchool = (TextView)findViewById(R.id.txt_purchase_school);
		txtSeller = (TextView)findViewById(R.id.txt_purchase_seller);
		txtTitle = (TextView)findViewById(R.id.txt_purchase_title);
		
		imgPlus = (ImageView)findViewById(R.id.img_purchase_plus);
		imgMinus = (ImageView)findViewById(R.id.img_purchase_minus);
	}


	//更改数字状态
	private void updateNumberState() {
		// The selected state marks a button that has reached its bound: with amount 3 and number
		// 3, plus is selected and minus is not; with number 1, minus is selected.
		if (number <= 1) {
			imgMinus.setSelected(true);
		} else {
			imgMinus.setSelected(false);
		}
		if (number >= itemExtendedInfo.amount) {
			imgPlus.setSelected(true);
		} else {
			imgPlus.setSelected(false);
		}
		
		// Recomputed on every change, so the displayed total always follows the current number.
		totalPrice = number * itemExtendedInfo.price;
		
		txtNumber.setText(Integer.toString(number));
		txtCheckPrice.setText(String.format(getResources().getString(
				R.string.pruchase_price_format), (double) totalPrice / 100));
	}
	
	
	/**
	 * 检测再次登录时是否成功后执行必须执行的东西
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A login return with RESULT_LOGIN_BACK closes this screen instead of continuing the
		// purchase.
		if(resultCode == RequireLogin.RESULT_LOGIN_BACK){
			finish();
		}
	}



	
	/**
	 * A hash equal to the literal string "null" means no image, so the default head icon is used;
	 * otherwise the URL is built from the id, hash and size suffix, kept as the view's tag, and
	 * the bitmap arrives later through the given handler.
	 */
	private void displayImg(String imageid, String hash, String size,
			ImageView imgView, Handler handler) {
		if ("null".equals(hash)) {
			// 用默认图片
			imgView.setImageResource(R.drawable.default_headicon);
		} else {
			// 加载图片
			String url = String.format("Img.shop.example/%s/%s-%s.jpg", imageid,
					hash, size);
			imgView.setTag(url);
			ImageManager imageManager = ImageManager.getInstance(this);
			imageManager.loadBitmap(url, handler);
		}
	}

	private void showItem() {
		imgGoback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PurchaseAty.this.finish();
			}
		});
		
		// 显示图片
				displayImg(itemExtendedInfo.sellerHeadIconId,
						itemExtendedInfo.sellerHeadIconHash, "sm", imgHead,
						new ImageHandler(looper, imgHead));

				// The cover uses the "xl" size and the seller's head icon uses "sm".
				displayImg(itemExtendedInfo.coverid, itemExtendedInfo.coverHash,
						"xl", imgTop, new ImageHandler(looper, imgTop));
				
				//校区
				txtCampus.setText(String.format("(%s)", schoolInfo.getCampusInfoById(itemExtendedInfo.campus).name));
				txtCheckPrice.setText(String.format(getResources().getString(
						R.string.pruchase_price_format), (double) (itemExtendedInfo.price * number) / 100));
				txtOldPrice.setText(String.format(getResources().getString(
						R.string.pruchase_price_format), (double)itemExtendedInfo.oldprice / 100));
				// Strikes through the old price so it reads as the price before the discount.
				txtOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				txtPrice.setText(String.format(getResources().getString(
						R.string.pruchase_price_format), (double)itemExtendedInfo.price / 100));
				txtSchool.setText(schoolInfo.nameCh);
				txtTitle.setText(itemExtendedInfo.title);
				txtSeller.setText(itemExtendedInfo.sellerNickname);
				
				imgPlus.setOnClickListener(new NumberOnClickListener());
				imgMinus.setOnClickListener(new NumberOnClickListener());
				
				// payment and transport are bit masks: bit 1 is delivery or self-contact, and bit
				// 2 is online or store. For example, payment 3 enables both payment radios, while
				// payment 2 enables only online.
				radioDelivery.setEnabled((itemExtendedInfo.payment & 1) > 0);
				radioDelivery.setSelected((itemExtendedInfo.payment & 1) > 0);
				radioOnline.setEnabled((itemExtendedInfo.payment & 2) > 0);
				radioOnline.setSelected((itemExtendedInfo.payment & 2) > 0);
				radioSelf.setEnabled((itemExtendedInfo.transport & 1) > 0);
				radioSelf.setSelected((itemExtendedInfo.transport & 1) > 0);
				radioStore.setEnabled((itemExtendedInfo.transport & 2) > 0);
				radioStore.setSelected((itemExtendedInfo.transport & 2) > 0);
				
				checkBtn.setOnClickListener(new OnSubmitClickListener());
	}
	
	private void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				//加载商品信息
				itemExtendedInfo = itemManager.getItemDetails(itemid);
				// Item load failed: shows the manager's error message and returns, so the school
				// is never loaded.
				if (itemExtendedInfo == null) {
					handler.post(new Runnable(){
						public void run() {
							alertDialog.setMessage(itemManager.getErrMsg());
							alertDialog.setPositiveButton("确定",
									new OnDialogClickListener());
							alertDialog.show();
						}
					});
					progressDialog.dismiss();
					return;
				}
				//加载学校信息
				schoolid = itemExtendedInfo.schoolid;
				schoolInfo = schoolManager.loadSchool(schoolid);
				if (schoolInfo == null) {
					handler.post(new Runnable(){
						public void run() {
							alertDialog.setMessage(schoolManager.getErrMsg());
							alertDialog.setPositiveButton("确定",
									new OnDialogClickListener());
							alertDialog.show();
						}
					});
					progressDialog.dismiss();
				}else{
					progressDialog.dismiss();
					// Posted to the handler created in onCreate on the main thread, because views
					// may only be touched there.
					handler.post(new Runnable(){
						@Override
						public void run() {
							showItem();
							updateNumberState();
						}
					});
				}
			}// run
		}).start();
	}
	//显示信息后的OK按钮点击
	private class OnDialogClickListener implements
			android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes the purchase screen; used for load errors and for successful submission
			// alike.
			finish();
		}
	}
	//数字加减
	private class NumberOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Plus counts up only while below the stock amount, and minus counts down only while
			// above 1; the refresh runs even when the count is unchanged.
			if (v.getId() == R.id.img_purchase_plus
					&& number < itemExtendedInfo.amount) {
				number++;
			}
			//大于1
			if (v.getId() == R.id.img_purchase_minus && number > 1) {
				number--;
			}
			updateNumberState();
		}
	}
	
	/**
	 * Expects each message's obj to be a Bitmap and sets it on the view captured at construction.
	 */
	private class ImageHandler extends Handler {
		private ImageView img;

		ImageHandler(Looper looper, ImageView img) {
			super(looper);
			this.img = img;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			img.setImageBitmap((Bitmap) msg.obj);
		}
	}
	
	private class OnSubmitClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// Reset on each click so that a radio group with no matching selection passes -1 to
			// the trade request.
			iPayment = -1;
			iTransport = -1;
			
			strEmail = edtTxtEmail.getText().toString();
			strPhone = edtTxtPhone.getText().toString();
			strRemark = edtTxtRemark.getText().toString();
			if (rGrpPayment.getCheckedRadioButtonId() == R.id.radio_purchase_delivery) {
				iPayment = 1;
			}
			if (rGrpPayment.getCheckedRadioButtonId() == R.id.radio_purchase_online) {
				iPayment = 2;
			}
			
			if (rGrpTransportation.getCheckedRadioButtonId() == R.id.radio_purchase_contactself) {
				iTransport = 1;
			}
			if (rGrpTransportation.getCheckedRadioButtonId() == R.id.radio_purchase_store) {
				iTransport = 2;
			}
			// The trade is created off the main thread; it reads the form values copied into
			// fields just above.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final TradeManager tradeManager = TradeManager.getInstance(PurchaseAty.this);
					TradeManager.TradeCreatingInfo tradeCreatingInfo = new TradeManager.TradeCreatingInfo(
							strPhone, strEmail, iTransport, iPayment, strRemark);
					// The current quantity is added for this single item, and the order remark is
					// reused as the item remark.
					tradeCreatingInfo.addItem(itemid, number, strRemark);
					TradeManager.ErrorCode res = tradeManager.createTrade(tradeCreatingInfo);
					// Success shows a dialog that finishes the activity; any other error code
					// shows the manager's message in a toast and leaves the form open.
					if(res == TradeManager.ErrorCode.SUCCEED){
						handler.post(new Runnable(){
							public void run() {
								alertDialog.setMessage("订单提交成功");
								alertDialog.setPositiveButton("确定", new OnDialogClickListener());
								alertDialog.show();
							}
						});
					}else{
						handler.post(new Runnable(){
							public void run() {
								toast.setText(tradeManager.getErrMsg());
								toast.show();
							}
						});
					}	
				}
			}).start();		
		}
		
	}
}
