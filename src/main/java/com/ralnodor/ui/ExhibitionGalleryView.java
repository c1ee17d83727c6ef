/*
 * Provides a banner that shows up to maxPages caller-supplied views in a ViewPager, with a row of
 * indicator dots over its lower edge, and advances through them in a loop every scrollTime
 * milliseconds. The attribute constructors read hintMarginBottom and maxPages from XML and then
 * build the pager, the dot row, the adapter and the TipsManager. show hands in the pages: it caps
 * the count, rebuilds the adapter, resizes the dot row and restarts the timer. Page changes reach
 * TipsManager through MyOnPageChangeListener, and a click on any page is forwarded to the listener
 * stored by setOnClickListener. The timer runs on a Handler and follows window attach and detach.
 */
package com.ralnodor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnodor.activities.R;

public class ExhibitionGalleryView extends RelativeLayout {

	private Context context;
	private ViewPager viewPager;
	private MyExhibitionsPagerAdapter pagerAdapter;
	private View[] views;
	private int hintMarginBottom;
	/**
	 * Defaults to 10 when the attribute is absent. It caps both the page count and the dots, which
	 * are allocated once at construction.
	 */
	private int maxPages = 10;
	private LinearLayout hint;
	private MyOnPageChangeListener listener;
	private Handler handler;
	private long scrollTime = 3000;
	private TimerRunable timerRunable;
	private TipsManager tipsManager;
	private View.OnClickListener clickListener;

	public ExhibitionGalleryView(Context context) {
		// Builds no child views: the pager, the dots and the timer are created only by the
		// constructors that take attributes.
		super(context);
	}

	public ExhibitionGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = this.getContext();
		setMyAttrs(attrs);
		initView();
	}

	public ExhibitionGalleryView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = this.getContext();
		setMyAttrs(attrs);
		initView();
	}

	private void setMyAttrs(AttributeSet attrs) {
		TypedArray myAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.ExhibitionGalleryView);
		// getDimension returns pixels as a float, and the cast truncates them.
		hintMarginBottom = (int) myAttrs.getDimension(R.styleable.ExhibitionGalleryView_hintMarginBottom, 0);
		maxPages = myAttrs.getInteger(R.styleable.ExhibitionGalleryView_maxPages, 10);
		myAttrs.recycle();
	}

	private void initView() {
		handler = new Handler();
		timerRunable = new TimerRunable();
		context = this.getContext();
		viewPager = new ViewPager(context);

		ViewGroup.LayoutParams lpViewPager = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		viewPager.setLayoutParams(lpViewPager);
		// ALIGN_BOTTOM needs an id for the pager, so one is derived from this view's id; with no
		// id set (-1), the pager gets 99999.
		viewPager.setId(this.getId() + 100000);

		hint = new LinearLayout(context);

		RelativeLayout.LayoutParams lpHint = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpHint.addRule(RelativeLayout.ALIGN_BOTTOM, viewPager.getId());
		// The dot row is aligned to the pager's bottom and lifted by this margin, so the dots sit
		// over the lower edge of the pages.
		lpHint.bottomMargin = hintMarginBottom;
		hint.setLayoutParams(lpHint);
		hint.setGravity(Gravity.CENTER_HORIZONTAL);

		// This inner horizontal row wraps its content, and the hint's center gravity centers it;
		// the dots are added into it.
		LinearLayout viewGroup = new LinearLayout(context);
		LinearLayout.LayoutParams lpViewGroup = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		viewGroup.setLayoutParams(lpViewGroup);
		viewGroup.setOrientation(LinearLayout.HORIZONTAL);

		hint.addView(viewGroup);

		this.addView(viewPager);
		this.addView(hint, lpHint);

		pagerAdapter = new MyExhibitionsPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Created after setMyAttrs, so it allocates exactly maxPages dots.
		tipsManager = new TipsManager(viewGroup, maxPages);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener(
				tipsManager));
	}

	public void setHeight(int height) {
		// Only the pager's LayoutParams change, and nothing here requests a new layout.
		this.viewPager.getLayoutParams().height = height;
	}

	public void notifyDataSetChanged() {
		this.pagerAdapter.notifyDataSetChanged();
	}

	public int getMaxCount() {
		return this.maxPages;
	}

	private class MyOnViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				// The gallery itself is passed as the source rather than the page, so callers
				// identify the page with getCurrentItem.
				clickListener.onClick(ExhibitionGalleryView.this);
			}
		}
	}

	private class MyExhibitionsPagerAdapter extends PagerAdapter {
		private View[] views;
		/**
		 * Set directly by show and may be smaller than views.length; pages past count are never
		 * created.
		 */
		public int count = 0;

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void setData(View[] view) {
			this.views = view;
			// Every supplied view gets the forwarding listener, not just the first count, and it
			// replaces any click listener the view had.
			for (int i = 0; i < view.length; i++) {
				views[i].setOnClickListener(new MyOnViewClickListener());
			}
		}

		// Every page is rebuilt when show hands in new views.
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so views
			// swapped in by show actually appear.
			return POSITION_NONE;
		}

		// The page given is removed: after show, views holds the new pages, not the shown ones.
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views[position]);
			return views[position];
		}
	}

	/**
	 * Example: 14 views with maxPages 10 give count 10 and 10 dots, and views 10 to 13 are never
	 * shown. count must not exceed views.length, because instantiateItem indexes the array
	 * directly.
	 */
	public void show(View views[], int count) {
		this.views = views;
		if (count > maxPages) {
			count = maxPages;
		}
		pagerAdapter.count = count;

		// The new views are set before notifyDataSetChanged, so the pager finds them when it
		// rebuilds its pages.
		pagerAdapter.setData(views);
		pagerAdapter.notifyDataSetChanged();

		tipsManager.changeTipsCount(count);
		restartAutoScroll();
	}

	// The auto-scroll stops while the view is out of its window (e.g. its screen closed), and
	// starts again when it comes back.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		restartAutoScroll();
	}

	// A pending scroll is dropped; with two or more pages the next one is timed from now.
	private void restartAutoScroll() {
		// Removing first keeps at most one timer chain alive however often show or attach runs.
		handler.removeCallbacks(timerRunable);
		if (pagerAdapter.getCount() >= 2) {
			handler.postDelayed(timerRunable, scrollTime);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the loop so the handler no longer moves a pager that is off screen.
		handler.removeCallbacks(timerRunable);
		super.onDetachedFromWindow();
	}

	public int getCurrentItem() {
		return this.viewPager.getCurrentItem();
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Only stored, not passed to super, so the listener fires for clicks on pages and not for
		// the frame itself.
		this.clickListener = l;
	}

	/**
	 * All maxTips dots are made up front and share one LayoutParams, but only the first count are
	 * attached to the row.
	 */
	private class TipsManager {
		private ImageView[] tips;
		private ViewGroup viewGroup;
		private int maxTips;
		private int count;

		public TipsManager(ViewGroup viewGroup, int maxTips) {
			this.viewGroup = viewGroup;
			this.maxTips = maxTips;
			int eightDip;
			tips = new ImageView[maxTips];
			eightDip = (int) context.getResources().getDimension(
					com.ralnodor.boxbuy.R.dimen.eight_dip);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(eightDip, eightDip));
			// A half margin on each side gives neighboring dots a gap of one full eightDip; for 21
			// px, each margin is 10.
			layoutParams.leftMargin = eightDip / 2;
			layoutParams.rightMargin = eightDip / 2;
			count = 0;
			for (int i = 0; i < maxTips; i++) {
				tips[i] = new ImageView(context);
				tips[i].setLayoutParams(layoutParams);
				tips[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
				tips[i].setImageResource(com.ralnodor.boxbuy.R.drawable.market_viewpager_tips);
				tips[i].setSelected(false);
			}
			// count is still 0 here, so this marks nothing until changeTipsCount attaches dots.
			changeTipsStatus(0);
		}

		private void changeTipsStatus(int selectItemId) {
			// Only attached dots are touched, and exactly one, the one at selectItemId, is
			// selected if it is in range.
			for (int i = 0; i < count; i++) {
				tips[i].setSelected(i == selectItemId);
			}
		}

		/**
		 * The count is clamped to 0..maxTips, and dots are added or removed at the end. Going from
		 * 3 to 5 attaches tips[3] and tips[4], and going from 5 to 2 detaches 4, 3 and 2.
		 */
		public void changeTipsCount(int count) {
			if (count > maxTips) {
				count = maxTips;
			}
			if (count < 0) {
				count = 0;
			}
			while (this.count < count) {
				viewGroup.addView(tips[this.count]);
				this.count++;
			}
			while (this.count > count) {
				this.count--;
				viewGroup.removeView(tips[this.count]);
			}
			// The highlight is set again from the pager, because a rebuild that keeps the current
			// item fires no onPageSelected.
			changeTipsStatus(viewPager.getCurrentItem());
		}

	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		private TipsManager tipsManager;
		public MyOnPageChangeListener(TipsManager tipsManager) {
			this.tipsManager = tipsManager;
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
			
		}

		@Override
		public void onPageSelected(int position) {
			tipsManager.changeTipsStatus(position);
			
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

	}

	private class TimerRunable implements Runnable {
		@Override
		public void run() {
			int totalitem = pagerAdapter.getCount();
			if (totalitem > 0) {
				int nowItem = viewPager.getCurrentItem();
				// Wraps around: with 4 pages, item 3 moves to 0.
				int nextItem = (nowItem + 1) % totalitem;
				viewPager.setCurrentItem(nextItem, true);
				// Reposting itself keeps the loop going; it stops once the adapter reports no
				// pages.
				handler.postDelayed(this, scrollTime);
			}

		}

	}

}
