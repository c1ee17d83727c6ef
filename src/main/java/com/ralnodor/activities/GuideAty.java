/*
 * Hosts the market screen with a side navigation drawer. onCreate looks up fragments already
 * placed in the layout, installs the toolbar as action bar with a drawer toggle, and starts a
 * background check that opens the school picker when no latest school is stored. Each resume
 * closes the drawer after a short delay and re-reads the latest school on a worker thread. A
 * changed id is posted back through the shared Handler to the main thread and pushed to the market
 * fragment. The search menu item hands the current user and school ids to the search screen.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.application.MyApplication;
import com.ralnodor.fragments.DrawerClassesFrag;
import com.ralnodor.fragments.DrawerFrag;
import com.ralnodor.fragments.GuideEntryFrag;
import com.ralnodor.fragments.MarketFrag;
import com.ralnodor.tools.ClassManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.VersionManager;
import com.ralnodor.util.DoubleClickBack;

/**
 * Acts as the DrawerClassesFrag listener, so the drawer can ask for a class search in the market
 * fragment or for the drawer to open or close.
 */
public class GuideAty 
	extends ActionBarActivity 
		implements DrawerClassesFrag.DrawerClassesFragListener {
	
	private FragmentManager fm;
	private ClassManager classManager;
	private VersionManager versionManager;
	private SchoolManager schoolManager;
	
	private Toast toast;
	private DoubleClickBack doubleClickBack;
	
	private Handler handler;	
	
	private DrawerFrag fragDrawer;
	private MarketFrag fragMarket;
	private GuideEntryFrag fragEntry;
	
	private ActionBar actionBar;
	
	private Toolbar toolbar;
	private TextView txtTitle;
	
	private View layoutDrawer;
	private DrawerLayout drawerLayout;
	public static int GO_FOR_LOOK = 1001;
	
	// latest school id, refreshed on resume; read by the resume's worker thread too
	private volatile String schoolid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		((MyApplication)getApplication()).addActivity(this);
		
		versionManager = VersionManager.getInstance(this);
		if(versionManager.hasNewVersion()){
			versionManager.alertUpdate();
		}
		schoolManager = SchoolManager.getInstance(this);
		// Created on the main thread, so every runnable posted to it from the worker threads runs
		// on the UI thread; it must exist before checkLatestSchool starts its thread.
		handler = new Handler();
		
		checkLatestSchool();
		
		// get controls
		fm = getFragmentManager();
		
		toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
		classManager = ClassManager.getInstance(this);
		doubleClickBack = new DoubleClickBack(this);
		
		fragMarket = (MarketFrag) fm.
				findFragmentById(R.id.layout_guide_content);
		fragEntry = (GuideEntryFrag) fm.
				findFragmentById(R.id.fragment_guide_entry);
		fragDrawer = (DrawerFrag) fm.
				findFragmentById(R.id.fragment_drawer);
		layoutDrawer = findViewById(R.id.fragment_drawer);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		txtTitle = (TextView) findViewById(R.id.txt_toolbar_title);
		txtTitle.setText(R.string.market_fragment_title);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		
		// Starting from null means the first resume treats any stored id as a change and loads the
		// market once; if nothing is stored, null equals null and no reload happens.
		schoolid = null;
		
		setActionBarWithMenu();
	}
	
	private void setActionBarWithMenu(){
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		MyActionBarDrawerToggle drawerToggle = new MyActionBarDrawerToggle(
				this, 
				drawerLayout, 
				toolbar, 
				R.string.navigation_drawer_open, 
				R.string.navigation_drawer_close);
		// Aligns the toolbar's drawer indicator with the drawer's current open or closed state.
		drawerToggle.syncState();
		
		drawerLayout.setDrawerListener(drawerToggle);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_market, menu);		
		return super.onCreateOptionsMenu(menu);
	}
	
	private void checkLatestSchool(){
		// getLatestSchool runs off the main thread; only startActivity is posted back, since
		// activities must be started from the UI thread.
		new Thread(new Runnable(){			
			@Override
			public void run() {
				final String schoolid = schoolManager.getLatestSchool(); 
				if(schoolid == null){
					// no school chosen yet, let the user pick one
					handler.post(new Runnable() {							
						@Override
						public void run() {							
							Intent intent = new Intent(GuideAty.this, SchoolAty.class);
							startActivity(intent);
						}
					});
				}
			}
		}).start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			boolean exit = doubleClickBack.doubleClickBack();
			// A false result consumes the key, so a single press does not leave the screen.
			if(!exit){
				return true;
			}else{
				super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The 400 ms delay lets the screen come back before any drawer left open is closed.
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				drawerLayout.closeDrawers();				
			}
		}, 400);	
		new Thread(new Runnable() {			
			@Override
			public void run() {
		        final String newSchoolid = schoolManager.getLatestSchool(); 
		        // TextUtils.equals accepts nulls: a stored "12" against a null field counts as a
		        // change, and null against null does not.
		        if(!TextUtils.equals(schoolid, newSchoolid)){
		        	handler.post(new Runnable() {			
		        		@Override
		        		public void run() {
		        			// Assigned on the main thread before the notify, so the search menu
		        			// item reads the same id the market was loaded with.
		        			schoolid = newSchoolid;
		        			fragMarket.notifyArgumentChanged( true, true, schoolid, null);
		        		}
		        	});
		        }
			}
		}).start();
	}
	
	
	@Override
	public void searchClasses(String classid) {
		fragMarket.searchClasses(classid);		
	}
	
	/**
	 * Links drawer movement to the entry fragment's drop-down and loads drawer data when the
	 * drawer opens.
	 */
	private class MyActionBarDrawerToggle extends ActionBarDrawerToggle{

		public MyActionBarDrawerToggle(Activity activity,
				DrawerLayout drawerLayout, int openDrawerContentDescRes,
				int closeDrawerContentDescRes) {
			super(activity, drawerLayout, openDrawerContentDescRes,
					closeDrawerContentDescRes);
		}
		
		public MyActionBarDrawerToggle(Activity activity,
				DrawerLayout drawerLayout, Toolbar toolbar,
				int openDrawerContentDescRes, int closeDrawerContentDescRes){
			super(activity, drawerLayout, toolbar, 
					openDrawerContentDescRes, 
					closeDrawerContentDescRes);
		}

		public void onDrawerSlide(View drawerView, float slideOffset) {
			super.onDrawerSlide(drawerView, slideOffset);
			// slideOffset runs from 0 when closed to 1 when fully open and is passed on unchanged
			// to drive the drop-down.
			fragEntry.getDropDownManager().dropDown(slideOffset);
		};
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			// load drawer data only while not logged in
			if(!fragDrawer.getLoginStatus()){
				fragDrawer.initData();
			}
		};
		
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
		};
	}

	@Override
	public void changeDrawerStatus(boolean status) {
		// False closes every drawer; true opens only the one at the start edge.
		if(!status){
			drawerLayout.closeDrawers();
		}else{
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.ab_search:
			Intent intent = new Intent(this, SearchAty.class);
			intent.putExtra(MyApplication.BUNDLE_USERID, fragDrawer.getUserid());
			// Can still be null if the resume's worker thread has not yet posted a school id.
			intent.putExtra(MyApplication.BUNDLE_SCHOOLID, schoolid);
			startActivity(intent);
			break;
		}
		// The super result is returned for every item, including after the search screen is
		// started.
		return super.onOptionsItemSelected(item);
	}
}
