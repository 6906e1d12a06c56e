/*
 * Caches a partner list in two SQLite tables, in the same way offers are cached. A list table
 * holds the list's version id in a single row, and each partner row references that id through
 * idList. insertPartnerList compares the version through getTicks and rewrites the tables only
 * when it changes. The three read methods return all partners, those with home = 1, or those with
 * home = 0. Each method opens the database through AMDatabaseWrapper and closes it before
 * returning.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.Partner;
import com.alvivia.alvivia.core.models.PartnerList;

public class PartnerORM {
    public static final String TABLE_PARTNERLIST = "partnerList";
    public static final String TABLE_PARTNER = "partner";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_LOGO = "logo";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LINK1 = "link1";
    public static final String COLUMN_LINK2 = "link2";
    public static final String COLUMN_APP = "app";
    public static final String COLUMN_HOME = "home";
    public static final String COLUMN_ID_LIST = "idList";

    public static final String SQL_CREATE_TABLE_PARTNERLIST = " CREATE TABLE " + TABLE_PARTNERLIST + "( " +
            COLUMN_ID + " INTEGER PRIMARY KEY  );";
    /**
     * The partner key is the primary key, and idList ties each partner to the list row. With ON
     * DELETE CASCADE, when SQLite enforces foreign keys, deleting the list row also deletes its
     * partners.
     */
    public static final String SQL_CREATE_TABLE_PARTNER = " CREATE TABLE " + TABLE_PARTNER + "( " +
            COLUMN_KEY + " INTEGER PRIMARY KEY, " +
            COLUMN_LOGO + " TEXT, " +
            COLUMN_NAME + " TEXT, " +
            COLUMN_LINK1 + " TEXT, " +
            COLUMN_LINK2 + " TEXT, " +
            COLUMN_APP + " INTEGER, " +
            COLUMN_HOME + " INTEGER, " +
            COLUMN_ID_LIST + " INTEGER, " +
            "FOREIGN KEY (" + COLUMN_ID_LIST + ") REFERENCES " + TABLE_PARTNERLIST + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
            " );";
    public static final String SQL_DROP_TABLE_PARTNER = "DROP TABLE IF EXISTS " + TABLE_PARTNER;
    public static final String SQL_DROP_TABLE_PARTNERLIST = "DROP TABLE IF EXISTS " + TABLE_PARTNERLIST;

    /**
     * Returns the id in the first row of the partner list table, or 0 when that table is empty.
     * insertPartnerList reads 0 as no data stored yet. No ORDER BY is used, so the result relies
     * on the table holding at most one row.
     */
    public static long getTicks(Context context)
    {
        long rTicks = 0;
        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        String SQL_SELECT_TICKS = "SELECT " + COLUMN_ID +
                " FROM " + TABLE_PARTNERLIST;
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
     * Reads every partner row into a new PartnerList, in the order SQLite returns them. An empty
     * table gives an empty list, because an empty cursor is already after the last row.
     */
    public static PartnerList getPartnerList(Context context)
    {
        PartnerList rList = new PartnerList();
        // The loop reads columns by position, so this order must match the col++ sequence below. A
        // new column must be added to both places in the same position.
        String[] selectPartners = {COLUMN_KEY,
                COLUMN_LOGO,
                COLUMN_NAME,
                COLUMN_LINK1,
                COLUMN_LINK2,
                COLUMN_APP,
                COLUMN_HOME
        };

        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        // The query runs inside a transaction, which is committed after the cursor is fully read
        // and closed.
        database.beginTransaction();
        // important: begins and ends must match!
        Cursor cursor = database.query(TABLE_PARTNER,
                selectPartners,
                null,
                null,
                null,
                null,
                null);

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false)
        {
            Partner partner = new Partner();
            int col = 0;
            partner.key = cursor.getLong(col++);
            partner.logo = cursor.getString(col++);
            partner.name = cursor.getString(col++);
            partner.link1 = cursor.getString(col++);
            partner.link2 = cursor.getString(col++);
            // The app and home flags are stored as integers. Any value above 0 reads as true, and
            // NULL reads as 0 through getInt, so false.
            partner.app = (cursor.getInt(col++) > 0) ? true : false;
            partner.home = (cursor.getInt(col++) > 0) ? true : false;

            rList.partners.add(partner);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        dbWrapper.closeDatabase();
        return rList;
    }

    /**
     * Uses the same mapping as getPartnerList but keeps only rows whose home is exactly 1. A row
     * whose home is NULL is left out of both filtered lists.
     */
    public static PartnerList getHomeLevelPartnerList(Context context)
    {
        PartnerList rList = new PartnerList();
        String[] selectPartners = {COLUMN_KEY,
                COLUMN_LOGO,
                COLUMN_NAME,
                COLUMN_LINK1,
                COLUMN_LINK2,
                COLUMN_APP,
                COLUMN_HOME
        };
        String whereClause = COLUMN_HOME + " = 1" ;

        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        database.beginTransaction();
        // important: begins and ends must match!
        Cursor cursor = database.query(TABLE_PARTNER,
                selectPartners,
                whereClause,
                null,
                null,
                null,
                null);

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false)
        {
            Partner partner = new Partner();
            int col = 0;
            partner.key = cursor.getLong(col++);
            partner.logo = cursor.getString(col++);
            partner.name = cursor.getString(col++);
            partner.link1 = cursor.getString(col++);
            partner.link2 = cursor.getString(col++);
            partner.app = (cursor.getInt(col++) > 0) ? true : false;
            partner.home = (cursor.getInt(col++) > 0) ? true : false;

            rList.partners.add(partner);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        dbWrapper.closeDatabase();
        return rList;
    }

    /**
     * Counterpart of getHomeLevelPartnerList that keeps rows whose home is 0. Together the two
     * split every partner stored with a boolean home flag.
     */
    public static PartnerList getListLevelPartnerList(Context context)
    {
        PartnerList rList = new PartnerList();
        String[] selectPartners = {COLUMN_KEY,
                COLUMN_LOGO,
                COLUMN_NAME,
                COLUMN_LINK1,
                COLUMN_LINK2,
                COLUMN_APP,
                COLUMN_HOME
        };
        String whereClause = COLUMN_HOME + " = 0" ;

        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        database.beginTransaction();
        // important: begins and ends must match!
        Cursor cursor = database.query(TABLE_PARTNER,
                selectPartners,
                whereClause,
                null,
                null,
                null,
                null);

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false)
        {
            Partner partner = new Partner();
            int col = 0;
            partner.key = cursor.getLong(col++);
            partner.logo = cursor.getString(col++);
            partner.name = cursor.getString(col++);
            partner.link1 = cursor.getString(col++);
            partner.link2 = cursor.getString(col++);
            partner.app = (cursor.getInt(col++) > 0) ? true : false;
            partner.home = (cursor.getInt(col++) > 0) ? true : false;

            rList.partners.add(partner);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();

        dbWrapper.closeDatabase();
        return rList;
    }

    /**
     * Writes the partners only when partnerList.ID differs from the stored version. With 10 stored
     * and 12 incoming, the list row is deleted, then row 12 and one partner row per entry are
     * inserted. With 12 stored and 12 incoming, nothing is written. With an empty table, the rows
     * are inserted without a delete.
     */
    public static  void insertPartnerList(Context context, PartnerList partnerList)
    {
        // check if ticks differ - if so, delete local table entries and update
        boolean dataUpdated = true;
        long rTicks = getTicks(context);
        // A match means the stored partners already belong to this version.
        if (rTicks == partnerList.ID)
            dataUpdated = false;
        else if (rTicks != 0) // entries in local db
        {
            // delete local db content
            // acess sqlite db
            AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
            // Only the list table is cleared here, outside any transaction. Removing the partner
            // rows is left to the cascade declared on idList.
            SQLiteDatabase database = dbWrapper.openDatabase();
            // execute delete from partnerList
            String deletePartnerList = "delete from " + TABLE_PARTNERLIST;
            database.execSQL(deletePartnerList);
            dbWrapper.closeDatabase();
        }

        if (dataUpdated) {
            // acess sqlite db
            AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase database = dbWrapper.openDatabase();
            // The list row and all partner rows are inserted in one transaction and committed
            // together.
            database.beginTransaction();

            // insert partnerList item with ticks
            ContentValues values = new ContentValues();
            // This ID is what the next getTicks call returns.
            values.put(COLUMN_ID, partnerList.ID);
            database.insert(TABLE_PARTNERLIST, "null", values);

            // insert partner items
            for (Partner p : partnerList.partners)
            {
                values = new ContentValues();
                // key is the primary key of the partner table, so each partner in the list needs a
                // distinct key.
                values.put(COLUMN_KEY, p.key);
                values.put(COLUMN_LOGO, p.logo);
                values.put(COLUMN_NAME, p.name);
                values.put(COLUMN_LINK1, p.link1);
                values.put(COLUMN_LINK2, p.link2);
                // Booleans go in as 1 or 0, which matches the > 0 reads and the home = 1 and home
                // = 0 filters.
                values.put(COLUMN_APP, p.app);
                values.put(COLUMN_HOME, p.home);
                // Points each partner row at the list row inserted above.
                values.put(COLUMN_ID_LIST, partnerList.ID);
                database.insert(TABLE_PARTNER, "null", values);
            }

            database.setTransactionSuccessful();
            database.endTransaction();
            dbWrapper.closeDatabase();
        }
    }

}
