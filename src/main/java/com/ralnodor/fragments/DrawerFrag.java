/*
 * Builds the navigation drawer: a header with school, user name, head icon and counters, plus a
 * container that swaps between the category list and the account options fragment. onAttach
 * creates both child fragments, the managers and a main-thread Handler. onCreateView puts the
 * category list into the container. onResume reloads school and user data on a background thread
 * and posts the result back through that Handler, which fills the header, sets the login flag and
 * tells the options fragment which items to show. The host calls setUp to connect the drawer to
 * its toolbar.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnodor.activities.SchoolAty;
import com.ralnodor.activities.UserAty;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.ImageManager;
import com.ralnodor.tools.SchoolManager;
import com.ralnodor.tools.UserManager;

public class DrawerFrag extends Fragment {

    /**
     * The host activity; setUp casts it back to Activity to build the toggle.
     */
    private Context context;
    private FragmentManager fm;

    private View layoutHome;
    private View layoutOption;
    private View layoutSchool;

    private TextView txtSchool;
    private TextView txtUsername;
    private ImageView imgHead;
    private TextView txtFans;
    private TextView txtFocus;
    private TextView txtItemNumber;

    /**
     * Both child fragments are created once in onAttach and reused for every swap, so each keeps
     * its own state between switches.
     */
    private DrawerClassesFrag drawerClassesFrag;
    private DrawerOptionFrag drawerOptionFrag;

    private LayoutInflater inflater;
    private SchoolManager schoolManager;
    private UserManager userManager;
    private ImageManager imageManager;

    private Looper looper;

    /**
     * Set only on the main thread by initData's posted block; reflects the most recent completed
     * load and is false until then.
     */
    private boolean hasLogined;
    /**
     * Written from initData's background thread and then read in the posted block and by
     * getUserid.
     */
    private UserManager.UserExtendedInfo userInfo;

    private Toast toast;
    /**
     * Built in onAttach, which runs on the main thread, so posts from the loader thread run on the
     * UI thread.
     */
    private Handler handler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        toast = Toast.makeText(context,"",Toast.LENGTH_SHORT);
        fm = getFragmentManager();
        drawerClassesFrag = new DrawerClassesFrag();
        drawerOptionFrag = new DrawerOptionFrag();
        hasLogined = false;
        userManager = UserManager.getInstance(context);
        schoolManager = SchoolManager.getInstance(context);
        imageManager = ImageManager.getInstance(context);
        // The ImageHandler built for the head icon is bound to this looper so its bitmap is set on
        // the UI thread.
        looper = activity.getMainLooper();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View v = inflater.inflate(R.layout.fragment_drawer, container, false);

        //add classes fragment
        addFragment();


        //layout personal page
        layoutHome = v.findViewById(R.id.layout_drawer_top_home);
        layoutHome.setOnClickListener(new OnUserClickListener());

        //layout_option
        layoutOption = v.findViewById(R.id.layout_drawer_option);
        // The listener gets the option row so it can find and rotate that row's arrow icon.
        layoutOption.setOnClickListener(new OnOptionClickListener(layoutOption));

        //layout school part
        layoutSchool = v.findViewById(R.id.layout_drawer_school);
        layoutSchool.setOnClickListener(new OnSchoolClickListener());

        //school and user name views
        txtSchool = (TextView) v.findViewById(R.id.txt_drawer_school);
        txtUsername = (TextView) v.findViewById(R.id.txt_drawer_username);

        //finding views
        imgHead = (ImageView) v.findViewById(R.id.img_drawer_top_head);
        txtFans = (TextView) v.findViewById(R.id.txt_user_fans_number);
        txtFocus = (TextView) v.findViewById(R.id.txt_user_focus_number);
        txtItemNumber = (TextView) v.findViewById(R.id.txt_user_item_number);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the header after a return from the login or school
        // screen.
        initData();
    }

    /**
     * Returns null until a load has finished, or when no user info was found.
     */
    public String getUserid() {
        return (userInfo == null ? null : userInfo.userid);
    }

    public Boolean getLoginStatus() {
        return hasLogined;
    }

    /**
     * Manager calls run on a new thread per call; views are touched only inside the block posted
     * to handler. Two calls close together can finish in either order, and the later post wins.
     */
    public void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SchoolManager.SchoolInfo schoolInfo = schoolManager.loadLatestSchool();
                userInfo = userManager.getMyUserInfo();

                handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have left its activity (closed or turned)
                                // while loading; its resources are gone then.
                                if (!isAdded())
                                    return;
                                //set school data
                                if (schoolInfo == null || schoolInfo.nameCh == null)
                                    txtSchool.setText(getResources().getString(R.string.drawer_no_school));
                                else
                                    txtSchool.setText(schoolInfo.nameCh);

                                //set my data
                                if (userInfo == null || userInfo.username == null) {
                                    // With no user name the header resets to defaults and the user
                                    // counts show "0".
                                    txtUsername.setText(getResources().getString(R.string.drawer_no_user));
                                    hasLogined = false;
                                    //imgage view


                                    imgHead.setImageResource(R.drawable.default_headicon);
                                    //fans
                                    txtFans.setText("0");
                                    //focus
                                    txtFocus.setText("0");
                                    //item
                                    txtItemNumber.setText("0");
                                } else {
                                    hasLogined = true;
                                    //username
                                    txtUsername.setText(userInfo.username);
                                    //fans
                                    txtFans.setText(Integer.toString(userInfo.value_fan));
                                    //focus
                                    txtFocus.setText(Integer.toString(userInfo.value_follow));
                                    //item
                                    txtItemNumber.setText(Integer.toString(userInfo.value_item));
                                    //imgage view
                                    imageManager.displayImg(
                                            userInfo.headiconid,
                                            userInfo.hash,
                                            "md",
                                            imgHead,
                                            new ImageHandler(looper, imgHead),
                                            R.drawable.default_headicon,
                                            R.drawable.default_white
                                    );
                                }

                                // Keeps the login and logout items in the options fragment in line
                                // with the state just loaded; that method returns early while the
                                // options fragment has no view.
                                drawerOptionFrag.changeItemStatusByLogined(hasLogined);
                            }
                        }
                );
            }
        }).start();
    }

    /**
     * Adds the options fragment and replaces the container with the category list in one
     * transaction, so the drawer opens on the category list.
     */
    private void addFragment() {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.drawer_container, drawerOptionFrag);
        ft.replace(R.id.drawer_container, drawerClassesFrag);
        ft.commit();
    }

    /**
     * Must be called after onAttach, because it needs context as an Activity. syncState sets the
     * toggle icon to the drawer's current open or closed state.
     */
    public void setUp(Toolbar toolbar, DrawerLayout drawerLayout) {
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                (Activity) context,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Toggles the container between the options fragment and the category list and turns the arrow
     * icon to match; isOpened records which of the two was last shown.
     */
    private class OnOptionClickListener implements View.OnClickListener {
        private boolean isOpened = false;
        private float rotateDegree = -90f;
        private int durationMillis = 200;
        private View button;
        private ImageView imgIcon;
        private RotateAnimation rotateAnimationForward;
        private RotateAnimation rotateAnimationBack;

        OnOptionClickListener(View button) {
            this.button = button;
            imgIcon = (ImageView) button.findViewById(R.id.img_drawer_option);
            rotateAnimationForward = new RotateAnimation(0, rotateDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            // Both animations run about the icon's centre. The back one turns +90 degrees from
            // wherever the view already is, so starting at -90 it ends back at 0.
            rotateAnimationBack = new RotateAnimation(0, -rotateDegree, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimationForward.setDuration(durationMillis);
            rotateAnimationBack.setDuration(durationMillis);
            // A RotateAnimation only changes drawing, so the end listener stores the final angle
            // as a real rotation: -90 after opening and 0 after closing.
            rotateAnimationForward.setAnimationListener(new MyImageRotateAnimationListener(imgIcon, rotateDegree));
            rotateAnimationBack.setAnimationListener(new MyImageRotateAnimationListener(imgIcon, 0f));
        }

        @Override
        public void onClick(View v) {
            if (!isOpened) {
                openFragment();
            } else {
                closeFragment();
            }
        }

        private class MyImageRotateAnimationListener implements Animation.AnimationListener {
            View view;
            float endDegree;

            MyImageRotateAnimationListener(View v, float endDegree) {
                view = v;
                this.endDegree = endDegree;
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before the rotation is set, so the angle the animation
                // draws is not added on top of the stored one.
                view.clearAnimation();
                view.setRotation(endDegree);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }

        /**
         * Sets the flag before the transaction so the next click goes to closeFragment.
         */
        private void openFragment() {
            isOpened = true;
            //rotate
            imgIcon.startAnimation(rotateAnimationForward);
            //fragment change
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.drawer_container, drawerOptionFrag);
            ft.commit();
        }

        private void closeFragment() {
            //set flags
            isOpened = false;
            //rotate
            imgIcon.startAnimation(rotateAnimationBack);
            //fragment change
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.drawer_container, drawerClassesFrag);
            ft.commit();
        }
    }

    /**
     * School on-click listener.
     * turn to search school activity.
     */
    public class OnSchoolClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context,SchoolAty.class);
            startActivity(intent);
        }
    }

    /**
     * user on-click listener.
     * turn to detail activity.
     */
    public class OnUserClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!hasLogined) {
                toast.setText("请登录");
                toast.show();
            }
            else {
                Intent intent = new Intent(context,UserAty.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Runs on the looper passed in, here the main one, and expects msg.obj to be a Bitmap; any
     * other type makes the cast throw.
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
}
