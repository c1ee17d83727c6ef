/*
 * Stores saved login accounts in one SQLite table, looked up by username, through the open helper
 * passed in by DatabaseHelper. DatabaseHelper drives table creation and upgrade, and any upgrade
 * drops and recreates the table, losing stored accounts. insertAccount acts as an upsert: it
 * checks for the username with selectAccount, then either updates that row or inserts a new one.
 * Reads map each row into an AccountData, and both list queries sort by generate time, newest
 * first, returning null rather than an empty list when no row matches.
 */
package com.ralnodor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AccountHelper implements DatabaseInterface {
    //表名
    private static final String TABLE_ACCOUNT = "table_account";

    //字段名
    private static final String FIELD_ACCOUNT_ID = "field_account_id";
    private static final String FIELD_ACCOUNT_USERNAME = "field_account_username";
    private static final String FIELD_ACCOUNT_PASSWORD = "field_account_password";
    private static final String FIELD_ACCOUNT_ACCESSTOKEN = "field_account_at";
    private static final String FIELD_ACCOUNT_REFRESHTOKEN = "field_account_rt";
    private static final String FIELD_ACCOUNT_GENERATETIME = "field_account_gentime";
    private static final String FIELD_ACCOUNT_EXPIRETIME = "field_account_extime";
    private static final String FIELD_ACCOUNT_SCOPE = "field_account_scope";

    /**
     * Shared open helper owned by DatabaseHelper; each method asks it for a database rather than
     * keeping one.
     */
    private SQLiteOpenHelper helper = null;

    protected AccountHelper(SQLiteOpenHelper helper){
        this.helper = helper;
    }

    /**
     * Plain row holder; for writes, null strings and zero ints mean not set, and those columns are
     * left out.
     */
    public static class AccountData{
        public String id=null, username=null, password=null, accesstoken=null, refreshtoken=null, scope=null;
        /**
         * Because zero means not set, a time of 0 can never be written through updateAccount or
         * insertAccount.
         */
        public int generateTime, expireTime;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Username has no unique constraint, so one row per username depends on insertAccount
        // checking before it inserts.
        String sql = "CREATE TABLE " + TABLE_ACCOUNT +
                      " (" +
                      FIELD_ACCOUNT_ID + " INTEGER primary key autoincrement, " +
                      FIELD_ACCOUNT_USERNAME + " text, " +
                      FIELD_ACCOUNT_PASSWORD + " text, " +
                      FIELD_ACCOUNT_ACCESSTOKEN + " text, " +
                      FIELD_ACCOUNT_REFRESHTOKEN + " text, " +
                      FIELD_ACCOUNT_GENERATETIME + " integer, " +
                      FIELD_ACCOUNT_EXPIRETIME + " integer, " +
                      FIELD_ACCOUNT_SCOPE + " text" +
                      ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored: every upgrade discards all saved accounts and
        // recreates the empty table.
        String sql = "DROP TABLE IF EXISTS " + TABLE_ACCOUNT;
        db.execSQL(sql);
        onCreate(db);
    }

    /**
     * Does nothing, so a downgrade leaves the table and its rows as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    public void updateAccount(AccountData accountData){
        // Without a username there is no row to match, so the call does nothing.
        if(accountData.username == null){
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();

        // Matches on username, so every row with that username receives the same values.
        String where = FIELD_ACCOUNT_USERNAME + " = ?";
        String[] whereValue ={accountData.username};

        ContentValues cv = new ContentValues();
        cv.put(FIELD_ACCOUNT_USERNAME, accountData.username);
        if(accountData.password != null){
            cv.put(FIELD_ACCOUNT_PASSWORD,accountData.password);
        }
        if(accountData.accesstoken != null){
            cv.put(FIELD_ACCOUNT_ACCESSTOKEN,accountData.accesstoken);
        }
        if(accountData.refreshtoken != null){
            cv.put(FIELD_ACCOUNT_REFRESHTOKEN,accountData.refreshtoken);
        }
        // Example: generateTime 0 with expireTime 3600 writes only the expire time and keeps the
        // stored generate time.
        if(accountData.generateTime != 0){
            cv.put(FIELD_ACCOUNT_GENERATETIME,accountData.generateTime);
        }
        if(accountData.expireTime != 0){
            cv.put(FIELD_ACCOUNT_EXPIRETIME,accountData.expireTime);
        }
        if(accountData.scope != null){
            cv.put(FIELD_ACCOUNT_SCOPE,accountData.scope);
        }

        // When the username is not stored this updates zero rows and reports nothing; only
        // insertAccount creates rows.
        db.update(TABLE_ACCOUNT,cv,where,whereValue);
    }

    public void insertAccount(AccountData accountData){
        if(accountData.username == null){
            return;
        }

        // Example: saving an account whose username is already stored turns into updateAccount, so
        // its unset fields keep their stored values instead of being blanked.
        AccountData dataRet = selectAccount(accountData.username);
        if(dataRet != null){
            updateAccount(accountData);
        }else{
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(FIELD_ACCOUNT_USERNAME,accountData.username);
            if(accountData.password != null){
                cv.put(FIELD_ACCOUNT_PASSWORD,accountData.password);
            }
            if(accountData.accesstoken != null){
                cv.put(FIELD_ACCOUNT_ACCESSTOKEN,accountData.accesstoken);
            }
            if(accountData.refreshtoken != null){
                cv.put(FIELD_ACCOUNT_REFRESHTOKEN,accountData.refreshtoken);
            }
            if(accountData.generateTime != 0){
                cv.put(FIELD_ACCOUNT_GENERATETIME,accountData.generateTime);
            }
            if(accountData.expireTime != 0){
                cv.put(FIELD_ACCOUNT_EXPIRETIME,accountData.expireTime);
            }
            if(accountData.scope != null){
                cv.put(FIELD_ACCOUNT_SCOPE,accountData.scope);
            }

            // Columns left out of cv are stored as NULL.
            db.insert(TABLE_ACCOUNT, null, cv);
        }
    }

    public AccountData selectAccount(String username){
        SQLiteDatabase db = helper.getReadableDatabase();
        String where = FIELD_ACCOUNT_USERNAME+" = ?";
        String[] whereValue = {username};
        // A null column list returns every column; each is then read by name through
        // getColumnIndex.
        Cursor cursor = db.query(TABLE_ACCOUNT, null, where, whereValue,null,null,null);
        AccountData accountData = null;

        // Only the first matching row is read, and its id field is not filled; an unknown username
        // gives null.
        if(cursor.moveToFirst()){
            accountData = new AccountData();
            accountData.username = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_USERNAME));
            accountData.password = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_PASSWORD));
            accountData.accesstoken = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_ACCESSTOKEN));
            accountData.refreshtoken = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_REFRESHTOKEN));
            accountData.scope = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_SCOPE));
            accountData.generateTime = cursor.getInt(cursor.getColumnIndex(FIELD_ACCOUNT_GENERATETIME));
            accountData.expireTime = cursor.getInt(cursor.getColumnIndex(FIELD_ACCOUNT_EXPIRETIME));
        }
        cursor.close();

        return accountData;
    }


    public void deleteAccount(String username){
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = FIELD_ACCOUNT_USERNAME + " = ?";
        String[] whereValue = {username};

        db.delete(TABLE_ACCOUNT,where,whereValue);
    }

    /**
     * Takes up to number rows from the newest-first cursor. Example: number 3 with two rows stored
     * gives two entries, because moveToNext fails after the second; number 0 with rows stored
     * gives an empty list, and an empty table gives null.
     */
    public ArrayList<AccountData> selectLatestAccount(int number){
        SQLiteDatabase db = helper.getReadableDatabase();
        // In descending order SQLite puts rows with a NULL generate time last.
        String orderby = FIELD_ACCOUNT_GENERATETIME + " DESC";
        Cursor cursor = db.query(TABLE_ACCOUNT, null, null, null,null,null,orderby);
        ArrayList<AccountData> accountDatas = null;

        if(cursor.moveToFirst()){
            accountDatas = new ArrayList<AccountData>();
            while(number-->0){
                AccountData accountData = new AccountData();
                accountData.username = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_USERNAME));
                accountData.password = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_PASSWORD));
                accountData.accesstoken = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_ACCESSTOKEN));
                accountData.refreshtoken = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_REFRESHTOKEN));
                accountData.scope = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_SCOPE));
                accountData.generateTime = cursor.getInt(cursor.getColumnIndex(FIELD_ACCOUNT_GENERATETIME));
                accountData.expireTime = cursor.getInt(cursor.getColumnIndex(FIELD_ACCOUNT_EXPIRETIME));
                accountDatas.add(accountData);
                if(!cursor.moveToNext())break;
            }
        }
        cursor.close();

        return accountDatas;
    }

    public ArrayList<AccountData> selectAccountLike(String accountWord){
        SQLiteDatabase db = helper.getReadableDatabase();
        String where = FIELD_ACCOUNT_USERNAME + " LIKE ?";
        // Prefix match: 'ab' finds 'abc' but not 'cab'; any % or _ inside accountWord also act as
        // wildcards, and SQLite LIKE ignores ASCII case by default.
        String[] whereValue ={accountWord+"%"};
        String orderby = FIELD_ACCOUNT_GENERATETIME + " DESC";
        ArrayList<AccountData> accountDatas = null;
        Cursor cursor = db.query(TABLE_ACCOUNT, null, where, whereValue,null,null,orderby);

        if(cursor.moveToFirst()){
            accountDatas = new ArrayList<AccountData>();
            do{
                AccountData accountData = new AccountData();
                accountData.username = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_USERNAME));
                accountData.password = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_PASSWORD));
                accountData.accesstoken = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_ACCESSTOKEN));
                accountData.refreshtoken = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_REFRESHTOKEN));
                accountData.scope = cursor.getString(cursor.getColumnIndex(FIELD_ACCOUNT_SCOPE));
                accountData.generateTime = cursor.getInt(cursor.getColumnIndex(FIELD_ACCOUNT_GENERATETIME));
                accountData.expireTime = cursor.getInt(cursor.getColumnIndex(FIELD_ACCOUNT_EXPIRETIME));
                accountDatas.add(accountData);
            }while(cursor.moveToNext());
        }
        cursor.close();
        return accountDatas;
    }


}
