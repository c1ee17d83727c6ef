/*
 * Shows the user's trades on two pages, buyer and seller, each a TradeListFrag in a ViewPager,
 * under a row of tabs with an animated guide bar. SlildeBarController turns tab clicks into page
 * changes through MyOnSlideBarClickListener, and MyOnPageCHangeListener passes swipes back to the
 * controller. setValue ignores a repeat of the current tab, which stops those two listeners from
 * calling each other in a loop. onCreate checks login, reuses pages the fragment manager restored
 * and gives each its role, and onActivityResult reloads both lists or closes the activity
 * depending on the result code.
 */
package com.ralnodor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnodor.application.MyApplication;
import com.ralnodor.fragments.TradeListFrag;
import com.ralnodor.tools.TradeManager;
import com.ralnodor.util.RequireLogin;
import com.ralnodor.util.WindowsController;

import java.util.ArrayList;

/**
 * 用于用户展示他的交易信息
 */
public class TradeAty extends FragmentActivity{
    //========================binding views===========================
    //the header toolbar
    private Toolbar toolbar;

    //the slide bar
    private TextView txtBuyer;
    private TextView txtSeller;
    private ImageView imgGuideSlideBar;

    //the view pager
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;

    //=========================locate views===========================
    private FragmentManager fm;
    /**
     * Kept as fields so onActivityResult can reload both lists.
     */
    private TradeListFrag fragBuyer;
    private TradeListFrag fragSeller;

    //=========================controller=============================
    private SlildeBarController slildeBarController;

    //=========================super===================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade);

        //=======================utils==================
        ((MyApplication)getApplication()).addActivity(this);
        WindowsController.setBackIcon(this);
        // The listener passed in is built with this activity; a RESULT_LOGIN_BACK result in
        // onActivityResult also closes it.
        new RequireLogin(this).checkLogin(new RequireLogin.OnFinishActivityClickListener(this));

        //====================init views================
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        ((TextView)toolbar.findViewById(R.id.txt_toolbar_title)).setText(getResources().getString(R.string.trade_activity_title));

        txtBuyer = (TextView)findViewById(R.id.txt_trade_buyer);
        txtSeller = (TextView)findViewById(R.id.txt_trade_seller);
        imgGuideSlideBar = (ImageView)findViewById(R.id.img_trade_slidebar);

        // Tab order is page order: index 0 is buyer and 1 is seller, matching the fragments list
        // below.
        ArrayList<View> views = new ArrayList<View>();
        views.add(txtBuyer);
        views.add(txtSeller);
        // The constructor selects tab 0 before any listener is set, so that first selection does
        // not move the pager.
        slildeBarController = new SlildeBarController(views, imgGuideSlideBar);
        slildeBarController.setOnTabChangeListener(new MyOnSlideBarClickListener());

        viewPager = (ViewPager)findViewById(R.id.viewpager_trade);
        fm = getSupportFragmentManager();
        myViewPagerAdapter = new MyViewPagerAdapter(fm);
        viewPager.setAdapter(myViewPagerAdapter);

        // After a recreation the pager keeps the pages the fragment manager restored (under
        // FragmentPagerAdapter's tags), so those are used and given their roles again.
        //init buyer fragment
        fragBuyer = (TradeListFrag)fm.findFragmentByTag("android:switcher:" + R.id.viewpager_trade + ":0");
        if(null == fragBuyer){
            fragBuyer = new TradeListFrag();
        }
        // The role is set every time, restored fragments included.
        fragBuyer.setRole(TradeManager.ROLE.buyer);

        //init seller fragment
        fragSeller = (TradeListFrag)fm.findFragmentByTag("android:switcher:" + R.id.viewpager_trade + ":1");
        if(null == fragSeller){
            fragSeller = new TradeListFrag();
        }
        fragSeller.setRole(TradeManager.ROLE.seller);

        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(fragBuyer);
        fragments.add(fragSeller);

        // The adapter was set with an empty list, so the pages exist only after this call.
        myViewPagerAdapter.refreshData(fragments);

        //==================bind listeners===========================
        viewPager.setOnPageChangeListener(new MyOnPageCHangeListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both lists reload on any RESULT_OK; requestCode is not checked.
        if(RESULT_OK == resultCode){
            //need to update the data
            fragBuyer.initData();
            fragSeller.initData();
        }

        // Checked on its own, not as an else of the RESULT_OK case.
        if(RequireLogin.RESULT_LOGIN_BACK == resultCode){
            //close this activity
            finish();
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment under
     * that page's tag.
     */
    private class MyViewPagerAdapter extends FragmentPagerAdapter{
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void refreshData(ArrayList<Fragment> fragments){
            // Keeps the list passed in instead of copying it.
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * A chosen tab moves the pager with smooth scrolling.
     */
    private class MyOnSlideBarClickListener implements SlildeBarController.OnTabChangeListener{
        @Override
        public void onTabChange(int id) {
            viewPager.setCurrentItem(id, true);
        }
    }

    private class MyOnPageCHangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //do nothing
        }

        @Override
        public void onPageSelected(int position) {
            // A swipe moves the bar here; the listener's call back to setCurrentItem targets the
            // page already shown.
            slildeBarController.setValue(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //do nothing
        }
    }

    /**
     * Keeps the selected tab index in tabid, marks that tab view selected and slides the guide bar
     * by whole bar widths to it.
     */
    private static class SlildeBarController{
        private ArrayList<View> tabs;
        private View slideBar;
        private OnTabChangeListener listener;
        private int tabid;


        private void slideGuideBar(int origin, int destination){
            //the animation
            int st = slideBar.getLeft() + slideBar.getWidth() * origin;
            int dt = st + (destination - origin) * slideBar.getWidth();

            TranslateAnimation animation = new TranslateAnimation(st, dt, 0.0f, 0.0f);
            animation.setDuration(800);
            animation.setFillAfter(true);               //not revert back after finished
            animation.setFillEnabled(true);
            animation.setInterpolator(new OvershootInterpolator());

            slideBar.startAnimation(animation);
        }

        SlildeBarController(ArrayList<View> tabs, View slideBar){
            this.tabs = tabs;
            this.slideBar = slideBar;
            listener = null;

            for(int i = 0; i < tabs.size(); i++){
                tabs.get(i).setOnClickListener(new OnSlideBarClickListener());
            }

            // -1 means no tab is selected yet, so the first setValue(0) always runs and has
            // nothing to deselect.
            tabid = -1;
            setValue(0);
        }

        public void setOnTabChangeListener(OnTabChangeListener onTabChangeListener){
            listener = onTabChangeListener;
        }

        public void setValue(int id){
            if(id != tabid) {       //only when tabid changed
                // The slide starts from the old index, so the first one starts one bar width left
                // of tab 0.
                slideGuideBar(tabid, id);
                if (tabid != -1) {
                    tabs.get(tabid).setSelected(false);
                }
                // id must be a valid index into tabs.
                tabs.get(id).setSelected(true);
                tabid = id;

                // The listener runs after tabid is updated, so if it calls setValue with the same
                // id, that call returns at once.
                if (null != listener) {
                    listener.onTabChange(id);
                }
            }
        }

        private class OnSlideBarClickListener implements View.OnClickListener{
            @Override
            public void onClick(View v) {
                // A clicked view not found in tabs selects tab 0.
                int id = 0;

                for(int i = 0; i < tabs.size(); i++){
                    if(tabs.get(i).equals(v)){
                        id = i;
                        break;
                    }
                }

                setValue(id);
            }
        }

        public interface OnTabChangeListener{
            void onTabChange(int id);
        }
    }
}
