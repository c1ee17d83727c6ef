/*
 * Loads paged data one request at a time. requestPage runs the adapter's onPageRequest on a new
 * thread, then posts the result to the given Handler; there the adapter decides whether the data
 * has ended, and the page counter advances. threadLock blocks overlapping requests, and isEnding
 * turns later calls into onEndOfData callbacks until init resets the state.
 */
package com.ralnodor.util;

import android.os.Handler;

/**
 * 
 * @描述：分页加载数据异步请求执行者。
 */
public class AsyncPageRequester {
	private PageRequestAdapter adapter;
	/**
	 * Next page index to request. It starts at startPage and grows by one only after a success
	 * that did not end the data.
	 */
	private int page;
	private int startPage;
	private int perpage;
	private boolean isEnding;
	private boolean needLock;
	private boolean threadLock;
	private Handler handler;
	public AsyncPageRequester(int startPage,int perpage,boolean needLock,Handler handler){
		this.startPage = startPage;
		this.perpage = perpage;
		this.needLock = needLock;
		this.handler = handler;
		init();
	}
	public void init() {
		this.page = startPage;
		isEnding = false;
		threadLock = false;
	}
/**
 * 
 * @描述：向服务器请求分页数据。
 * @return 是否发起了新的请求
 */
	public boolean requestPage() {
		// Returns false when no adapter is set or while a request is still in flight. At the end
		// of data it only calls onEndOfData and also returns false.
		if(adapter!=null && !threadLock){
			if(isEnding){
				adapter.onEndOfData();
			}else{
				// Held from here until the result is handled on the handler's thread
				threadLock = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A null result is treated as a failure when it is handled below.
						final Object result = adapter.onPageRequest(page, perpage);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(result == null){
									isEnding = adapter.onRequestFailed();
								}else{
									isEnding = adapter.onRequestSucceeded(result);
									if(!isEnding)
										page = page + 1;	
								}
								if(isEnding){
									adapter.onEndOfData();
								}
								threadLock = false;
							}
						});
					}

				}).start();
				return true;
			}
		}
		return false;
	}
	public static abstract interface PageRequestAdapter {

		//执行pageindex页的数据请求。
		public abstract Object onPageRequest(int pageIndex, int perpage );

		//一定不为null。返回值用作isEnding的值。
		public abstract boolean onRequestSucceeded(Object result);
		//请求失败时，用作下一次检测是否需要继续加载的判断依据。
		public abstract boolean onRequestFailed();

		//在没有更多数据的情况下，执行该操作。
		public abstract void onEndOfData();

	}

	public boolean isEnding() {
		return isEnding;
	}

	public void setAdapter(PageRequestAdapter adapter) {
		this.adapter = adapter;
	}
	

}
