/*
 * Lists conversations, one row per partner with the newest message and a new-message marker, and
 * opens MessageDetailAty for the tapped partner. init clears the list and paging and calls
 * extendData. extendData fetches a page into tmpData on a worker thread and appends it to datas on
 * the main thread through handler. onCreate, onResume and swipe-to-refresh each call init, so the
 * list reloads from page 1 whenever the screen comes back to the front. After each page, head
 * icons are fetched ahead in the background.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.MailManager;
import com.ralnodor.tools.MailManager.ErrorCode;
import com.ralnodor.tools.MailManager.MeassageListBetween;
import com.ralnodor.util.RequireLogin;

import java.util.ArrayList;

public class MessageListAty extends Activity {
	private MailManager mailManager;
	private ImageManager imageManager;
	private Handler handler;
	private boolean preReadingEnable=true;
	private LayoutInflater inflater;
	/**
	 * Keeps fetches to one at a time, because each writes the shared tmpData and reads pages. If
	 * init runs while a fetch holds the lock, the list is cleared but no second fetch starts.
	 */
	private boolean boExtendDataLock;
	private Toast toast;
	private ArrayList<MeassageListBetween> datas;
	private ArrayList<MeassageListBetween> tmpData;
	private int pages;
	private int perpages;
	private ListView listView;
	private MessageListAdapter messageListAdapter;
	private SwipeRefreshLayout swipeContent;
	private View goAdd;
	private View goBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		
		// 添加App的活动
		((MyApplication)getApplication()).addActivity(this);
		
		// 检查是否已经登陆
		new RequireLogin(this).checkLogin(null);

		listView = (ListView) findViewById(R.id.message_list);
		inflater=getLayoutInflater();
		imageManager=ImageManager.getInstance(this);
		mailManager=MailManager.getInstance(this);
		handler = new Handler();
		toast=Toast.makeText(this, null, Toast.LENGTH_SHORT);
		datas=new ArrayList<MeassageListBetween>();
		tmpData=new ArrayList<MeassageListBetween>();
		messageListAdapter=new MessageListAdapter();
		listView.setAdapter(messageListAdapter);
		listView.setOnItemClickListener(new OnItemClickListner());
		boExtendDataLock=false;
		
		swipeContent=(SwipeRefreshLayout)findViewById(R.id.swipe_message_content);
		swipeContent.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				init();
			}
		});
		
		goBack=findViewById(R.id.layout_msglist_goback);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		goAdd=findViewById(R.id.layout_msglist_goadd);
		goAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MessageListAty.this, MessageAddAty.class);
				startActivity(intent);
			}
		});

		init();
	}

	/**
	 * Page size is fixed at 30 here. count is zeroed and notified before the fetch, so the list
	 * empties at once instead of showing stale rows.
	 */
	private void init() {
		pages = 1;
		perpages = 30;
		datas.clear();
		tmpData.clear();
		messageListAdapter.count=datas.size();
		messageListAdapter.notifyDataSetChanged();
		extendData();
	}
	
	/**
	 * Calls made while a fetch is running are dropped. The manager fills tmpData for page number
	 * pages.
	 */
	public void extendData() {
		if (!boExtendDataLock) {
			boExtendDataLock = true;
			new Thread(new Runnable() {
				@Override
				public void run() {

					final ErrorCode code = mailManager.getAccountsListWithNewestMessageDetail(
							tmpData, pages, perpages);
					if (code == ErrorCode.SUCCEED) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// pages advances only on success, so a failed page is asked for
								// again on the next call.
								pages++;
								datas.addAll(tmpData);
								// Head icons of the new page are fetched in the background so rows
								// can show them sooner, from a copy that the next load can't change.
								preReadingImg(new ArrayList<MeassageListBetween>(tmpData));
								messageListAdapter.count=datas.size();
								messageListAdapter.notifyDataSetChanged();

								swipeContent.setRefreshing(false);
								// The lock is released here on the main thread, once the result is
								// handled, so no new load writes tmpData before it is copied.
								boExtendDataLock = false;
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								toast.setText(mailManager.getErrorMsg());
								toast.show();
								swipeContent.setRefreshing(false);
								boExtendDataLock = false;
							}
						});
					}
				}
			}).start();

		}
	}

	/**
	 * The parameter shadows the field datas, so the loop reads only the copy passed in. A url is
	 * built from each partner's icon id and hash, with a small-size suffix, and passed to
	 * loadBitmap without a callback. Rows whose hash is the literal string "null" are skipped.
	 */
	private void preReadingImg(final ArrayList<MeassageListBetween> datas) {
		if (preReadingEnable) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < datas.size(); i++) {
						MeassageListBetween data = datas.get(i);
						String urlHead = null;
						if (!"null".equals(data.oppositeHeadIconHash)) {
							urlHead = "img.market.example/"
									+ data.oppositeHeadiconid + "/"
									+ data.oppositeHeadIconHash + "-sm.jpg";
						}
						if (urlHead != null) {
							imageManager.loadBitmap(urlHead, null);
						}
					}
				}
			}).start();
		}
	}
	
	@Override
	protected void onResume() {
		// init runs before super.onResume, and after onCreate's own init, so a first start calls
		// it twice; the lock keeps that to one fetch.
		init();
		super.onResume();
	}
	
	private static class ItemViewHolder{
		public TextView nickname;
		public TextView content;
		public TextView addtime;
		public TextView hasNew;
		public ImageView head;
		/**
		 * Applies a bitmap only when the reply's url matches the one stored under img_first and
		 * isn't already recorded under img_second, so late replies for a recycled row are dropped.
		 */
		public Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String url=msg.getData().getString("url");
				if (msg.obj != null && head != null) {
					if (url.equals(head.getTag(R.id.img_first)) 
							&& !url.equals(head.getTag(R.id.img_second))) {
						head.setTag(R.id.img_second,url);
						head.setImageBitmap((Bitmap) msg.obj);
					} 
				} 
			};
		};
		public ItemViewHolder(ImageView head,TextView nickname,TextView content,TextView addtime,TextView hasNew) {
			this.head = head;
			this.nickname = nickname;
			this.content = content;
			this.addtime = addtime;
			this.hasNew = hasNew;
		}
	}
	
	private class MessageListAdapter extends BaseAdapter {
		/**
		 * getCount reads this field, which is updated right before each notifyDataSetChanged
		 * rather than tracking datas directly.
		 */
		public int count=0;
		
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
			if(convertView==null){
				convertView=inflater.inflate(R.layout.layout_message_list_item, null);
				ItemViewHolder viewHolder = new ItemViewHolder(
						(ImageView) convertView.findViewById(R.id.txt_msglist_headicon),
						(TextView) convertView.findViewById(R.id.txt_msglist_nickname),
						(TextView) convertView.findViewById(R.id.txt_msglist_content),
						(TextView) convertView.findViewById(R.id.txt_msglist_addtime),
						(TextView) convertView.findViewById(R.id.txt_msglist_hasnew));
				convertView.setTag(viewHolder);
			}
			ItemViewHolder viewHolder=(ItemViewHolder)convertView.getTag();
			MeassageListBetween listdata=datas.get(position);
			viewHolder.nickname.setText(listdata.oppositeNickname);
			viewHolder.content.setText(listdata.content);
			viewHolder.hasNew.setSelected(listdata.hasNew);
			
			// 显示时间
			viewHolder.addtime.setText(listdata.addtime.substring(5, listdata.addtime.length()-3));
			
			// Unlike the detail screen, the head is requested on every bind, because each row
			// shows a different partner.
			imageManager.displayImg(listdata.oppositeHeadiconid, 
					listdata.oppositeHeadIconHash, "md", viewHolder.head, viewHolder.handler, 
					R.drawable.default_headicon, R.drawable.default_white);
			return convertView;
		}
		
	}
	
	private class OnItemClickListner implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent=new Intent(MessageListAty.this,MessageDetailAty.class);
			// MessageDetailAty reads this partner id from the "userid" extra.
			intent.putExtra("userid", datas.get(position).oppositeUserid);
			startActivity(intent);
		}
	}
	
}
