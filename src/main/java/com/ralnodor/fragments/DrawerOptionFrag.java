/*
 * Shows the drawer's account actions and switches which containers are visible by login state.
 * After inflating, initData checks for a stored user on a background thread and posts the result
 * to a main-thread Handler, which shows either the login item or the change-account and logout
 * items. DrawerFrag calls changeItemStatusByLogined with its own result too, and the null checks
 * there make that call do nothing until this fragment's view exists. The change-account, login and
 * logout items all end by opening the login activity.
 */
package com.ralnodor.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralnodor.activities.LoginAty;
import com.ralnodor.boxbuy.R;
import com.ralnodor.tools.OAuthManager;
import com.ralnodor.tools.UserManager;

public class DrawerOptionFrag  extends Fragment {

    private Context context;

    private Toast toast;
    private Handler handler;

    private View layoutLogchange;
    private View layoutLogin;
    private View layoutLogout;
    private View layoutContainerChange;
    private View layoutContainerLogin;
    private View layoutContainerLogout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // One toast is reused for each logout message.
        toast = Toast.makeText(context,null,Toast.LENGTH_SHORT);
        // Created in onAttach on the main thread, so initData's posted result updates views on the
        // UI thread.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_option,container,false);

        //layoutLogin
        layoutLogin = view.findViewById(R.id.layout_drawer_option_login);
        layoutLogout = view.findViewById(R.id.layout_drawer_option_logout);
        layoutLogchange = view.findViewById(R.id.layout_drawer_option_change);
        layoutLogin.setOnClickListener(new MyOnLoginClickListener());
        layoutLogout.setOnClickListener(new MyOnLogoutClickListener());
        // Changing account uses the same listener as logging in: both only open the login screen.
        layoutLogchange.setOnClickListener(new MyOnLoginClickListener());

        layoutContainerChange = view.findViewById(R.id.layout_drawer_option_container_change);
        layoutContainerLogin = view.findViewById(R.id.layout_drawer_option_container_login);
        layoutContainerLogout = view.findViewById(R.id.layout_drawer_option_container_logout);

        // Called after all three containers are found, so the posted update never sees them null.
        initData();

        return view;
    }

    private class MyOnLogoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            OAuthManager oAuthManager = OAuthManager.getInstance(context);
            // Logs out, then clears the stored user info, and shows the OAuth manager's message
            // text before opening the login screen.
            oAuthManager.logout();
            UserManager userManager = UserManager.getInstance(context);
            userManager.clearMyUserInfo();
            Log.v("sb","sbb");
            toast.setText(oAuthManager.getErrMsg());
            toast.show();
            Intent intent = new Intent(context, LoginAty.class);
            startActivity(intent);
        }
    }

    private class MyOnLoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, LoginAty.class);
            startActivity(intent);
        }
    }

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OAuthManager oAuthManager = OAuthManager.getInstance(context);
                // A stored latest user counts as logged in; this check runs on a background thread
                // and only the boolean is posted back.
                final boolean hasLogined = (oAuthManager.getLatestUsr() != null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeItemStatusByLogined(hasLogined);
                    }
                });
            }
        }).start();

    }

    /**
     * Shows change-account and logout when logged in, and only login otherwise. It returns without
     * change while the view is not built, which is the case when DrawerFrag calls it before this
     * fragment is shown.
     */
    public void changeItemStatusByLogined(boolean hasLogined) {
        if (layoutContainerChange == null || layoutContainerLogout == null || layoutContainerLogin == null)
            return;
        if (hasLogined) {
            layoutContainerChange.setVisibility(View.VISIBLE);
            layoutContainerLogout.setVisibility(View.VISIBLE);
            layoutContainerLogin.setVisibility(View.GONE);
        } else {
            layoutContainerChange.setVisibility(View.GONE);
            layoutContainerLogout.setVisibility(View.GONE);
            layoutContainerLogin.setVisibility(View.VISIBLE);
        }
    }
}
