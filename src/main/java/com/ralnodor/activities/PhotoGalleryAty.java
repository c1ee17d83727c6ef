/*
 * Shows a full-screen, swipeable gallery of images passed in the launching intent, and closes when
 * an image is tapped. onCreate sets up the ViewPager and its adapter and measures the display. It
 * then hands the intent extras to processData, which onNewIntent also calls; processData replaces
 * the adapter's list and jumps to the requested page. Each page is a PhotoView filled according to
 * the item's source type: bitmaps, resources and drawables are set at once, file paths are decoded
 * on a background thread that posts back through handler, and URLs load through ImageManager
 * handlers bound to the main looper.
 */
package com.ralnodor.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.ralnodor.application.MyApplication;
import com.ralnodor.tools.ImageManager;

import java.io.Serializable;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片列表浏览页面
 */
public class PhotoGalleryAty extends ActionBarActivity {
	
	/**
	 * Each item holds exactly one image source. The constructor sets type, and instantiateItem
	 * reads only the field that matches it; the other fields keep their defaults. Bitmap and
	 * Drawable are not serializable, so those two fields stay out of the intent extras (transient):
	 * such an item reaches the gallery without its image, rather than making the list fail to
	 * serialize.
	 */
	public static class PhotoGalleryData implements Serializable {
		private transient Bitmap bitmap = null;
		private int resource = 0;
		private String filepath = null;
		private String url = null;
		private String maxUrl = null;
		private transient Drawable drawable =  null;
		private Type type = null;
		
		/**
		 * The constructors are package-private, so only code in this package builds items, and
		 * each one sets exactly the field that its type reads.
		 */
		PhotoGalleryData(int resource) {
			this.resource = resource;
			type = Type.RESOURCE;
		}
		
		PhotoGalleryData(Bitmap bitmap) {
			this.bitmap = bitmap;
			type = Type.BITMAP;
		}
		
		PhotoGalleryData(Drawable drawable) {
			this.drawable = drawable;
			type = Type.DRAWABLE;
		}
		
		PhotoGalleryData(String filepath) {
			this.filepath = filepath;
			type = Type.FILEPATH;
		}
		
		/**
		 * url is the image loaded first and maxUrl the larger one; instantiateItem requests maxUrl
		 * only when the two strings differ.
		 */
		PhotoGalleryData(String url, String maxUrl) {
			this.url = url;
			this.maxUrl = maxUrl;
			type = Type.URL;
		}
		
		/**
		 * 当图片只有一种尺寸时，只用设置URL值
		 * @param url
		 */
		public void setMaxUrl(String url) {
			// Writing the same value to both fields makes instantiateItem's equality check skip
			// the second load, so a single-size image is fetched once.
			this.url = url;
			maxUrl = url;
		}
		
		/***图片类型***/
		enum Type {
			BITMAP,
			RESOURCE,
			FILEPATH,
			URL,
			DRAWABLE
		}
	}

	/**
	 * Display size in pixels, read in onCreate and used as the target bounds when file-path images
	 * are decoded.
	 */
	private Point point;
	private ViewPager viewPager;
	private GalleryPagerAdapter pagerAdapter;
	private ImageManager imageManager;
	private View layoutMask;
	private Handler handler; 
	/**
	 * The main looper is handed to each ImageManager.ImageHandler so that URL results are
	 * delivered on the UI thread.
	 */
	private Looper looper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((MyApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_photo_gallery);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager_photo_gallery);
		pagerAdapter = new GalleryPagerAdapter();		
		viewPager.setAdapter(pagerAdapter);
		
		imageManager = ImageManager.getInstance(this);
		layoutMask = findViewById(R.id.layout_photo_gallery_mask);
		handler = new Handler();
		point = new Point();
		// The size is filled in here, before any page exists, so every FILEPATH decode thread has
		// bounds to scale toward.
		getWindowManager().getDefaultDisplay().getSize(point);
		looper = getMainLooper();
		
		Intent intent = getIntent();
		if (intent != null) {
			this.processData(intent.getExtras());
		}
	}
	
	
	private void processData(Bundle data) {
		
		@SuppressWarnings("unchecked")
		ArrayList<PhotoGalleryData> datas = (ArrayList<PhotoGalleryData>) data.get(MyApplication.BUNDLE_GALLERY_DATA);
		// The start page defaults to 0 when the extra is absent.
		int index = data.getInt(MyApplication.BUNDLE_GALLERY_POSITION,0);
		
		if (datas != null) {
			// Clearing before adding makes a new intent replace the list rather than append to it:
			// with 3 images open, a new intent carrying 2 leaves getCount at 2, not 5.
			pagerAdapter.init();
			pagerAdapter.refreshData(datas);
			// false jumps straight to the page without the scroll animation.
			viewPager.setCurrentItem(index, false);
		}
	}

	/**
	 * 数据刷新
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);		
		
		if (intent != null) {
			this.processData(intent.getExtras());
		}
	}

	/**
	 * Each page's PhotoView is also the key object returned by instantiateItem, so
	 * isViewFromObject compares by identity and destroyItem removes that same view.
	 */
	class GalleryPagerAdapter extends PagerAdapter {
		public ArrayList<PhotoGalleryData> photoGalleryDatas = new ArrayList<PhotoGalleryData>();

		public void init() {
			photoGalleryDatas.clear();
			this.notifyDataSetChanged();
		}

		/**
		 * 刷新图片
		 * 
		 * @param datas
		 */
		public void refreshData(ArrayList<PhotoGalleryData> datas) {
			photoGalleryDatas.addAll(datas);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return photoGalleryDatas.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			final PhotoView photoView = new PhotoView(container.getContext());
			final PhotoGalleryData photoGalleryData = photoGalleryDatas
					.get(position);
			switch(photoGalleryData.type) {
			case BITMAP:{
				photoView.setImageBitmap(photoGalleryData.bitmap);
				break;
			}
			case RESOURCE:{
				photoView.setImageResource(photoGalleryData.resource);
				break;
			}
			case FILEPATH:{
				// Decoding runs off the UI thread, with the bitmap scaled toward the display size;
				// the result is posted back through handler, and a null result leaves the page
				// empty.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						final Bitmap bitmap = ImageManager.getSmallBitmap(photoGalleryData.filepath, point.x, point.y);
					
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if (photoView != null && bitmap != null) {
									photoView.setImageBitmap(bitmap);
								}
							}
						});
					}
				}).start();
				break;
			}
			case URL:{
				photoView.setBackgroundColor(Color.BLACK);
				photoView.setTag(photoGalleryData.url);
				imageManager.loadBitmap(photoGalleryData.url, new ImageManager.ImageHandler(looper, photoView));
				// Both loads target the same view; when the URLs differ, the larger image is
				// requested as a second load after the smaller one.
				if (!photoGalleryData.maxUrl.equals(photoGalleryData.url)) {
					imageManager.loadBitmap(photoGalleryData.maxUrl, new ImageManager.ImageHandler(looper, photoView));
				}
				break;
			}
			case DRAWABLE:{
				photoView.setImageDrawable(photoGalleryData.drawable);
				break;
			}
			default:
				break;
			}
			container.addView(photoView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			
			// Any tap on the image closes the gallery.
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				
				@Override
				public void onPhotoTap(View view, float x, float y) {
					finish();
				}
			});
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added, so pages the pager no longer keeps are
			// released from the container.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}		
	}
}
