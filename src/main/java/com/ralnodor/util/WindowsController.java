/*
 * Two static helpers for an activity: one adds a back button to its toolbar, the other makes the
 * status bar translucent; both are meant to run after its layout is set.
 */
package com.ralnodor.util;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.ralnodor.boxbuy.R;

public class WindowsController {
    /**
     * Gives the activity's toolbar (R.id.toolbar) a back icon that finishes the activity.
     */
    public static void setBackIcon(final Activity activity) {
        // The current content view needs a Toolbar with id R.id.toolbar, so call this after
        // setContentView; otherwise toolbar is null.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * Lets the window draw under a translucent status bar.
     */
    public static void setTranslucentWindows(Activity activity) {
        // Below KitKat the flag is not added and the window stays as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
