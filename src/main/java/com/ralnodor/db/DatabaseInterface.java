/*
 * Contract for the per-table helpers whose schema callbacks DatabaseHelper forwards, plus one
 * shared sentinel string.
 */
package com.ralnodor.db;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseInterface {
    /**
     * Stored in place of an absent value; AppHelper turns it back into null on read.
     */
    public static final String STR_EMPTY = "44b06a7c8a7a4b931a8d57926ccd7dbc";
    public void onCreate(SQLiteDatabase db);
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
