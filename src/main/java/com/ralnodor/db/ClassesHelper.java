/*
 * Caches item classes in a table where each row points to its parent through a father id, forming
 * a tree that getClass reads one level at a time. updateItemClass replaces the whole table inside
 * one transaction, so an exception part way rolls back to the old rows. DatabaseHelper drives
 * schema creation and upgrade.
 */
package com.ralnodor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ClassesHelper implements DatabaseInterface{
    private static final String TABLE_ITEM_CLASS = "table_item_class";

    private static final String FIELD_ITEM_CLASS_ID = "field_item_class_id";
    private static final String FIELD_ITEM_CLASS_FATHERID = "field_item_class_fatherid";
    private static final String FIELD_ITEM_CLASS_GROUPID = "file_item_class_groupid";
    private static final String FIELD_ITEM_CLASS_NAME = "file_item_class_name";

    private SQLiteOpenHelper helper = null;
    protected ClassesHelper(SQLiteOpenHelper helper){
        this.helper = helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is a text primary key, so ids must be unique across the whole set passed to
        // updateItemClass.
        String sql = "CREATE TABLE " + TABLE_ITEM_CLASS +
                        " (" +
                        FIELD_ITEM_CLASS_ID + " text primary key, " +
                        FIELD_ITEM_CLASS_FATHERID + " text, " +
                        FIELD_ITEM_CLASS_GROUPID + " text, " +
                        FIELD_ITEM_CLASS_NAME + " text" +
                        ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_ITEM_CLASS;
        db.execSQL(sql);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static class ClassesData{
        public String id, groupid, fatherid, name;
    }


    public void updateItemClass(ArrayList<ClassesData> dataSet){
        // Null or empty input returns before the delete, so the cached classes survive an empty
        // set instead of being wiped.
        if(dataSet==null || dataSet.size()==0){
            return;
        }
        //表的整个更新
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try{
            String sql = "delete from " + TABLE_ITEM_CLASS;
            db.execSQL(sql);
            // One ContentValues is reused; each row puts all four keys, so every value is replaced
            // before the next insert.
            ContentValues cv = new ContentValues();
            for(int i=0; i<dataSet.size(); i++){
                ClassesData data = dataSet.get(i);
                cv.put(FIELD_ITEM_CLASS_ID, data.id);
                cv.put(FIELD_ITEM_CLASS_GROUPID, data.groupid);
                cv.put(FIELD_ITEM_CLASS_FATHERID, data.fatherid);
                cv.put(FIELD_ITEM_CLASS_NAME, data.name);
                // A duplicate id makes insert return -1 without throwing, so that row is skipped
                // and the transaction still commits.
                db.insert(TABLE_ITEM_CLASS, null, cv);
            }
            // Reached only after every insert has run; an exception skips it, and endTransaction
            // then rolls back the delete too.
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

    public ArrayList<ClassesData> getClass(String fatherid){
        // A null father id returns null at once, before any query is built.
        if(fatherid==null)return null;

        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<ClassesData> datas = null;
        String where = FIELD_ITEM_CLASS_FATHERID + " = ?";
        String[] args = {fatherid};
        Cursor cursor = db.query(TABLE_ITEM_CLASS, null, where, args, null, null, null);
        // No children gives null rather than an empty list; for example, the father id of a leaf
        // class returns null.
        if(cursor.moveToFirst()){
            datas = new ArrayList<ClassesData>();
            do{
                ClassesData data = new ClassesData();
                data.id = cursor.getString(cursor.getColumnIndex(FIELD_ITEM_CLASS_ID));
                data.fatherid = cursor.getString(cursor.getColumnIndex(FIELD_ITEM_CLASS_FATHERID));
                data.groupid = cursor.getString(cursor.getColumnIndex(FIELD_ITEM_CLASS_GROUPID));
                data.name = cursor.getString(cursor.getColumnIndex(FIELD_ITEM_CLASS_NAME));
                datas.add(data);
            }while(cursor.moveToNext());
        }
        cursor.close();
        return datas;
    }




}
