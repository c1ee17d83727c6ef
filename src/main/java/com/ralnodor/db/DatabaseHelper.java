/*
 * Owns the single SQLiteOpenHelper for the app database and forwards its create, upgrade and
 * downgrade callbacks to each per-table helper in a fixed order. The per-table helpers are built
 * with this instance, so they all share one open helper. The database name and version come from
 * resources; raising the version runs each helper's onUpgrade, which for the helpers shown drops
 * and recreates their tables.
 */
package com.ralnodor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnodor.boxbuy.R;

public class DatabaseHelper extends SQLiteOpenHelper{
    /**
     * Field initializers hand over this before the constructor body runs; the helpers shown only
     * store the reference, so none of them touches the database during construction.
     */
    public AppHelper helperApp = new AppHelper(this);
    public SchoolHelper helperSchool = new SchoolHelper(this);
    public ClassesHelper helperClass = new ClassesHelper(this);
    public AccountHelper helperAccount = new AccountHelper(this);
    public UserInfoHelper helperUserInfo = new UserInfoHelper(this);
    public SearchHelper helperSearch = new SearchHelper(this);

    private static DatabaseHelper instance = null;
    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static DatabaseHelper getInstance(Context context){
        if(instance == null){
            synchronized(DatabaseHelper.class){
                if(instance == null){
                    instance = new DatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private DatabaseHelper(Context context){
        super(context,
                context.getResources().getString(R.string.DATABASE_NAME),
                null,
                context.getResources().getInteger(R.integer.DATABASE_VERSION)
             );
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        helperApp.onCreate(db);
        helperSchool.onCreate(db);
        helperClass.onCreate(db);
        helperAccount.onCreate(db);
        helperUserInfo.onCreate(db);
        helperSearch.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        helperApp.onUpgrade(db, oldVersion, newVersion);
        helperSchool.onUpgrade(db, oldVersion, newVersion);
        helperClass.onUpgrade(db, oldVersion, newVersion);
        helperAccount.onUpgrade(db, oldVersion, newVersion);
        helperUserInfo.onUpgrade(db, oldVersion, newVersion);
        helperSearch.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        helperApp.onDowngrade(db, oldVersion, newVersion);
        helperSchool.onDowngrade(db, oldVersion, newVersion);
        helperClass.onDowngrade(db, oldVersion, newVersion);
        helperAccount.onDowngrade(db, oldVersion, newVersion);
        helperUserInfo.onDowngrade(db, oldVersion, newVersion);
        helperSearch.onDowngrade(db, oldVersion, newVersion);
    }
}
