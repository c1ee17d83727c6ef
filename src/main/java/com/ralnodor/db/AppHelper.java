/*
 * Keeps app-wide state, the latest username and latest school id, in a table with a single row
 * that is created along with the table. Setters only update that row, changing either value and
 * leaving the other alone, and clearing writes the STR_EMPTY sentinel rather than NULL. Getters
 * read the row and turn the sentinel back into null, so callers get null both when a value was
 * never set and when it was cleared.
 */
package com.ralnodor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppHelper implements DatabaseInterface{
    //表名
    private static final String TABLE_APP = "table_app";

    //字段名
    private static final String FIELD_APP_ID = "field_app_id";
    private static final String FIELD_APP_LATESTUSER = "field_app_latestusr";
    private static final String FIELD_APP_LATESTSCHOOL = "field_app_latestschool";

    /**
     * Every query and update targets this id, and onCreate inserts the row with it, so the row
     * exists from table creation on.
     */
    private final int APP_ID = 1;//app info 全局仅一行
    private SQLiteOpenHelper helper = null;
    protected AppHelper(SQLiteOpenHelper helper){
        this.helper = helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE_APP +
                        " ("+
                        FIELD_APP_ID + " INTEGER primary key autoincrement, " +
                        FIELD_APP_LATESTUSER + " text, " +
                        FIELD_APP_LATESTSCHOOL + " text"+
                        ")";
        db.execSQL(sql);

        //第一次初始化，添加app信息行
        ContentValues cv = new ContentValues();
        // The id is given explicitly rather than left to autoincrement, so it equals the APP_ID
        // that the queries use.
        cv.put(FIELD_APP_ID,APP_ID);
        // Seeded with the sentinel rather than NULL, because the getters compare the stored string
        // with STR_EMPTY.
        cv.put(FIELD_APP_LATESTUSER, STR_EMPTY);
        cv.put(FIELD_APP_LATESTSCHOOL, STR_EMPTY);
        db.insert(TABLE_APP, null, cv);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating inserts a fresh seeded row, so any upgrade forgets the latest
        // user and school.
        String sql = "DROP TABLE IF EXISTS " + TABLE_APP;
        db.execSQL(sql);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    public void setAppInfo(String latestusr, String latestSchool){
        // Null means leave the column unchanged, so with both null there is nothing to write; an
        // update with no values would throw IllegalArgumentException.
        if(latestusr==null && latestSchool==null){
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        if(latestusr != null){
            cv.put(FIELD_APP_LATESTUSER, latestusr);
        }
        if(latestSchool != null){
            cv.put(FIELD_APP_LATESTSCHOOL, latestSchool);
        }
        String where = FIELD_APP_ID + " = ?";
        db.update(TABLE_APP, cv, where, new String[]{Integer.toString(APP_ID)});
    }

    public String getLatestUsr(){
        SQLiteDatabase db = helper.getReadableDatabase();

        String where = FIELD_APP_ID + " = ? ";
        String[] whereValue = {Integer.toString(APP_ID)};
        Cursor cursor = db.query(TABLE_APP, null, where, whereValue, null,null,null);
        String ret = null;

        if(cursor.moveToFirst()){
            String username = cursor.getString(cursor.getColumnIndex(FIELD_APP_LATESTUSER));
            cursor.close();
            // Example: after clearLatestUsr the column holds the sentinel, so this returns null,
            // just as before any user was set.
            if(!username.equals(STR_EMPTY)){
                ret = username;
            }
        }

        return ret;
    }

    public void setLatestUsr(String latestusr){
        setAppInfo(latestusr, null);
    }

    public void clearLatestUsr(){
        // Writes the sentinel rather than null, because null tells setAppInfo to leave the column
        // unchanged.
        setAppInfo(STR_EMPTY, null);
    }


    public void setLatestSchool(String schoolid){
        setAppInfo(null, schoolid);
    }

    public String getLatestSchool(){
        SQLiteDatabase db = helper.getReadableDatabase();
        String where = FIELD_APP_ID + " = ?";
        String[] whereValue = {Integer.toString(APP_ID)};
        Cursor cursor = db.query(TABLE_APP, null, where, whereValue, null, null, null);
        String ret = null;
        if(cursor.moveToFirst()){
            String schoolId = cursor.getString(cursor.getColumnIndex(FIELD_APP_LATESTSCHOOL));
            cursor.close();
            // Same sentinel check as getLatestUsr: a cleared or never-set school id comes back as
            // null.
            if(!schoolId.equals(STR_EMPTY)){
                ret = schoolId;
            }
        }

        return ret;
    }

    public void clearLatestSchool(){
        setAppInfo(null, STR_EMPTY);
    }

}
