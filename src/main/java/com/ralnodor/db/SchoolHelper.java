/*
 * Keeps a local SQLite table of schools, one row per school id with five text columns, through a
 * SQLiteOpenHelper passed in by a caller in the same package. onCreate and onUpgrade work on the
 * database handed to them, while the read and write methods fetch a database from the shared
 * helper on each call. updateSchools replaces the whole table with a new list in one transaction,
 * and insertSchool adds or changes a single row keyed by school id. Reads copy each row into a
 * SchoolData holder and return null, not an empty result, when nothing is found.
 */
package com.ralnodor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SchoolHelper implements DatabaseInterface {

    private final static String TABLE_SCHOOL = "table_school";
    private final static String FIELD_SCHOOL_ID = "field_school_schoolid";
    private final static String FIELD_SCHOOL_LOCATION = "field_school_location";
    private final static String FIELD_SCHOOL_NAMECH ="field_school_nameCh";
    private final static String FIELD_SCHOOL_NAMEEN = "field_school_nameEn";
    private final static String FIELD_SCHOOL_TAG = "field_school_tag";
    private final static String FIELD_SCHOOL_CAMPUS = "field_school_campus";
    private SQLiteOpenHelper helper;

    protected SchoolHelper(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The school id is the text primary key, so each id can occupy at most one row; the other
        // five columns are plain text with no constraints.
        String sql = "CREATE TABLE " + TABLE_SCHOOL + " ("
                + FIELD_SCHOOL_ID + " text primary key, "
                + FIELD_SCHOOL_LOCATION + " text, "
                + FIELD_SCHOOL_NAMECH + " text, "
                + FIELD_SCHOOL_NAMEEN + " text, "
                + FIELD_SCHOOL_TAG + " text, "
                + FIELD_SCHOOL_CAMPUS + " text"
                + ")";
        db.execSQL(sql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are not carried across a version change: every stored school is dropped and the
        // table comes back empty.
        String sql = "DROP TABLE IF EXISTS " + TABLE_SCHOOL;
        db.execSQL(sql);
        onCreate(db);
    }

    public SchoolData selectSchool(String schoolid) {
        SchoolData schoolData = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        String where = FIELD_SCHOOL_ID + " = ?";
        String[] whereValue = {schoolid};
        Cursor cursor = db.query(TABLE_SCHOOL, null, where, whereValue, null, null, null);
        // moveToFirst is false when no row has this id, which leaves schoolData null; because the
        // id is the primary key, at most one row can match.
        if (cursor.moveToFirst()) {
            schoolData = new SchoolData();
            schoolData.schoolid = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_ID));
            schoolData.location = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_LOCATION));
            schoolData.nameCh = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_NAMECH));
            schoolData.nameEn = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_NAMEEN));
            schoolData.tag = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_TAG));
            schoolData.campus = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_CAMPUS));
        }
        cursor.close();
        return schoolData;
    }

    public ArrayList<SchoolData> getAllSchool() {
        // Stays null for an empty table, so callers have to check for null rather than for a size
        // of 0.
        ArrayList<SchoolData> list = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_SCHOOL, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            list = new ArrayList<SchoolData>();
            do {
                SchoolData schoolData = new SchoolData();
                schoolData.schoolid = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_ID));
                schoolData.location = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_LOCATION));
                schoolData.nameCh = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_NAMECH));
                schoolData.nameEn = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_NAMEEN));
                schoolData.tag = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_TAG));
                schoolData.campus = cursor.getString(cursor.getColumnIndex(FIELD_SCHOOL_CAMPUS));
                list.add(schoolData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void updateSchools(final ArrayList<SchoolData> schoolDatas) {
        // A null or empty list returns before the delete runs, so the old rows are kept rather
        // than the table being cleared.
        if(schoolDatas == null || schoolDatas.size() == 0) return;
        SQLiteDatabase db = helper.getWritableDatabase();
        // The delete and all the inserts share one transaction. If any step throws before
        // setTransactionSuccessful, endTransaction rolls everything back and the previous rows
        // survive.
        db.beginTransaction();
        try {
            String sql ="delete from " + TABLE_SCHOOL;
            db.execSQL(sql);
            for (int i = 0; i < schoolDatas.size(); i++) {
                SchoolData schoolData = schoolDatas.get(i);
                // Null fields are left out of the values, so those columns are stored as NULL in
                // the new row.
                ContentValues cv = new ContentValues();
                if (schoolData.schoolid != null) {
                    cv.put(FIELD_SCHOOL_ID, schoolData.schoolid);
                }
                if (schoolData.location != null) {
                    cv.put(FIELD_SCHOOL_LOCATION, schoolData.location);
                }
                if (schoolData.nameCh != null) {
                    cv.put(FIELD_SCHOOL_NAMECH, schoolData.nameCh);
                }
                if (schoolData.nameEn != null) {
                    cv.put(FIELD_SCHOOL_NAMEEN, schoolData.nameEn);
                }
                if (schoolData.tag != null) {
                    cv.put(FIELD_SCHOOL_TAG, schoolData.tag);
                }
                if (schoolData.campus != null) {
                    cv.put(FIELD_SCHOOL_CAMPUS, schoolData.campus);
                }
                // insert returns -1 instead of throwing when a row is rejected, such as a second
                // entry whose id was already inserted in this loop. The loop then goes on, and the
                // first entry for that id is the one kept.
                db.insert(TABLE_SCHOOL, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertSchool(String id, String location, String nameCh, String nameEn, String tag, String jsonCampus) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only non-null arguments are put. On the update path a null argument leaves that column's
        // current value unchanged, while on the insert path it is stored as NULL. For example,
        // insertSchool("s1", null, "X", ...) on an existing s1 row changes nameCh to "X" and keeps
        // the old location.
        ContentValues cv = new ContentValues();
        if (id != null) {
            cv.put(FIELD_SCHOOL_ID, id);
        }
        if (location != null) {
            cv.put(FIELD_SCHOOL_LOCATION, location);
        }
        if (nameCh != null) {
            cv.put(FIELD_SCHOOL_NAMECH, nameCh);
        }
        if (nameEn != null) {
            cv.put(FIELD_SCHOOL_NAMEEN, nameEn);
        }
        if (tag != null) {
            cv.put(FIELD_SCHOOL_TAG, tag);
        }
        if (jsonCampus != null) {
            cv.put(FIELD_SCHOOL_CAMPUS, jsonCampus);
        }
        // The lookup and the write that follows are separate statements with no transaction around
        // them.
        if (selectSchool(id) == null) {
            db.insert(TABLE_SCHOOL, null, cv);
        } else {
            db.update(TABLE_SCHOOL,
                    cv,
                    FIELD_SCHOOL_ID + " = ?",
                    new String[]{
                            id
                    }
            );
        }
    }

    /**
     * Holds one table row. Every field defaults to null, and the write methods treat null as "not
     * given".
     */
    public static class SchoolData {
        public String schoolid = null;
        public String location = null;
        public String nameCh = null;
        public String nameEn = null;
        public String tag = null;
        public String campus = null;
    }
}
