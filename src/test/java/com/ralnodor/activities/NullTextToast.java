/*
 * Lets screens create a toast with null text under Robolectric by handing ShadowToast an empty
 * string instead.
 */
package com.ralnodor.activities;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Toast shadow for the host: the screens make their reused toast with Toast.makeText(context, null, ...), which
 * Android allows and Robolectric's ShadowToast refuses (it calls text.toString()). Used by
 * BackendTestBase, so every job test.
 */
@Implements(Toast.class)
public class NullTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // A null text becomes "", which ShadowToast can call toString() on; any other text passes
        // through unchanged.
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
