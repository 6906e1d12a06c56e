/*
 * Keeps one user profile in local SQLite tables and reads it back: the profile row with its status
 * fields, ordered user info rows, access option rows keyed to the profile id, and a server list.
 * Every public method gets the shared AMDatabaseWrapper, opens the database, works inside a
 * transaction and closes the database before returning. insertUserProfile compares the incoming ID
 * with the stored one through getTicks, and only when they differ replaces the stored profile. The
 * update methods then change single columns or rows in place, and the Is* methods answer yes/no
 * questions from the stored rows.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.ProfileOptions;
import com.alvivia.alvivia.core.models.ServerOptions;
import com.alvivia.alvivia.core.models.UserInfo;
import com.alvivia.alvivia.core.models.UserProfile;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class UserProfileORM {

    /**
     * Only the id and the status columns live in this table; user info and access options are
     * child tables that point back to id.
     */
    public static final String TABLE_USERPROFILE = "userProfile";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_EMAILCONFIRMATION = "emailConfirmation";
    public static final String COLUMN_BBID = "bbId";
    public static final String COLUMN_BBSTATUS = "bbStatus";
    public static final String COLUMN_BBSTATUSTEXT = "bbStatusText";
    public static final String COLUMN_BBVALIDTO = "bbValidTo";
    public static final String COLUMN_BBVRM1 = "bbVrm1";
    public static final String COLUMN_BBVRM2 = "bbVrm2";

    /**
     * The id column holds the profile ID supplied by the caller (see insertUserProfile), not a
     * generated row id.
     */
    private static final String TABLE_USERPROFILE_CREATE =
            "CREATE TABLE " + TABLE_USERPROFILE +
                    "( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_EMAILCONFIRMATION + " INTEGER, " +
                    COLUMN_BBID + " TEXT, " +
                    COLUMN_BBSTATUS + " INTEGER, " +
                    COLUMN_BBSTATUSTEXT + " TEXT, " +
                    COLUMN_BBVALIDTO + " TEXT, " +
                    COLUMN_BBVRM1 + " TEXT, " +
                    COLUMN_BBVRM2 + " TEXT " +
                    " )";
    /**
     * The leading space and trailing semicolon are only wrappers around the CREATE statement; the
     * text is otherwise the same.
     */
    public static final String SQL_CREATE_TABLE_USERPROFILE = " " + TABLE_USERPROFILE_CREATE + ";";
    public static final String SQL_DROP_TABLE_USERPROFILE = "DROP TABLE IF EXISTS "+TABLE_USERPROFILE;

    /**
     * Server rows have no link to the profile, so deleting a profile leaves them in place;
     * insertUserProfile replaces them separately.
     */
    public static final String TABLE_SERVER = "serverList";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";

    private static final String TABLE_SERVER_CREATE =
            "CREATE TABLE " + TABLE_SERVER +
                    "( " +
                    COLUMN_KEY + " INTEGER PRIMARY KEY, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_URL + " TEXT " +
                    " )";
    public static final String SQL_CREATE_TABLE_SERVER = " " + TABLE_SERVER_CREATE + ";";
    public static final String SQL_DROP_TABLE_SERVER = "DROP TABLE IF EXISTS "+TABLE_SERVER;

    public static final String TABLE_USERINFO = "userInfo";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_RANK = "rank";
    public static final String COLUMN_ID_PROFILE = "idProfile";
    public static final String COLUMN_LOGIN = "login";
    public static final String COLUMN_MANDATORY = "mandatory";

    /**
     * rank is the primary key, so each user info row is found by its position: insertUserProfile
     * numbers rows from 0 and updateUserInfo matches on rank alone. The cascade on idProfile
     * removes these rows when their profile row is deleted, provided foreign key enforcement is on
     * for the connection.
     */
    private static final String TABLE_USERINFO_CREATE =
            "CREATE TABLE " + TABLE_USERINFO +
                    "( " +
                    COLUMN_KEY + " TEXT, " +
                    COLUMN_DESCRIPTION + " TEXT, " +
                    COLUMN_TEXT + " TEXT, " +
                    COLUMN_RANK + " INTEGER  PRIMARY KEY, " +
                    COLUMN_ID_PROFILE + " INTEGER, " +
                    COLUMN_LOGIN + " INTEGER, " +
                    COLUMN_MANDATORY + " INTEGER, " +
                    "FOREIGN KEY (" + COLUMN_ID_PROFILE + ") REFERENCES " + TABLE_USERPROFILE + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
                    " )";
    public static final String SQL_CREATE_TABLE_USERINFO = " " + TABLE_USERINFO_CREATE + ";";
    public static final String SQL_DROP_TABLE_USERINFO = "DROP TABLE IF EXISTS "+TABLE_USERINFO;

    public static final String TABLE_ACCESSINFO = "accessInfo";

    /**
     * Access rows cascade from the profile the same way user info rows do; key is the primary key,
     * so each option key is stored at most once.
     */
    private static final String TABLE_ACCESSINFO_CREATE =
            "CREATE TABLE " + TABLE_ACCESSINFO +
                    "( " +
                    COLUMN_KEY + " INTEGER PRIMARY KEY, " +
                    COLUMN_TEXT + " TEXT, " +
                    COLUMN_ID_PROFILE + " INTEGER, " +
                    "FOREIGN KEY (" + COLUMN_ID_PROFILE + ") REFERENCES " + TABLE_USERPROFILE + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
                    " )";
    public static final String SQL_CREATE_TABLE_ACCESSINFO = " " + TABLE_ACCESSINFO_CREATE + ";";
    public static final String SQL_DROP_TABLE_ACCESSINFO = "DROP TABLE IF EXISTS "+TABLE_ACCESSINFO;

    /**
     * Returns the id of the first stored profile row, or 0 when the table is empty, so 0 means
     * that no profile is stored. insertUserProfile and updateUserAccessibility use it as the
     * current profile ID.
     */
    public static long getTicks(Context c)
    {
        long ticks = 0L;
        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);

        SQLiteDatabase database = adbHelper.openDatabase();
        // No ORDER BY; the table is expected to hold a single row, since insertUserProfile deletes
        // old rows before inserting a new profile.
        Cursor cursor = database.rawQuery("SELECT id FROM userProfile", null);

        if(cursor.getCount() > 0 )
        {
            cursor.moveToFirst();
            ticks = cursor.getLong(0);
        }

        cursor.close();
        adbHelper.closeDatabase();

        return ticks;
    }

    /**
     * Returns every stored server in ascending key order, or an empty list when the table is
     * empty.
     */
    public static ArrayList<ServerOptions> getServers(Context c)
    {
        ArrayList<ServerOptions> list = new ArrayList<>();
        ServerOptions options;
        String[] server = {
                COLUMN_KEY,
                COLUMN_NAME,
                COLUMN_URL
        };

        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);

        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();
        Cursor cursor = database.query(TABLE_SERVER,
                server, null, null,null,null,COLUMN_KEY);

        // Read from the cursor and populate a new ServerOptions object and add it to the list
        cursor.moveToFirst();
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        while (!cursor.isAfterLast()) {
            options = new ServerOptions();
            options.key = cursor.getLong(0);
            options.name = cursor.getString(1);
            options.url = cursor.getString(2);
            list.add(options);
            cursor.moveToNext();
        }

        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        adbHelper.closeDatabase();

        return list;
    }

    /**
     * Looks up one server by key. When no row matches, the returned ServerOptions keeps the
     * defaults of its own constructor instead of being null.
     */
    public static ServerOptions getServer(Context c, long serverKey)
    {
        ServerOptions option = new ServerOptions();
        String[] server = {
                COLUMN_KEY,
                COLUMN_NAME,
                COLUMN_URL
        };

        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);

        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();
        Cursor cursor = database.query(TABLE_SERVER,
                server, COLUMN_KEY + " = " + serverKey, null,null,null,null);

        if(cursor.getCount()>0)
        {
            cursor.moveToFirst();
            option.key = cursor.getLong(0);
            option.name = cursor.getString(1);
            option.url = cursor.getString(2);
        }

        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        adbHelper.closeDatabase();

        return option;
    }

    /**
     * Builds a UserProfile from all three tables in one transaction, so the reads are grouped
     * together. When the profile table is empty the status fields keep their constructed defaults,
     * but the info and access lists are still filled from their tables.
     */
    public static UserProfile getUserProfile(Context c)
    {
        UserProfile userProfile = new UserProfile();
        String[] profile = {
                COLUMN_EMAILCONFIRMATION,
                COLUMN_BBID,
                COLUMN_BBSTATUS,
                COLUMN_BBSTATUSTEXT,
                COLUMN_BBVALIDTO,
                COLUMN_BBVRM1,
                COLUMN_BBVRM2
        };
        String[] info = {
                COLUMN_KEY,
                COLUMN_DESCRIPTION,
                COLUMN_TEXT,
                COLUMN_RANK,
                COLUMN_LOGIN,
                COLUMN_MANDATORY
        };
        String[] access = {
                COLUMN_KEY,
                COLUMN_TEXT
        };

        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);

        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();
        Cursor cursor = database.query(TABLE_USERPROFILE,
                profile, null, null,null,null,null);

        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            // The boolean was stored as an integer by insertUserProfile; any value above 0 reads
            // back as true.
            userProfile.emailConfirmed = (cursor.getInt(0) > 0);
            userProfile.bbStatus.badgeID = cursor.getString(1);
            userProfile.bbStatus.status = cursor.getInt(2);
            userProfile.bbStatus.text = cursor.getString(3);
            userProfile.bbStatus.validTo = cursor.getString(4);
            userProfile.bbStatus.vrm1 = cursor.getString(5);
            userProfile.bbStatus.vrm2 = cursor.getString(6);
        }

        cursor.close();

        // Sorting by rank returns the info rows in the order insertUserProfile received them.
        cursor = database.query(TABLE_USERINFO, info, null, null,null,null,COLUMN_RANK);

        // Read from the cursor and populate a new UserInfo object and add it to the list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            UserInfo uInfo = new UserInfo();
            uInfo.key = cursor.getString(0);
            uInfo.description = cursor.getString(1);
            uInfo.text = cursor.getString(2);
            uInfo.rank = cursor.getInt(3);
            uInfo.login = cursor.getInt(4);
            uInfo.mandatory = cursor.getInt(5);
            userProfile.info.add(uInfo);
            cursor.moveToNext();
        }
        cursor.close();

        cursor = database.query(TABLE_ACCESSINFO, access, null, null,null,null,COLUMN_KEY);

        // Read from the cursor and populate a new ProfileOptions object and add it to the list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProfileOptions accessOption = new ProfileOptions();
            accessOption.key = cursor.getInt(0);
            accessOption.text = cursor.getString(1);
            userProfile.profile.add(accessOption);
            cursor.moveToNext();
        }
        cursor.close();

        // Nothing is written here; marking the transaction successful only lets endTransaction
        // finish without a rollback.
        database.setTransactionSuccessful();
        database.endTransaction();
        adbHelper.closeDatabase();

        return userProfile;
    }

    /**
     * Writes a whole profile unless the stored id already equals userProfile.ID. Example: stored
     * 42, incoming 42 writes nothing; stored 42, incoming 57 deletes the old profile and then
     * inserts; an empty table (0) with incoming 57 inserts without deleting.
     */
    public static void insertUserProfile(Context c,UserProfile userProfile)
    {
        // getTicks opens and closes the database itself, so it runs before this method opens its
        // own connection.
        long ticks = getTicks(c);
        boolean update = true;
        // If this user is already stored then we'll assume that no changes have been made and skip the update
        if(ticks == userProfile.ID)
            update = false;
        else if(ticks != 0) {
            // wipe existing profiles
            AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);
            SQLiteDatabase database = adbHelper.openDatabase();
            // The delete runs outside the later transaction in its own open/close pair, so it is
            // already committed before the new rows are written. Child info and access rows go
            // with it through the cascade when foreign keys are enforced.
            database.execSQL("delete from "+ TABLE_USERPROFILE);
            adbHelper.closeDatabase();
        }

        // All of the inserts below share one transaction, so they are committed together at
        // setTransactionSuccessful/endTransaction.
        if(update) {
            AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);
            SQLiteDatabase database = adbHelper.openDatabase();
            database.beginTransaction();

            // insert or update the servers
            if (userProfile.server != null) {
                // A non-null server list, even an empty one, replaces every stored server; a null
                // list leaves the stored servers unchanged.
                database.execSQL("delete from " + TABLE_SERVER);
                for (ServerOptions option : userProfile.server) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_KEY, option.key);
                    values.put(COLUMN_NAME, option.name);
                    values.put(COLUMN_URL, option.url);

                    database.insert(TABLE_SERVER, "null", values);
                }
            }

            // insert user profile
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, userProfile.ID);
                // ContentValues keeps the boolean, and SQLite stores it as 1 or 0, which
                // getUserProfile and IsEmailConfirmed read back with a greater-than-0 test.
                values.put(COLUMN_EMAILCONFIRMATION, userProfile.emailConfirmed);
                values.put(COLUMN_BBID, userProfile.bbStatus.badgeID);
                values.put(COLUMN_BBSTATUS, userProfile.bbStatus.status);
                values.put(COLUMN_BBSTATUSTEXT, userProfile.bbStatus.text);
                values.put(COLUMN_BBVALIDTO, userProfile.bbStatus.validTo);
                values.put(COLUMN_BBVRM1, userProfile.bbStatus.vrm1);
                values.put(COLUMN_BBVRM2, userProfile.bbStatus.vrm2);

                database.insert(TABLE_USERPROFILE, "null", values);

            // Ranks are assigned from list position, starting at 0, and any rank already present
            // on a UserInfo is ignored. For three items they become 0, 1 and 2, which later act as
            // the keys for updateUserInfo.
            int rank = 0;
            for (UserInfo userInfo : userProfile.info) {
                values = new ContentValues();
                values.put(COLUMN_KEY, userInfo.key);
                values.put(COLUMN_DESCRIPTION, userInfo.description);
                values.put(COLUMN_TEXT, userInfo.text);
                values.put(COLUMN_LOGIN, userInfo.login);
                values.put(COLUMN_MANDATORY, userInfo.mandatory);
                values.put(COLUMN_RANK, rank++);
                values.put(COLUMN_ID_PROFILE, userProfile.ID);

                database.insert(TABLE_USERINFO, "null", values);
            }

            // insert user accessibility options
            for (ProfileOptions option : userProfile.profile) {
                values = new ContentValues();
                values.put(COLUMN_KEY, option.key);
                values.put(COLUMN_TEXT, option.text);
                values.put(COLUMN_ID_PROFILE, userProfile.ID);

                database.insert(TABLE_ACCESSINFO, "null", values);
            }

            database.setTransactionSuccessful();
            database.endTransaction();
            adbHelper.closeDatabase();
        }
    }

    /**
     * Writes back only the text of each given item, matching rows by rank. An item whose rank has
     * no row changes nothing. Any exception skips setTransactionSuccessful, so endTransaction
     * rolls back every change made in the call.
     */
    public static void updateUserInfo(Context c,ArrayList<UserInfo> profileInfo)
    {
        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);
        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();

        try {
            for(UserInfo userInfo : profileInfo) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_TEXT, userInfo.text);
                // Rank is an int put straight into the where clause; the rank to row link only
                // holds if the items came from getUserProfile or keep the ranks assigned at
                // insert.
                database.update(TABLE_USERINFO, values, COLUMN_RANK + " = " + userInfo.rank, null);
            }
            database.setTransactionSuccessful();

        } catch (Exception ignored) {}

        database.endTransaction();
        adbHelper.closeDatabase();
    }

    /**
     * Replaces all access rows with the given list and tags each with the stored profile id. If
     * any insert throws, the rollback restores the previous rows, including the ones just deleted.
     */
    public static void updateUserAccessibility(Context c, ArrayList<ProfileOptions> accessOptions)
    {
        // Read before this method opens its connection; with no stored profile this is 0, and the
        // new rows point to id 0.
        long userID = getTicks(c);

        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);
        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();

        try {
            // Deletion and re-insertion happen in the same transaction, so a failure never leaves
            // the table half cleared.
            database.execSQL("delete from " + TABLE_ACCESSINFO);

            for (ProfileOptions option : accessOptions) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_KEY, option.key);
                values.put(COLUMN_TEXT, option.text);
                values.put(COLUMN_ID_PROFILE, userID);
                database.insert(TABLE_ACCESSINFO, "null", values);
            }
            database.setTransactionSuccessful();
        }
        catch(Exception ignored)
        {
        }
        database.endTransaction();
        adbHelper.closeDatabase();
    }

    /**
     * The update has no where clause, so it sets both values on every profile row, which in
     * practice is the single stored profile.
     */
    public static void updateBBInfo(Context c, String vrm1, String vrm2)
    {
        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);
        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_BBVRM1, vrm1);
            values.put(COLUMN_BBVRM2, vrm2);
            database.update(TABLE_USERPROFILE, values, null, null);
            database.setTransactionSuccessful();

        } catch (Exception ignored) {}

        database.endTransaction();
        adbHelper.closeDatabase();
    }

    /**
     * Sets the status to 1 with a fixed text on every profile row; the other status fields are
     * left as they are. Errors are swallowed and the transaction rolls back.
     */
    public static void resetBBStatus(Context c)
    {
        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);
        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_BBSTATUS, 1);
            values.put(COLUMN_BBSTATUSTEXT, "Pending Approval");
            database.update(TABLE_USERPROFILE, values, null, null);
            database.setTransactionSuccessful();

        } catch (Exception ignored) {}

        database.endTransaction();
        adbHelper.closeDatabase();
    }

    /**
     * Returns false both when no profile is stored and when the stored flag is 0.
     */
    public static boolean IsEmailConfirmed(Context c)
    {
        boolean response = false;
        String[] profile = {
                COLUMN_EMAILCONFIRMATION
        };

        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);

        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();
        Cursor cursor = database.query(TABLE_USERPROFILE,
                profile, null, null,null,null,null);

        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            response = cursor.getInt(0)>0;
        }

        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        adbHelper.closeDatabase();

        return response;
    }

    /**
     * Returns true when the info table is empty or when every row marked mandatory has non-empty
     * text. It stops at the first mandatory row whose text is null or "".
     */
    public static boolean IsMandatoryUserInfoComplete(Context c)
    {
        boolean response = true;

        String[] info = {
            COLUMN_TEXT,
            COLUMN_MANDATORY
        };


        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);

        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();
        Cursor cursor = database.query(TABLE_USERINFO,
                info, null, null,null,null,null);

        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String text = cursor.getString(0);
                // Only the exact value 1 counts as mandatory; 0 or any other integer is treated as
                // optional.
                boolean mandatory = (cursor.getInt(1) == 1);
                if(mandatory)
                {
                    // Example: rows (text "a", mandatory 1), (null, 0), ("", 1) give false at the
                    // third row, because the second one is optional and is skipped.
                    if(text == null || text.isEmpty()) {
                        response = false;
                        break;
                    }
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        adbHelper.closeDatabase();

        return response;
    }

    /**
     * Checks the info row whose key is 'pnumber': false when no such row exists or when its text
     * is null or empty, true otherwise.
     */
    public static boolean IsMobilePhoneComplete(Context c)
    {
        boolean response = true;

        String[] info = {
                COLUMN_TEXT,
                COLUMN_KEY
        };


        AMDatabaseWrapper adbHelper = AMDatabaseWrapper.getInstance(c);

        SQLiteDatabase database = adbHelper.openDatabase();
        database.beginTransaction();
        // The where clause already limits the rows to key 'pnumber', so the equals test below
        // holds for each returned row and the loop ends on the first one.
        Cursor cursor = database.query(TABLE_USERINFO,
                info, COLUMN_KEY + " = 'pnumber'", null,null,null,null);

        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String text = cursor.getString(0);
                // getString(1) is not null here because the query matched on this key.
                if(cursor.getString(1).equals("pnumber")) {
                    if (text == null || text.isEmpty()) {
                        response = false;
                        break;
                    }
                    else {
                        break;
                    }
                }
                cursor.moveToNext();
            }
        }
        else
        {
            // No matching row is treated as incomplete, unlike IsMandatoryUserInfoComplete, which
            // returns true for an empty table.
            response = false;
        }

        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        adbHelper.closeDatabase();

        return response;
    }
}
