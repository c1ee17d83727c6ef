/*
 * Stores each user's search history in one SQLite table, reached through an open helper supplied
 * by a caller in the same package. Rows are keyed by an autoincrement id but are kept unique per
 * user and search text: insertSearchData looks up that pair and either adds a row or has
 * updateSearchData rewrite the existing row's date. The list query sorts by date, newest first,
 * and pages in Java by skipping and counting cursor rows. Rows are removed either one at a time by
 * id or all at once for a user.
 */
package com.ralnodor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SearchHelper implements DatabaseInterface {
    private final static String TABLE_SEARCH = "table_search";
    private final static String FIELD_SEARCH_USERID = "field_search_userid";
    private final static String FIELD_SEARCH_DATE = "field_search_date";
    private final static String FIELD_SEARCH_ID = "field_search_id";
    private final static String FIELD_SEARCH_CONTENT = "field_search_content";

    private SQLiteOpenHelper helper;

    protected SearchHelper(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns the id on insert, and no write path sets it from SearchData.
        String sql = "CREATE TABLE " + TABLE_SEARCH + " ("
                + FIELD_SEARCH_ID + " integer primary key autoincrement, "
                + FIELD_SEARCH_DATE + " integer, "
                + FIELD_SEARCH_USERID + " text, "
                + FIELD_SEARCH_CONTENT + " text"
                + ") ";
        db.execSQL(sql);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops every user's history, and no rows are migrated.
        String sql = "DROP TABLE IF EXISTS " + TABLE_SEARCH;
        db.execSQL(sql);
        onCreate(db);
    }

    /**
     * 查询
     */
    public ArrayList<SearchData> selectSearchHistory(String userid, int startPosition, int count) {
        // Newest first, skips startPosition rows and then takes up to count. For example,
        // startPosition 10 and count 10 return rows 11 to 20. A null userid reads every user's
        // history. Returns null when nothing matches, and an empty list when the offset passes the
        // end.
        ArrayList<SearchData> searchDatas = null;
        String where = null;
        String[] whereValue = null;
        if (userid != null) {
            where = FIELD_SEARCH_USERID + " = ?";
            whereValue = new String[]{userid};
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        String orderby = FIELD_SEARCH_DATE + " DESC";
        Cursor cursor = db.query(TABLE_SEARCH, null, where, whereValue, null, null, orderby);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            searchDatas = new ArrayList<SearchData>();
            do {
                // Skipping happens in Java rather than through LIMIT and OFFSET, so every skipped
                // row is still read from the cursor. A count of 0 breaks at the first row to be
                // collected and yields an empty list. A negative count never reaches zero, so all
                // rows after the skip are returned. A negative startPosition never reaches zero
                // either, so nothing is collected.
                if (startPosition != 0) {
                    startPosition--;
                } else if (count != 0) {
                    SearchData searchData = new SearchData();
                    searchData.content = cursor.getString(cursor.getColumnIndex(FIELD_SEARCH_CONTENT));
                    searchData.date = cursor.getLong(cursor.getColumnIndex(FIELD_SEARCH_DATE));
                    searchData.userid = cursor.getString(cursor.getColumnIndex(FIELD_SEARCH_USERID));
                    searchData.id = cursor.getInt(cursor.getColumnIndex(FIELD_SEARCH_ID));
                    searchDatas.add(searchData);
                    count--;
                } else {
                    break;
                }
            } while (cursor.moveToNext());

        }
        cursor.close();
        return searchDatas;
    }

    /**
     * 查询
     */
    public SearchData selectSearchHistory(String userid, String content) {
        // Both values are required; if either is null the method returns null, as if no row
        // matched.
        if (userid == null || content == null) return null;
        SearchData searchData = null;
        String where = null;
        String[] whereValue = null;
        if (userid != null) {
            where = FIELD_SEARCH_USERID + " = ? and " + FIELD_SEARCH_CONTENT + " = ? ";
            whereValue = new String[]{userid, content};
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        // If several rows share the pair, the one with the latest date is returned.
        String orderby = FIELD_SEARCH_DATE + " DESC";
        Cursor cursor = db.query(TABLE_SEARCH, null, where, whereValue, null, null, orderby);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            searchData = new SearchData();
            searchData.content = cursor.getString(cursor.getColumnIndex(FIELD_SEARCH_CONTENT));
            searchData.date = cursor.getLong(cursor.getColumnIndex(FIELD_SEARCH_DATE));
            searchData.userid = cursor.getString(cursor.getColumnIndex(FIELD_SEARCH_USERID));
            searchData.id = cursor.getInt(cursor.getColumnIndex(FIELD_SEARCH_ID));
        }
        cursor.close();
        return searchData;
    }

    /**
     * 插入查询消息
     */
    public void insertSearchData(SearchData searchData) {
        if (searchData == null || searchData.userid == null
                || searchData.content == null) return;
        // Acts as an upsert on the (userid, content) pair, so repeating a search keeps one row and
        // only moves its date. For example, "math" saved at date 100 and again at 200 leaves a
        // single row dated 200, which now sorts first in the history.
        if (selectSearchHistory(searchData.userid, searchData.content) != null) {
            updateSearchData(searchData);
        } else {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(FIELD_SEARCH_USERID, searchData.userid);
            cv.put(FIELD_SEARCH_CONTENT, searchData.content);
            // The long is written as its decimal string; the integer affinity of the date column
            // turns it back into an integer, so ordering by date is numeric.
            cv.put(FIELD_SEARCH_DATE, Long.toString(searchData.date));
            db.insert(TABLE_SEARCH, null, cv);
        }

    }

    public void updateSearchData(SearchData searchData) {
        if (searchData == null || searchData.userid == null
                || searchData.content == null) return;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(FIELD_SEARCH_USERID, searchData.userid);
        cv.put(FIELD_SEARCH_CONTENT, searchData.content);
        cv.put(FIELD_SEARCH_DATE, Long.toString(searchData.date));
        String where = FIELD_SEARCH_USERID + " = ? and " + FIELD_SEARCH_CONTENT + " = ? ";
        String[] whereValue = new String[]{searchData.userid, searchData.content};
        // Rewrites every row with this user and text and keeps their ids; the userid and content
        // values are set to what they already were.
        db.update(TABLE_SEARCH, cv, where, whereValue);
    }

    /**
     * Takes the id that the query methods read back into SearchData.id; an id with no matching row
     * deletes nothing.
     */
    public void deleteRecord(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = FIELD_SEARCH_ID + " = ?";
        String[] whereValue = new String[]{Integer.toString(id)};
        db.delete(TABLE_SEARCH, where, whereValue);
    }

    /**
     * Removes the whole history of one user and leaves other users' rows untouched.
     */
    public void deleteAllRecords(String userid) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = FIELD_SEARCH_USERID + " = ?";
        String[] whereValue = new String[]{userid};
        db.delete(TABLE_SEARCH, where, whereValue);
    }

    /**
     * One history row. The id has meaning only for objects read from the table, because inserts
     * let SQLite assign it, and date is the sort key of the list query.
     */
    public static class SearchData {
        public String userid;
        public long date;
        public int id;
        public String content;
    }
}
