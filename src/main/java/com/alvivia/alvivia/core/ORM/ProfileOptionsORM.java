/*
 * Caches the list of profile options in SQLite and reads it back in the order it was received. A
 * list table keeps the list's version id. Each option row stores its key, its text, an order index
 * and the list id. insertProfileOptionsList compares the incoming ID with the one from getTicks
 * and rewrites the rows only when they differ. getProfileOptionsList returns the rows sorted by
 * that index.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.ProfileOptions;
import com.alvivia.alvivia.core.models.ProfileOptionsList;

public class ProfileOptionsORM {
    public static final String TABLE_PROFILEOPTIONSLIST = "profileOptionsList";
    public static final String TABLE_PROFILEOPTIONS = "profileOptions";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_RANK = "rank";
    public static final String COLUMN_ID_LIST = "idList";

    public static final String SQL_CREATE_TABLE_PROFILEOPTIONSLIST = " CREATE TABLE " + TABLE_PROFILEOPTIONSLIST + "( " +
            COLUMN_ID + " INTEGER PRIMARY KEY  );";
    /**
     * Rank is NOT NULL; insertProfileOptionsList always supplies it from the input order.
     */
    public static final String SQL_CREATE_TABLE_PROFILEOPTIONS = " CREATE TABLE " + TABLE_PROFILEOPTIONS + "( " +
            COLUMN_KEY + " INTEGER PRIMARY KEY, " +
            COLUMN_RANK + " INTEGER NOT NULL, " +
            COLUMN_TEXT + " TEXT, " +
            COLUMN_ID_LIST + " INTEGER, " +
            "FOREIGN KEY (" + COLUMN_ID_LIST + ") REFERENCES " + TABLE_PROFILEOPTIONSLIST + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
            " );";
    public static final String SQL_DROP_TABLE_PROFILEOPTIONS = "DROP TABLE IF EXISTS " + TABLE_PROFILEOPTIONS;
    public static final String SQL_DROP_TABLE_PROFILEOPTIONSLIST = "DROP TABLE IF EXISTS " + TABLE_PROFILEOPTIONSLIST;

    /**
     * Returns the id in the first row of the options list table, or 0 when that table is empty.
     * insertProfileOptionsList reads 0 as nothing stored yet.
     */
    public static long getTicks(Context context)
    {
        long rTicks = 0;
        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        String SQL_SELECT_TICKS = "SELECT " + COLUMN_ID +
            " FROM " + TABLE_PROFILEOPTIONSLIST;
        Cursor c = database.rawQuery(SQL_SELECT_TICKS, null);
        if (c.getCount() > 0)
        {
            c.moveToFirst();
            rTicks = c.getLong(0);
        }
        c.close();
        dbWrapper.closeDatabase();
        return rTicks;
    };

    /**
     * Rows come back sorted ascending by rank, and insertProfileOptionsList sets rank from each
     * option's position. The returned list therefore keeps the order in which the options were
     * inserted. An empty table gives an empty list.
     */
    public static ProfileOptionsList getProfileOptionsList(Context context)
    {
        ProfileOptionsList rList = new ProfileOptionsList();
        // The loop reads positions 0 to 2, so key, text and rank must stay first and in this
        // order.
        String[] selectProfileOptions = {COLUMN_KEY,
                COLUMN_TEXT,
                COLUMN_RANK,
                COLUMN_ID_LIST
        };

        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        database.beginTransaction();
        Cursor cursor = database.query(TABLE_PROFILEOPTIONS,
                selectProfileOptions,
                null,
                null,
                null,
                null,
                COLUMN_RANK);

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false)
        {
            ProfileOptions pOption = new ProfileOptions();
            pOption.key = cursor.getLong(0);
            pOption.text = cursor.getString(1);
            pOption.rank = cursor.getInt(2);
            rList.profile.add(pOption);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        dbWrapper.closeDatabase();
        return rList;
    };

    /**
     * Rewrites the options only when the incoming ID differs from the stored one. With 5 stored
     * and 5 incoming, nothing is written. With 5 stored and 6 incoming, the list row is deleted,
     * then row 6 and the option rows are inserted. With an empty table, the rows are inserted
     * directly.
     */
    public static  void insertProfileOptionsList(Context context, ProfileOptionsList profileOptionsList)
    {
        // check if ticks differ - if so, delete local table entries and update
        boolean dataUpdated = true;
        long rTicks = getTicks(context);
        if (rTicks == profileOptionsList.ID)
            dataUpdated = false;
        else if (rTicks != 0) // entries in local db
        {
            // delete local db content
            // acess sqlite db
            AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
            // Only the list table is cleared, outside any transaction. Removing the old option
            // rows is left to the cascade declared on idList.
            SQLiteDatabase database = dbWrapper.openDatabase();
            // execute delete from profileOptionsList
            String deleteProfileOptionsList = "delete from " + TABLE_PROFILEOPTIONSLIST;
            database.execSQL(deleteProfileOptionsList);
            dbWrapper.closeDatabase();
        }

        if (dataUpdated) {
            // acess sqlite db
            AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase database = dbWrapper.openDatabase();
            // The list row and all option rows are inserted in one transaction and committed
            // together.
            database.beginTransaction();

            // insert profileOptionsList item with ticks
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, profileOptionsList.ID);
            database.insert(TABLE_PROFILEOPTIONSLIST, "null", values);

            // insert profileOptions items
            int i = 0;
            for (ProfileOptions p : profileOptionsList.profile)
            {
                values = new ContentValues();
                values.put(COLUMN_KEY, p.key);
                values.put(COLUMN_TEXT, p.text);
                values.put(COLUMN_RANK, i++);
                values.put(COLUMN_ID_LIST, profileOptionsList.ID);
                database.insert(TABLE_PROFILEOPTIONS, "null", values);
            }

            database.setTransactionSuccessful();
            database.endTransaction();
            dbWrapper.closeDatabase();
        }
    }

}
