/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.ralnodor.activities;

public final class Manifest {
    public static final class permission {
        public static final String boxbuy = "getui.permission.GetuiService.com.ralnodor.boxbuy";
    }
}
