/*
 * Caches user profile records in a single SQLite table with one row per user id, and maps them to
 * and from the nested UserData holder. Schema callbacks create the table and, on upgrade, drop and
 * rebuild it empty. Writes go through insertUser, which looks the id up first and then either
 * updates the existing row or inserts a new one. Both write paths store only the fields that
 * differ from UserData's unset markers: null for text, -1 for numbers. Reads return a fully
 * populated UserData, a list of them, or null when nothing matches.
 */
package com.ralnodor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds no row state of its own. Each query and write method asks the helper for a database at
 * call time, so those methods may be called in any order once the table exists.
 */
public class UserInfoHelper implements DatabaseInterface{
    /**
     * Table name used by every statement here. The column constants below must match the names in
     * onCreate's DDL, because reads look columns up by these same strings.
     */
    private static final String TABLE_USERINFO = "table_userinfo";
    /**
     * User id column, declared primary key in onCreate. It is the key for updateUserInfo,
     * selectUserByUserid and deleteUserByUserid, and insertUser's existence check relies on it
     * being unique.
     */
    private static final String FIELD_USERINFO_USERID = "field_userinfo_userid";
    private static final String FIELD_USERINFO_NICKNAME = "field_userinfo_nickname";
    private static final String FIELD_USERINFO_CLASSID = "field_userinfo_classid";
    private static final String FIELD_USERINFO_STATE = "field_userinfo_state";
    private static final String FIELD_USERINFO_HEADICONID = "field_userinfo_headiconid";
    private static final String FIELD_USERINFO_SCHOOLID = "field_userinfo_schoolid";
    private static final String FIELD_USERINFO_INTRO = "field_userinfo_intro";
    private static final String FIELD_USERINFO_AUTHSTATE = "field_userinfo_authstate";
    private static final String FIELD_USERINFO_VALUE_FOLLOW = "field_userinfo_value_follow";
    private static final String FIELD_USERINFO_VALUE_FAN = "field_userinfo_value_fan";
    private static final String FIELD_USERINFO_VALUE_ITEM = "field_userinfo_value_item";
    private static final String FIELD_USERINFO_VALUE_EXP = "field_userinfo_value_exp";
    private static final String FIELD_USERINFO_VALUE_RANK = "field_userinfo_value_rank";
    private static final String FIELD_USERINFO_VALUE_RANK_T = "field_userinfo_value_rank_t";
    private static final String FIELD_USERINFO_HASH = "field_userinfo_hash";
    /**
     * Username column. Unlike the user id it has no uniqueness constraint, so lookups and deletes
     * by username may match several rows.
     */
    private static final String FIELD_USERINFO_USERNAME = "field_userinfo_username";
    private static final String FIELD_USERINFO_EMAIL = "field_userinfo_email";
    private static final String FIELD_USERINFO_EMAILSTATE = "field_userinfo_emailstate";
    private static final String FIELD_USERINFO_PHONE = "field_userinfo_phone";
    private static final String FIELD_USERINFO_PHONESTATE = "field_userinfo_phonestate";
    private static final String FIELD_USERINFO_LASTLOGINTRY = "field_userinfo_lastlogintry";
    private static final String FIELD_USERINFO_LASTLOGINTIME = "field_userinfo_lastlogintime";
    private static final String FIELD_USERINFO_LASTLOGINIP = "field_userinfo_lastloginip";
    private static final String FIELD_USERINFO_VALUE_NEWMSG = "field_userinfo_value_newmsg";
    private static final String FIELD_USERINFO_VALUE_MSG_SEND = "field_userinfo_value_msg_send";
    private static final String FIELD_USERINFO_VALUE_MSG_RECV = "field_userinfo_value_msg_recv";
    /**
     * Open helper that owns the database connection; this class only borrows a writable or
     * readable database from it per call.
     */
    private SQLiteOpenHelper helper;

    /**
     * Protected, so only code in this package or a subclass can build one. The caller decides
     * which open helper, and therefore which database, backs the table.
     */
    protected UserInfoHelper(SQLiteOpenHelper helper){
        this.helper = helper;
    }

    /**
     * Builds the table with every column declared. Text columns hold identifiers and strings,
     * integer columns hold the counters, and no column has a default, so any column insertUser
     * leaves out is stored as NULL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE_USERINFO +" (" + FIELD_USERINFO_USERID
                + " text primary key, " + FIELD_USERINFO_NICKNAME + " text, " + FIELD_USERINFO_CLASSID
                + " text, " + FIELD_USERINFO_STATE + " text, " + FIELD_USERINFO_HEADICONID
                + " text, " + FIELD_USERINFO_SCHOOLID + " text, " + FIELD_USERINFO_INTRO
                + " text, " + FIELD_USERINFO_AUTHSTATE + " integer, " + FIELD_USERINFO_VALUE_FOLLOW
                + " integer, " + FIELD_USERINFO_VALUE_FAN + " integer, " + FIELD_USERINFO_VALUE_ITEM
                + " integer, " + FIELD_USERINFO_VALUE_EXP + " integer, " + FIELD_USERINFO_VALUE_RANK
                + " integer, " + FIELD_USERINFO_VALUE_RANK_T + " integer, " + FIELD_USERINFO_HASH
                + " text, " + FIELD_USERINFO_USERNAME + " text, " + FIELD_USERINFO_EMAIL
                + " text, " + FIELD_USERINFO_EMAILSTATE + " text, " + FIELD_USERINFO_PHONE
                + " text, " + FIELD_USERINFO_PHONESTATE + " text, " + FIELD_USERINFO_LASTLOGINTRY
                + " text, " + FIELD_USERINFO_LASTLOGINTIME + " text, " + FIELD_USERINFO_LASTLOGINIP
                + " text, " + FIELD_USERINFO_VALUE_NEWMSG + " integer, " + FIELD_USERINFO_VALUE_MSG_SEND
                + " integer, " + FIELD_USERINFO_VALUE_MSG_RECV + " integer" + ") ";
        // The statement has no IF NOT EXISTS, so it throws if the table is already there; it only
        // succeeds on a database without the table, such as a fresh one or one that onUpgrade has
        // just dropped it from.
        db.execSQL(sql);
    }

    /**
     * Handles any version increase by discarding the table rather than migrating columns, so every
     * cached user is lost and must be written again afterwards. oldVersion and newVersion are not
     * consulted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS "+ TABLE_USERINFO;
        db.execSQL(sql);
        // Recreating through onCreate keeps a single definition of the schema; the drop just above
        // is what lets that CREATE succeed.
        onCreate(db);
    }

    /**
     * Downgrades leave the table and its rows untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Overwrites columns of the row whose user id equals userData.userid, writing only fields that
     * are not at their unset marker. For example, a UserData with userid "u1", nickname "Ann" and
     * every other field left at its default changes only the nickname, and rewrites the id with
     * its own value. If no row has that id, nothing is written and no row is created; insertUser
     * covers the case where the row may be absent.
     */
    public void updateUserInfo(UserData userData){
        // Without an id there is no row to target, so the call does nothing rather than run an
        // update.
        if(userData.userid == null){
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // Parameter binding keeps the id out of the SQL text, so ids containing quotes still match
        // exactly.
        String where = FIELD_USERINFO_USERID + " = ?";
        String[] whereValue = {userData.userid};
        ContentValues cv = new ContentValues();
        if(userData.userid != null ){
            cv.put(FIELD_USERINFO_USERID,userData.userid);
        }
        // Text fields use null to mean "not supplied". A null leaves the stored value in place, so
        // this method can change a text column but never set it back to NULL.
        if(userData.nickname != null){
            cv.put(FIELD_USERINFO_NICKNAME,userData.nickname);
        }
        if(userData.classid != null){
            cv.put(FIELD_USERINFO_CLASSID,userData.classid);
        }
        if(userData.state != null){
            cv.put(FIELD_USERINFO_STATE,userData.state);
        }
        if(userData.headiconid != null){
            cv.put(FIELD_USERINFO_HEADICONID,userData.headiconid);
        }
        if(userData.schoolid != null ){
            cv.put(FIELD_USERINFO_SCHOOLID,userData.schoolid);
        }
        if(userData.intro != null){
            cv.put(FIELD_USERINFO_INTRO,userData.intro);
        }
        // Numeric fields use -1 to mean "not supplied", so a value of -1 is never written to a
        // column through this method.
        if(userData.authstate != -1){
            cv.put(FIELD_USERINFO_AUTHSTATE,userData.authstate);
        }
        if(userData.value_follow != -1){
            cv.put(FIELD_USERINFO_VALUE_FOLLOW,userData.value_follow);
        }
        if(userData.value_fan != -1){
            cv.put(FIELD_USERINFO_VALUE_FAN,userData.value_fan);
        }
        if(userData.value_item != -1){
            cv.put(FIELD_USERINFO_VALUE_ITEM,userData.value_item);
        }
        if(userData.value_exp != -1){
            cv.put(FIELD_USERINFO_VALUE_EXP,userData.value_exp);
        }
        if(userData.value_rank != -1){
            cv.put(FIELD_USERINFO_VALUE_RANK,userData.value_rank);
        }
        if(userData.value_rank_t != -1){
            cv.put(FIELD_USERINFO_VALUE_RANK_T,userData.value_rank_t);
        }
        if(userData.hash != null){
            cv.put(FIELD_USERINFO_HASH,userData.hash);
        }
        if(userData.username != null){
            cv.put(FIELD_USERINFO_USERNAME,userData.username);
        }
        if(userData.email != null ){
            cv.put(FIELD_USERINFO_EMAIL,userData.email);
        }
        if(userData.emailstate != null){
            cv.put(FIELD_USERINFO_EMAILSTATE,userData.emailstate);
        }
        if(userData.phone != null){
            cv.put(FIELD_USERINFO_PHONE,userData.phone);
        }
        if(userData.phonestate != null){
            cv.put(FIELD_USERINFO_PHONESTATE,userData.phonestate);
        }
        if(userData.lastlogintry != null ){
            cv.put(FIELD_USERINFO_LASTLOGINTRY,userData.lastlogintry);
        }
        if(userData.lastlogintime != null){
            cv.put(FIELD_USERINFO_LASTLOGINTIME,userData.lastlogintime);
        }
        if(userData.lastloginip != null){
            cv.put(FIELD_USERINFO_LASTLOGINIP,userData.lastloginip);
        }
        if(userData.value_newmsg != -1){
            cv.put(FIELD_USERINFO_VALUE_NEWMSG,userData.value_newmsg);
        }
        if(userData.value_msg_send != -1){
            cv.put(FIELD_USERINFO_VALUE_MSG_SEND,userData.value_msg_send);
        }
        if(userData.value_msg_recv != -1){
            cv.put(FIELD_USERINFO_VALUE_MSG_RECV,userData.value_msg_recv);
        }
        // The where clause matches at most one row because the id is the primary key. The
        // affected-row count that update returns is not used, so callers cannot tell from this
        // method whether a row existed.
        db.update(TABLE_USERINFO,cv,where,whereValue);
    }

    /**
     * Saves a user whether or not a row for its id exists. An existing id is routed to
     * updateUserInfo, which merges the supplied fields into the stored row; a new id gets a fresh
     * row built with the same null and -1 filtering. Returns without effect when the id is null.
     */
    public void insertUser(UserData userData){
        if(userData.userid == null){
            return;
        }
        // Looking the row up first keeps the insert below from meeting an existing primary key.
        // The lookup reads and fills a whole UserData only to test it against null.
        if(selectUserByUserid(userData.userid) != null){
            updateUserInfo(userData);
        }else {
            // New-row path. The filtering below matches updateUserInfo field for field, so both
            // paths agree on which values count as supplied; a field added to UserData has to be
            // added to both lists and to the three readers.
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            if(userData.userid != null ){
                cv.put(FIELD_USERINFO_USERID,userData.userid);
            }
            if(userData.nickname != null){
                cv.put(FIELD_USERINFO_NICKNAME,userData.nickname);
            }
            if(userData.classid != null){
                cv.put(FIELD_USERINFO_CLASSID,userData.classid);
            }
            if(userData.state != null){
                cv.put(FIELD_USERINFO_STATE,userData.state);
            }
            if(userData.headiconid != null){
                cv.put(FIELD_USERINFO_HEADICONID,userData.headiconid);
            }
            if(userData.schoolid != null ){
                cv.put(FIELD_USERINFO_SCHOOLID,userData.schoolid);
            }
            if(userData.intro != null){
                cv.put(FIELD_USERINFO_INTRO,userData.intro);
            }
            if(userData.authstate != -1){
                cv.put(FIELD_USERINFO_AUTHSTATE,userData.authstate);
            }
            if(userData.value_follow != -1){
                cv.put(FIELD_USERINFO_VALUE_FOLLOW,userData.value_follow);
            }
            if(userData.value_fan != -1){
                cv.put(FIELD_USERINFO_VALUE_FAN,userData.value_fan);
            }
            if(userData.value_item != -1){
                cv.put(FIELD_USERINFO_VALUE_ITEM,userData.value_item);
            }
            if(userData.value_exp != -1){
                cv.put(FIELD_USERINFO_VALUE_EXP,userData.value_exp);
            }
            if(userData.value_rank != -1){
                cv.put(FIELD_USERINFO_VALUE_RANK,userData.value_rank);
            }
            if(userData.value_rank_t != -1){
                cv.put(FIELD_USERINFO_VALUE_RANK_T,userData.value_rank_t);
            }
            if(userData.hash != null){
                cv.put(FIELD_USERINFO_HASH,userData.hash);
            }
            if(userData.username != null){
                cv.put(FIELD_USERINFO_USERNAME,userData.username);
            }
            if(userData.email != null ){
                cv.put(FIELD_USERINFO_EMAIL,userData.email);
            }
            if(userData.emailstate != null){
                cv.put(FIELD_USERINFO_EMAILSTATE,userData.emailstate);
            }
            if(userData.phone != null){
                cv.put(FIELD_USERINFO_PHONE,userData.phone);
            }
            if(userData.phonestate != null){
                cv.put(FIELD_USERINFO_PHONESTATE,userData.phonestate);
            }
            if(userData.lastlogintry != null ){
                cv.put(FIELD_USERINFO_LASTLOGINTRY,userData.lastlogintry);
            }
            if(userData.lastlogintime != null){
                cv.put(FIELD_USERINFO_LASTLOGINTIME,userData.lastlogintime);
            }
            if(userData.lastloginip != null){
                cv.put(FIELD_USERINFO_LASTLOGINIP,userData.lastloginip);
            }
            if(userData.value_newmsg != -1){
                cv.put(FIELD_USERINFO_VALUE_NEWMSG,userData.value_newmsg);
            }
            if(userData.value_msg_send != -1){
                cv.put(FIELD_USERINFO_VALUE_MSG_SEND,userData.value_msg_send);
            }
            if(userData.value_msg_recv != -1){
                cv.put(FIELD_USERINFO_VALUE_MSG_RECV,userData.value_msg_recv);
            }
            // Columns left out of cv are stored as NULL because the table declares no defaults.
            // Passing null as the second argument works because cv always holds at least the id.
            db.insert(TABLE_USERINFO,null,cv);
        }
    }

    /**
     * Returns the row for one user id as a UserData, with strings read via getString and numbers
     * via getInt, or returns null when no row matches.
     */
    public UserData selectUserByUserid(String userid){
        UserData userData;
        SQLiteDatabase db = helper.getReadableDatabase();
        String where = FIELD_USERINFO_USERID + " = ?";
        String[] whereValue = {userid};
        // Passing null for the column list selects all columns, so getColumnIndex below finds
        // every name. The primary key allows at most one row.
        Cursor cursor = db.query(TABLE_USERINFO,null,where,whereValue,null,null,null);
        // moveToFirst returns false on an empty result, which is how the no-match case is
        // detected.
        if(cursor.moveToFirst()){
            userData = new UserData();
            userData.userid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_USERID));
            userData.nickname = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_NICKNAME));
            userData.classid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_CLASSID));
            userData.state = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_STATE));
            userData.headiconid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_HEADICONID));
            userData.schoolid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_SCHOOLID));
            userData.intro = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_INTRO));
            userData.authstate = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_AUTHSTATE));
            userData.value_follow = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_FOLLOW));
            userData.value_fan = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_FAN));
            userData.value_item = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_ITEM));
            userData.value_exp = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_EXP));
            userData.value_rank = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_RANK));
            userData.value_rank_t = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_RANK_T));
            userData.hash = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_HASH));
            userData.username = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_USERNAME));
            userData.email = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_EMAIL));
            userData.emailstate = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_EMAILSTATE));
            userData.phone = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_PHONE));
            userData.phonestate = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_PHONESTATE));
            userData.lastlogintry = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_LASTLOGINTRY));
            userData.lastlogintime = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_LASTLOGINTIME));
            userData.lastloginip = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_LASTLOGINIP));
            userData.value_newmsg = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_NEWMSG));
            userData.value_msg_send = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_MSG_SEND));
            userData.value_msg_recv = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_MSG_RECV));
            // The cursor is closed on both branches before returning, since the UserData holds
            // copied values and needs nothing more from it.
            cursor.close();
        }else{
            cursor.close();
            userData = null;
        }
        return userData;
    }

    /**
     * Same mapping as selectUserByUserid but keyed on username. Because username is not unique,
     * when several rows share it only the first row the cursor yields is returned; with no ORDER
     * BY, that is whichever row SQLite produces first.
     */
    public UserData selectUserByUsername(String username){
        UserData userData;
        SQLiteDatabase db = helper.getReadableDatabase();
        String where = FIELD_USERINFO_USERNAME + " = ?";
        String[] whereValue = {username};
        Cursor cursor = db.query(TABLE_USERINFO,null,where,whereValue,null,null,null);
        if(cursor.moveToFirst()){
            userData = new UserData();
            userData.userid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_USERID));
            userData.nickname = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_NICKNAME));
            userData.classid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_CLASSID));
            userData.state = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_STATE));
            userData.headiconid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_HEADICONID));
            userData.schoolid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_SCHOOLID));
            userData.intro = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_INTRO));
            userData.authstate = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_AUTHSTATE));
            userData.value_follow = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_FOLLOW));
            userData.value_fan = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_FAN));
            userData.value_item = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_ITEM));
            userData.value_exp = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_EXP));
            userData.value_rank = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_RANK));
            userData.value_rank_t = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_RANK_T));
            userData.hash = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_HASH));
            userData.username = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_USERNAME));
            userData.email = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_EMAIL));
            userData.emailstate = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_EMAILSTATE));
            userData.phone = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_PHONE));
            userData.phonestate = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_PHONESTATE));
            userData.lastlogintry = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_LASTLOGINTRY));
            userData.lastlogintime = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_LASTLOGINTIME));
            userData.lastloginip = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_LASTLOGINIP));
            userData.value_newmsg = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_NEWMSG));
            userData.value_msg_send = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_MSG_SEND));
            userData.value_msg_recv = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_MSG_RECV));
            cursor.close();
        }else{
            cursor.close();
            userData = null;
        }
        return userData;
    }

    /**
     * Batch lookup that returns one UserData per matching row, or null when none match, never an
     * empty list. Rows come back in the order SQLite produces, not the order of the usernames
     * passed in. A name with no row has no entry, and several rows sharing a username each appear.
     */
    public ArrayList<UserData> selectUserByUsername(ArrayList<String> usernames){
        ArrayList<UserData> userDatas;
        SQLiteDatabase db = helper.getReadableDatabase();
        // One placeholder per username
        String where = FIELD_USERINFO_USERNAME + " IN (" + TextUtils.join(",", Collections.nCopies(usernames.size(), "?")) + ")";
        // Array order matches the placeholders one to one. For usernames a, b and c the clause
        // becomes "field_userinfo_username IN (?,?,?)", bound to a, b and c in that order.
        String[] whereValue = usernames.toArray(new String[0]);
        Cursor cursor = db.query(TABLE_USERINFO,null,where,whereValue,null,null,null);
        if(cursor.moveToFirst()){
            userDatas = new ArrayList<>();
            // A do-while is needed because moveToFirst has already positioned the cursor on the
            // first row; a plain while over moveToNext would skip that row.
            do{
                UserData userData = new UserData();
                userData.userid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_USERID));
                userData.nickname = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_NICKNAME));
                userData.classid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_CLASSID));
                userData.state = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_STATE));
                userData.headiconid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_HEADICONID));
                userData.schoolid = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_SCHOOLID));
                userData.intro = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_INTRO));
                userData.authstate = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_AUTHSTATE));
                userData.value_follow = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_FOLLOW));
                userData.value_fan = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_FAN));
                userData.value_item = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_ITEM));
                userData.value_exp = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_EXP));
                userData.value_rank = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_RANK));
                userData.value_rank_t = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_RANK_T));
                userData.hash = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_HASH));
                userData.username = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_USERNAME));
                userData.email = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_EMAIL));
                userData.emailstate = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_EMAILSTATE));
                userData.phone = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_PHONE));
                userData.phonestate = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_PHONESTATE));
                userData.lastlogintry = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_LASTLOGINTRY));
                userData.lastlogintime = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_LASTLOGINTIME));
                userData.lastloginip = cursor.getString(cursor.getColumnIndex(FIELD_USERINFO_LASTLOGINIP));
                userData.value_newmsg = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_NEWMSG));
                userData.value_msg_send = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_MSG_SEND));
                userData.value_msg_recv = cursor.getInt(cursor.getColumnIndex(FIELD_USERINFO_VALUE_MSG_RECV));
                userDatas.add(userData);
            }while (cursor.moveToNext());
            // Closed only after the loop has copied every row into the list.
            cursor.close();
        }else{
            cursor.close();
            userDatas = null;
        }
        return userDatas;
    }

    /**
     * Removes the row with this user id, if there is one; deleting an absent id affects zero rows
     * and reports nothing.
     */
    public void deleteUserByUserid(String userid){
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = FIELD_USERINFO_USERID + " = ?";
        String[] whereValue = {userid};
        db.delete(TABLE_USERINFO,where,whereValue);
    }

    /**
     * Removes every row whose username matches, not just the first, since the column is not
     * unique.
     */
    public void deleteUserByUserName(String username){
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = FIELD_USERINFO_USERNAME + " = ?";
        String[] whereValue = {username};
        db.delete(TABLE_USERINFO,where,whereValue);
    }

    /**
     * Plain holder passed into the write methods and returned by the selects. Its initial values
     * are the unset markers the writers test (null for strings, -1 for ints), so a fresh instance
     * with only some fields assigned writes just those fields.
     */
    public static class UserData{
        /**
         * Must be set before calling insertUser or updateUserInfo, because both return immediately
         * when it is null.
         */
        public String userid = null;
        public String nickname = null;
        public String classid = null;
        public String state = null;
        public String headiconid = null;
        public String schoolid = null;
        public String intro = null;
        /**
         * The -1 here means "not supplied" to the writers; after a select, the field holds the
         * stored integer instead.
         */
        public int authstate = -1;
        public int value_follow = -1;
        public int value_fan = -1;
        public int value_item = -1;
        public int value_exp = -1;
        public int value_rank = -1;
        public int value_rank_t = -1;
        public String hash = null;
        public String username = null;
        public String email = null;
        public String emailstate = null;
        public String phone = null;
        public String phonestate = null;
        public String lastlogintry = null;
        public String lastlogintime = null;
        public String lastloginip = null;
        public int value_newmsg = -1;
        public int value_msg_send = -1;
        public int value_msg_recv = -1;
    }
}
