/*
 * Shows a one-to-one conversation with the user whose id arrives in the "userid" intent extra, and
 * sends replies to that user. onCreate wires the views and calls loadUserAndInit, which loads both
 * users on a worker thread and, back on the main thread through handler, sets the title and calls
 * init. The adapter's extendData fetches a page into tmpData off the main thread, then on the main
 * thread inserts only messages older than those already shown at the head of datas.
 * Swipe-to-refresh calls extendData again to reach further back. Sent messages are appended at the
 * tail without a reload.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.MailManager;
import com.ralnodor.tools.MailManager.ErrorCode;
import com.ralnodor.tools.MailManager.MessageDataBetween;
import com.ralnodor.tools.UserManager;
import com.ralnodor.tools.UserManager.UserExtendedInfo;
import com.ralnodor.util.RequireLogin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageDetailAty extends Activity {
	private MailManager mailManager;
	private UserManager userManager;
	private ImageManager imageManager;
	private UserExtendedInfo userMe;
	private UserExtendedInfo userOp;
	private Handler handler;
	private boolean preReadingEnable=true;
	private LayoutInflater inflater;
	private Toast toast;
	/**
	 * Set by init and cleared after the first successful page is shown, so the list jumps to the
	 * bottom once, after the first load rather than on every older page.
	 */
	private boolean initFlag;
	private String oppositeId;
	private SwipeRefreshLayout swipeContent;
	private ListView listView;
	private View layoutSendMessage;
	private TextView txtReply;
	private TextView txtSend;
	private TextView txtTitle;
	private MessageDetailAdapter messageDetailAdapter;
	private View goBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		
		// 添加App的活动
		((MyApplication)getApplication()).addActivity(this);
		
		// 检查是否已经登陆
		new RequireLogin(this).checkLogin(null);
		
		// 检查聊天对象
		checkOppositeId();
		
		listView = (ListView) findViewById(R.id.message_detail);
		inflater = getLayoutInflater();
		imageManager = ImageManager.getInstance(this);
		mailManager = MailManager.getInstance(this);
		userManager = UserManager.getInstance(this);
		handler = new Handler();
		// One toast is created with no text and reused: each error sets its text and shows it, so
		// messages replace one another instead of stacking.
		toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
		messageDetailAdapter = new MessageDetailAdapter();
		listView.setAdapter(messageDetailAdapter);
		layoutSendMessage = findViewById(R.id.include_msgdetail_reply);
		
		txtTitle = (TextView) findViewById(R.id.txt_msgdetail_nickname);
		txtReply = (TextView) layoutSendMessage.findViewById(R.id.edtTxt_addreply_content);
		txtSend = (TextView) layoutSendMessage.findViewById(R.id.txt_addreply_send);

		txtSend.setOnClickListener(new OnMsgSendClickListener());
		
		goBack = findViewById(R.id.layout_msgdetail_goback);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		swipeContent = (SwipeRefreshLayout) findViewById(R.id.swipe_msgdetail_content);
		// With both users known, a pull fetches the next older page; if either load failed
		// earlier, the pull retries the user load, which ends in init.
		swipeContent.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (userMe != null && userOp != null) {
					messageDetailAdapter.extendData();
				} else {
					loadUserAndInit();
				}
			}
			
		});
		loadUserAndInit();
	}

	/**
	 * Both users are loaded off the main thread and results come back through handler. init() runs
	 * only after both are known, because getView reads userMe and userOp. A failure at either
	 * step shows the manager's error text and stops the refresh indicator.
	 */
	private void loadUserAndInit() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				userMe = userManager.getMyUserInfo();
				if (userMe == null) {
					handler.post(new Runnable() {
						public void run() {
							toast.setText(userManager.getErrMsg());
							toast.show();
							swipeContent.setRefreshing(false);
						};
					});
				} else {
					userOp = userManager.loadUserInfoFromInternet(oppositeId);
					if (userOp == null) {
						handler.post(new Runnable() {
							public void run() {
								toast.setText(userManager.getErrMsg());
								toast.show();
								swipeContent.setRefreshing(false);
							};
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								txtTitle.setText(userOp.nickname);
								init();
							};
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * Resets the adapter to page 1 with an empty list before loading, so a retry after a failed
	 * user load starts from the newest page.
	 */
	private void init() {
		initFlag=true;
		messageDetailAdapter.init();
		messageDetailAdapter.extendData();
		listView.setSelection(listView.getBottom());
	}
	
	/**
	 * With no extra, a dialog that can't be dismissed offers one button, which finishes the
	 * activity; onCreate carries on while the dialog is up.
	 */
	private void checkOppositeId() {
		oppositeId=getIntent().getStringExtra("userid");
		if (oppositeId == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage("请指定聊天对象");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		}
	}

	/**
	 * The handler is created on the thread that builds the holder, which is the main thread inside
	 * getView, so its bitmaps are applied there.
	 */
	private static class DetailViewHolder{
		public TextView addtime;
		public TextView content;
		public ImageView oppositeHead;
		public ImageView userHead;
		public Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
			    // Each reply carries the image url in its data bundle and the bitmap in obj. A
			    // head takes the bitmap only if the url matches the one stored under img_first and
			    // is not already recorded under img_second. This drops replies meant for a
			    // different image and avoids setting the same image twice. One handler serves both
			    // heads, so both are checked.
			    String url=msg.getData().getString("url");
				if (msg.obj != null) {
					if (userHead != null 
							&& url.equals(userHead.getTag(R.id.img_first))
							&& !url.equals(userHead.getTag(R.id.img_second))){
						userHead.setTag(R.id.img_second,url);
						userHead.setImageBitmap((Bitmap) msg.obj);
					} 
					if (oppositeHead != null 
							&& url.equals(oppositeHead.getTag(R.id.img_first))
							&& !url.equals(oppositeHead.getTag(R.id.img_second))){
						oppositeHead.setTag(R.id.img_second,url);
						oppositeHead.setImageBitmap((Bitmap) msg.obj);
					} 
				} 
			};
		};
		public DetailViewHolder(ImageView oppositeHead,ImageView userHead,TextView content,TextView addtime) {
			this.addtime = addtime;
			this.oppositeHead = oppositeHead;
			this.userHead = userHead;
			this.content = content;
		}
	}
	
	private class MessageDetailAdapter extends BaseAdapter {
		/**
		 * getCount reports this field, not datas.size(), and it changes only right before
		 * notifyDataSetChanged, so the list sees a size that matches the last notification.
		 */
		public int count=0;
		/**
		 * Set before a worker starts and cleared when it finishes, so only one fetch at a time
		 * writes tmpData and reads pages.
		 */
		private boolean boExtendDataLock=false;
		private int pages=1,perpages = MessageDetailAty.this.
				getResources().getInteger(R.integer.NUMBER_PER_EXTENDED);

		public ArrayList<MessageDataBetween> datas=new ArrayList<MessageDataBetween>();
		private ArrayList<MessageDataBetween> tmpData=new ArrayList<MessageDataBetween>();
		public void init() {
			pages=1;
			datas.clear();
			count=0;
			notifyDataSetChanged();
		}
		/**
		 * Calls made while a fetch is running are dropped, not queued.
		 */
		public void extendData(){
			if(!boExtendDataLock){
				boExtendDataLock=true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						ErrorCode code=mailManager.getMessagesListWithDetailBetween(
								tmpData, pages, perpages, oppositeId);
						if(code==ErrorCode.SUCCEED){
							handler.post(new Runnable(){
								@Override
								public void run() {
									boolean reachedEnd=false;
									String msgid="";
									// With nothing shown, every fetched message is taken.
									// Otherwise datas.get(0) is the oldest shown message and the
									// boundary for skipping. A message sent from here has no msgid
									// yet: with only those shown, msgid stays "" and every fetched
									// message counts as shown.
									if(datas.size()==0)
										reachedEnd=true;
									else if(datas.get(0).msgid!=null)
										msgid=datas.get(0).msgid;
									// 跳过已显示的消息，从第一条更早的消息起插入到列表头部
									for(int i=0;i<tmpData.size();i++){
										if(!reachedEnd){
											String tmpMsgid=tmpData.get(i).msgid;
											// Ids are compared as decimal numbers: a shorter
											// string is smaller, and equal lengths compare by
											// characters. Example: "99" against "100" is older by
											// length; "105" against "110" is older by compareTo.
											// The first older id ends the skip, and it and every
											// later entry are then inserted.
											if(tmpMsgid.length()<msgid.length()||(tmpMsgid.length()==msgid.length()&&tmpMsgid.compareTo(msgid)<0))
												reachedEnd=true;
											else
												continue;
										}
										// Each insert goes to index 0, so with tmpData ids 12, 11,
										// 10 and 13 shown first, the head becomes 10, 11, 12, 13.
										datas.add(0,tmpData.get(i));
									}
									// A full page means more may exist, so pages advances. A short
									// page leaves pages unchanged, so the next refresh asks for
									// the same page again, and the id check skips what is already
									// shown.
									if(tmpData.size()==perpages){
										pages++;
										// 整页且尚未找到更早的消息时继续加载下一页
										if(!reachedEnd){
											handler.post(new Runnable(){
												@Override
												public void run() {
													extendData();
												}
											});
											boExtendDataLock=false;
											return;
										}
									}
									// Count and notify happen only here, after all inserts, so the
									// list never sees datas half-updated.
									messageDetailAdapter.count=datas.size();
									messageDetailAdapter.notifyDataSetChanged();
									
									if(initFlag){
										// 设置选择
										listView.setSelection(listView.getBottom());
										// 标记初始化完成
										initFlag=false;
									}
									swipeContent.setRefreshing(false);
								}
							});
						}else{
							handler.post(new Runnable(){
								@Override
								public void run() {
									toast.setText(mailManager.getErrorMsg());
									toast.show();
									swipeContent.setRefreshing(false);
								}
							});
						}
						// Reached on both outcomes after the result is posted, releasing the lock
						// for the next pull.
						boExtendDataLock=false;
					}
				}).start();
				
			}
		}
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Head images are requested only when a row view is inflated, because the two heads
			// are the same on every row; a recycled view keeps its images.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.layout_message_list_detail, null);
				DetailViewHolder viewHolder = new DetailViewHolder(
						(ImageView)convertView.findViewById(R.id.txt_msgdetail_oppositehead),
						(ImageView)convertView.findViewById(R.id.txt_msgdetail_userhead),
						(TextView)convertView.findViewById(R.id.txt_msgdetail_content),
						(TextView)convertView.findViewById(R.id.txt_msgdetail_addtime));
				convertView.setTag(viewHolder);
				
				// 加载头像
				if(userOp!=null)
					imageManager.displayImg(userOp.headiconid, userOp.hash, 
						"md", viewHolder.oppositeHead, viewHolder.handler, 
						R.drawable.default_headicon, R.drawable.default_white);
				if (userMe != null)
					imageManager.displayImg(userMe.headiconid, userMe.hash,
							"md", viewHolder.userHead, viewHolder.handler,
							R.drawable.default_headicon, R.drawable.default_white);
			}
			DetailViewHolder viewHolder=(DetailViewHolder)convertView.getTag();
			MessageDataBetween listdata=datas.get(position);
			
			// 显示头像
			if(oppositeId.equals(listdata.sender)){
				viewHolder.oppositeHead.setVisibility(View.VISIBLE);
				viewHolder.userHead.setVisibility(View.INVISIBLE);
				((LinearLayout) viewHolder.content.getParent()).setGravity(Gravity.LEFT);
			}else{
				viewHolder.oppositeHead.setVisibility(View.INVISIBLE);
				viewHolder.userHead.setVisibility(View.VISIBLE);
				((LinearLayout) viewHolder.content.getParent()).setGravity(Gravity.RIGHT);
			}
			
			// 显示文本
			viewHolder.content.setText(listdata.content);
			viewHolder.addtime.setText(listdata.addtime);
			
			// 处理日期
			if (position != 0) {
				try {
					Date date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(listdata.addtime);
					Date date2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datas.get(position - 1).addtime);
					if (date1.getTime() - date2.getTime() < 120000) {
						viewHolder.addtime.setVisibility(View.GONE);
					} else {
						viewHolder.addtime.setVisibility(View.VISIBLE);
					}
				} catch (ParseException e) {
					e.printStackTrace();
					viewHolder.addtime.setVisibility(View.VISIBLE);
				}
			} else {
				viewHolder.addtime.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
	}

	private class OnMsgSendClickListener implements OnClickListener{
		/**
		 * Blocks further taps from starting another send until this send's result is posted back.
		 */
		public boolean isSending=false;
		@Override
		public void onClick(View v) {
			if(isSending==false){
				isSending=true;
				// The text is read on the main thread before the worker starts, so the worker and
				// the appended row use the same string.
				final String content=txtReply.getText().toString();
				new Thread(new Runnable(){
					@Override
					public void run() {
						final ErrorCode code=mailManager.sendMessage(
								oppositeId, null, null, content);
						// This post runs on both outcomes, clearing isSending and loading the
						// manager's message into the toast. The failure post is queued after it,
						// so the text is already set when it calls show.
						handler.post(new Runnable(){
							@Override
							public void run() {
								isSending=false;
								toast.setText(mailManager.getErrorMsg());
							}
						});
						if(code==ErrorCode.SUCCEED){
							handler.post(new Runnable(){
								@Override
								public void run() {
									// A sent message is appended locally with the current time
									// instead of reloading the list. The users may not be loaded
									// yet: the receiver is the chat's partner, and an unknown
									// sender stays null, which still shows as mine.
									MessageDataBetween data=new MessageDataBetween();
									data.sender=userMe==null?null:userMe.userid;
									data.receiver=oppositeId;
									data.title="";
									data.content=content;
									data.statusrecv=0;
									data.statussend=0;
									data.readstate=0;
									SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									String time=format.format(new Date());
									data.addtime=time;
									messageDetailAdapter.datas.add(data);
									messageDetailAdapter.count=messageDetailAdapter.datas.size();
									messageDetailAdapter.notifyDataSetChanged();
									// Scrolls to the newly appended row and clears the input only
									// after a successful send, so a failed message stays editable.
									listView.setSelection(listView.getBottom());
									txtReply.setText("");
								}
							});
						}else{
							handler.post(new Runnable(){
								@Override
								public void run() {
									toast.show();
								}
							});
						}
					}
				}).start();		
			}
		}
	}
}
