/*
 * Builds a floating entry button that opens into a small menu. Tapping the entry button, or the
 * dark mask behind it, toggles the menu open or closed. Opening slides the upload and recycle
 * buttons into place, fades in the mask and turns the entry icon 45 degrees; closing reverses each
 * of these steps. OnGuideEntryClickListener holds the shared open or closed state as the entry
 * button's selected flag, and ButtonDropDownManager lets callers push the entry button down and
 * block toggling while it is moved. Each sub-button carries its label view as its tag, and the
 * label is shown once that button finishes sliding in.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnodor.activities.UploadAty;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.UserManager;

import java.util.ArrayList;

public class GuideEntryFrag extends Fragment {
	private ImageView imgGuideEntry;
	private View viewButtonUpload;
	private View viewButtonRecycle;
	private View viewTagRecycle;
	private View viewTagUpload;
	private UserManager userManager;
	private OnGuideEntryClickListener onGuideEntryClickListener;
	private ButtonDropDownManager buttonDropDownManager;
	private Context context;
	private View viewButtonEntry;
	private ImageView imgButtonEntry;
	private Handler handler;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_guide_entry,
                container, false);
        viewButtonEntry=fragView.findViewById(R.id.layout_guide_entry_button);
        viewButtonRecycle = fragView.findViewById(R.id.layout_guide_recycle_button);
        viewButtonUpload=fragView.findViewById(R.id.layout_guide_entry_upload_button);
        
        // The label views are stored as tags because MyAnimationListener and closeEntry read them
        // back with getTag, so every view in viewList needs one.
        viewButtonRecycle.setTag(fragView.findViewById(R.id.layout_guide_entry_recycle_tag));
        viewButtonUpload.setTag(fragView.findViewById(R.id.layout_guide_entry_upload_tag));
        
        imgGuideEntry=(ImageView) fragView.findViewById(R.id.img_guide_entry_mask);
        imgButtonEntry=(ImageView) fragView.findViewById(R.id.img_guide_entry_button);
        
        viewButtonUpload.setOnClickListener(new OnUploadClickListener());
        viewButtonRecycle.setOnClickListener(new OnRecyclerClickListener());
        
        // List order sets each slide distance: upload at index 0 starts one distance below its
        // place, and recycle at index 1 starts two.
        ArrayList<View> viewList=new ArrayList<View>();
		viewList.add(viewButtonUpload);
        viewList.add(viewButtonRecycle);
        onGuideEntryClickListener=new OnGuideEntryClickListener(viewList,imgButtonEntry);
        viewButtonEntry.setOnClickListener(onGuideEntryClickListener);
        // The mask passes viewButtonEntry rather than itself, so the selected flag is always read
        // from the entry button.
        imgGuideEntry.setOnClickListener(new OnGuideEntryMaskClickListener(onGuideEntryClickListener));
        // Built after onGuideEntryClickListener, because dropDown calls setEnable on it.
        buttonDropDownManager=new ButtonDropDownManager(viewButtonEntry);
        handler=new Handler();
        return fragView;
	}

	public ButtonDropDownManager getDropDownManager() {
		return buttonDropDownManager;
	}

	private class OnUploadClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent=new Intent(context,UploadAty.class);
			startActivity(intent);
		}

	}
	
	private class OnGuideEntryMaskClickListener implements View.OnClickListener{
		private OnGuideEntryClickListener onGuideEntryClickListener;
		
		OnGuideEntryMaskClickListener(OnGuideEntryClickListener onGuideEntryClickListener) {
			this.onGuideEntryClickListener=onGuideEntryClickListener;
		}
		
		@Override
		public void onClick(View v) {
			onGuideEntryClickListener.onClick(viewButtonEntry);
		}
		
	}
	
	/**
	 * Moves the entry button down from its first laid-out position by a fraction of its height
	 * plus its bottom margin.
	 */
	public class ButtonDropDownManager{
		View button;
		private int left;
		private int right;
		private int top;
		private int bottom;
		private int distance;

		ButtonDropDownManager(View button){
			this.button=button;
			 ViewGroup.MarginLayoutParams params=(ViewGroup.MarginLayoutParams) viewButtonEntry.getLayoutParams();
			 // For example, a height of 120 and a bottom margin of 30 give a full drop of 150 px.
			 distance=params.bottomMargin+params.height;
			 // The resting bounds are recorded on the first layout pass; until then left, top,
			 // right and bottom stay 0.
			 button.getViewTreeObserver().addOnGlobalLayoutListener(new MyOnGloablLayoutListener());
		}
		
		/**
		 * With distance 150 and proportion 0.4, the button is moved 60 px down. Toggling stays
		 * enabled only below 0.01, so any visible drop blocks opening and closing.
		 */
		public void dropDown(float proportion){
			onGuideEntryClickListener.setEnable(proportion<0.01f);
			int distance=(int) (this.distance*proportion);
			button.layout(left,top+distance,right,bottom+distance);
		}
		
		private class MyOnGloablLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{
			boolean hasSetted=false;

			@Override
			public void onGlobalLayout() {
				// Only the first layout is recorded, so later passes don't replace the resting
				// position that dropDown offsets from.
				if(!hasSetted){
					hasSetted=true;
					left=button.getLeft();
					top=button.getTop();
					right=left+button.getWidth();
					bottom=top+button.getHeight();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Closes the menu 301 ms after resuming. closeEntry does nothing unless the entry button
		// is selected and toggling is enabled.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				onGuideEntryClickListener.closeEntry(viewButtonEntry);
			}
		}, 100*3+1);
	}

	private class OnGuideEntryClickListener implements View.OnClickListener {
		private boolean isEnable=true;
		private ArrayList<View> buttonArrayList;
		private TranslateAnimation[] animationForward;
		private TranslateAnimation[] animationBack;
		private int distance;
		private int durationMillis;
		private int count;
		private AlphaAnimation alphaAnimationForward;
		private AlphaAnimation alphaAnimationBack;
		private float darkAlpha=0.7f;
		private float rotateDegree=45;
		private RotateAnimation rotateAnimationForward;
		private RotateAnimation rotateAnimationBack;
		private ImageView imgButtonEntry;

		/**
		 * Every animation is built once here and reused on each open and close.
		 */
		OnGuideEntryClickListener(ArrayList<View> viewList, ImageView imgButtonEntry) {
			this.imgButtonEntry=imgButtonEntry;
			this.buttonArrayList = viewList;
			distance = (int) getResources().getDimension(
					R.dimen.guide_entry_distance);
			durationMillis = getResources().getInteger(
					R.integer.GUIDE_ENTRY_ANIM_DURATION);
			count = viewList.size();
			
			// The mask fades from 0 to 0.7. Its listener then sets the view alpha to 0.7 so the
			// mask stays dark after the animation is cleared.
			alphaAnimationForward=new AlphaAnimation(0, darkAlpha);
			// The animation alpha is multiplied by the view alpha of 0.7, so the mask visibly
			// fades from 0.7 to 0. Its listener then restores alpha 1 while the mask is GONE, so
			// the next open reaches 0.7 again.
			alphaAnimationBack=new AlphaAnimation(1, 0);
			alphaAnimationForward.setDuration(durationMillis);
			alphaAnimationBack.setDuration(durationMillis);
			alphaAnimationForward.setAnimationListener(new MyMaskAnimationListener(imgGuideEntry, darkAlpha, true));
			alphaAnimationBack.setAnimationListener(new MyMaskAnimationListener(imgGuideEntry, 1, false));
			
			// Both rotations pivot on the icon's centre. The forward listener leaves the icon's
			// rotation at 45.
			rotateAnimationForward=new RotateAnimation(0.f, rotateDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
			// Turning -45 on top of the stored rotation of 45 brings the icon back to 0, which the
			// listener then sets as the rotation.
			rotateAnimationBack=new RotateAnimation(0.f, -rotateDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
			rotateAnimationForward.setDuration(durationMillis);
			rotateAnimationBack.setDuration(durationMillis);
			rotateAnimationForward.setAnimationListener(new MyImageRotateAnimationListener(imgButtonEntry,rotateDegree));
			rotateAnimationBack.setAnimationListener(new MyImageRotateAnimationListener(imgButtonEntry,0));
			
			animationForward = new TranslateAnimation[count];
			animationBack=new TranslateAnimation[count];
			for (int i = 0; i < count; i++) {
				View viewButton=viewList.get(i);
				// With a distance of 80, the first button starts 80 px below its place and the
				// second starts 160 px below.
				int offset=(i+1)* distance;
				// Opening slides each button up from its offset to its laid-out place,
				// overshooting slightly.
				animationForward[i] = new TranslateAnimation(0.0f, 0.0f, offset,
						0.0f);
				animationForward[i].setDuration(durationMillis);
				animationForward[i].setStartOffset(0);
				animationForward[i].setAnimationListener(new MyAnimationListener(viewButton, true));
				animationForward[i].setInterpolator(new OvershootInterpolator());
				
				// Closing slides each button down to its offset, and its listener then hides it.
				animationBack[i] = new TranslateAnimation(0.0f, 0.0f, 0, offset
						);
				animationBack[i].setDuration(durationMillis);
				animationBack[i].setStartOffset(0);
				animationBack[i].setAnimationListener(new MyAnimationListener(viewButton,false));
				animationBack[i].setInterpolator(new DecelerateInterpolator());
			}
			
		}
		
		private class MyMaskAnimationListener implements Animation.AnimationListener{
			View view;
			float endAlpha;
			boolean isOpen;
			MyMaskAnimationListener(View view,float endAlpha,Boolean isOpen){
				this.endAlpha=endAlpha;
				this.view=view;
				this.isOpen=isOpen;
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(isOpen){
					view.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(!isOpen){
					view.setVisibility(View.GONE);
				}
				// The final alpha is set after the animation is cleared, so it persists as a view
				// property.
				view.clearAnimation();
				view.setAlpha(endAlpha);
			}
		}
		
		private class MyImageRotateAnimationListener implements Animation.AnimationListener{
			View view;
			float endDegree;
			MyImageRotateAnimationListener(View view,float endDegree){
				this.view=view;
				this.endDegree=endDegree;
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				view.setRotation(endDegree);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
		}
		
		/**
		 * Each sub-button has its own listener. Every start disables the entry button and every
		 * end enables it again, so taps are blocked while a slide runs.
		 */
		private class MyAnimationListener implements Animation.AnimationListener{
			int offset;
			View view;
			boolean isOpen=false;

			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				// The tag is cast without a check, so a button without a label view fails here.
				View viewTag=(View) view.getTag();
				if(!isOpen){
					view.setVisibility(View.GONE);
				}
				viewButtonEntry.setClickable(true);
				if(isOpen){
					// The label appears, with its entry animation, only after its button has
					// finished sliding in.
					viewTag.setVisibility(View.VISIBLE);
					viewTag.startAnimation(AnimationUtils.loadAnimation(context, R.anim.guide_entry_tag_enter));
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			MyAnimationListener(View view,boolean isOpen){
				this.view=view;
				this.isOpen=isOpen;
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				View viewTag=(View) view.getTag();
				if(isOpen){
					view.setVisibility(View.VISIBLE);
				}else{
					// On close, the label is hidden as soon as the slide starts.
					viewTag.setVisibility(View.GONE);
				}
				viewButtonEntry.setClickable(false);
			}
		}
		
		public void setEnable(boolean isEnable) {
			this.isEnable = isEnable;
		}

		public void openEntry(View v){
				// Opens only when toggling is enabled and the menu is currently closed. The mask
				// becomes clickable so a tap on it can close the menu.
				if (isEnable&&!v.isSelected()) {
					imgGuideEntry.setClickable(true);
					for (int i = 0; i < count; i++) {
						View viewButton=buttonArrayList.get(i);
						viewButton.startAnimation(animationForward[i]);
					}
					imgGuideEntry.startAnimation(alphaAnimationForward);
					imgButtonEntry.startAnimation(rotateAnimationForward);
					v.setSelected(true);
				}
				return;
		}
		
		public void closeEntry(View v){
			// Works only when toggling is enabled and the menu is currently open. Making the mask
			// unclickable stops it from catching taps while it fades out.
			if (isEnable&&v.isSelected()) {
					imgGuideEntry.setClickable(false);
					for (int i = 0; i < count; i++) {
						View viewButton=buttonArrayList.get(i);
						// The labels are hidden here, and again when each slide starts.
						viewButton.startAnimation(animationBack[i]);
						((View)viewButton.getTag()).setVisibility(View.GONE);
					}
					v.setSelected(false);
					imgGuideEntry.startAnimation(alphaAnimationBack);
					imgButtonEntry.startAnimation(rotateAnimationBack);
			}
		}
		
		@Override
		public void onClick(View v) {
			// The selected flag decides the direction: an unselected entry button opens the menu,
			// a selected one closes it.
			if(isEnable){
				if(!v.isSelected()){
					openEntry(v);
				}else{
					closeEntry(v);
				}
			}
		}

	}

	/**
	 * The recycle button only shows a short toast.
	 */
	private class OnRecyclerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Toast.makeText(context, "暂未开放", Toast.LENGTH_SHORT).show();
		}

	}
}
