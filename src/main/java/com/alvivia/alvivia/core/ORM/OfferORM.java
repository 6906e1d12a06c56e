/*
 * Stores a downloaded list of offers in two SQLite tables and reads it back. The list table keeps
 * the list's version number, called ticks here, and each row of the offer table points to that
 * number. insertOfferList compares the incoming list's ID with the stored one through getTicks,
 * and it rewrites the tables only when the two differ. The three read methods return all offers,
 * only those flagged for home, or only those not flagged. acceptOffer marks one stored offer as
 * registered. Every method gets the database through AMDatabaseWrapper, opens it on entry and
 * closes it before returning, so no connection is held between calls.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.Offer;
import com.alvivia.alvivia.core.models.OfferList;

public class OfferORM {

    public static final String TABLE_OFFERLIST = "offerList";
    public static final String TABLE_OFFER = "offer";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_LOGO = "logo";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_TEXT_REGISTERED1 = "textRegistered1Android";
    public static final String COLUMN_TEXT_REGISTERED2 = "textRegistered2Android";
    public static final String COLUMN_ENDTIME = "endTime";
    public static final String COLUMN_REGISTRATION = "registration";
    public static final String COLUMN_REGISTERED   = "registered";  
    public static final String COLUMN_HOME = "home";
    public static final String COLUMN_RANK = "rank";
    public static final String COLUMN_ID_LIST = "idList";

    public static final String SQL_CREATE_TABLE_OFFERLIST = " CREATE TABLE " + TABLE_OFFERLIST + "( " +
            COLUMN_ID + " INTEGER PRIMARY KEY  );";
    /**
     * Each offer row links to the list row through idList. With ON DELETE CASCADE, when SQLite
     * enforces foreign keys, deleting the list row also deletes the offers that reference it.
     */
    public static final String SQL_CREATE_TABLE_OFFER = " CREATE TABLE " + TABLE_OFFER + "( " +
            COLUMN_KEY + " INTEGER PRIMARY KEY, " +
            COLUMN_TITLE + " TEXT, " +
            COLUMN_LOGO + " TEXT, " +
            COLUMN_TEXT + " TEXT, " +
            COLUMN_TEXT_REGISTERED1 + " TEXT, " +
            COLUMN_TEXT_REGISTERED2 + " TEXT, " +
            COLUMN_ENDTIME + " TEXT, " +
            COLUMN_REGISTRATION + " INTEGER, " +
            COLUMN_REGISTERED + " INTEGER, " +
            COLUMN_HOME + " INTEGER, " +            
            COLUMN_RANK + " INTEGER, " +                        
            COLUMN_ID_LIST + " INTEGER, " +
            "FOREIGN KEY (" + COLUMN_ID_LIST + ") REFERENCES " + TABLE_OFFERLIST + "(" + COLUMN_ID + ") ON DELETE CASCADE" +
            " );";
    /**
     * IF EXISTS lets these statements run on a database where the tables were never created.
     */
    public static final String SQL_DROP_TABLE_OFFER = "DROP TABLE IF EXISTS " + TABLE_OFFER;
    public static final String SQL_DROP_TABLE_OFFERLIST = "DROP TABLE IF EXISTS " + TABLE_OFFERLIST;


    private static final String TAG = "AM_OfferORM";
    private FragmentActivity mActivity;

    public final FragmentActivity getActivity() { return mActivity; }

    /**
     * Returns the id in the first row of the list table, or 0 when that table is empty;
     * insertOfferList reads 0 as nothing stored yet. The query has no ORDER BY, so the result is
     * only well defined while the table holds at most one row. insertOfferList keeps it that way
     * by clearing the table before it inserts a new list row.
     */
    public static long getTicks(Context context)
    {
        long rTicks = 0;
        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        String SQL_SELECT_TICKS = "SELECT " + COLUMN_ID +
                " FROM " + TABLE_OFFERLIST;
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
     * Reads every offer row into a new OfferList, in whatever order SQLite returns them, since no
     * ORDER BY is given. An empty table gives an empty list, because an empty cursor reports
     * isAfterLast as true right after moveToFirst.
     */
    public static OfferList getOfferList(Context context)
    {
        OfferList rList = new OfferList();
        // The loop below reads columns by position, so the order of this array must match it. Rank
        // comes before home here, even though the table declares home first. Adding or moving a
        // column means changing the col++ sequence to match.
        String[] selectOffers = {COLUMN_KEY,
                COLUMN_TITLE,
                COLUMN_LOGO,
                COLUMN_TEXT,
                COLUMN_TEXT_REGISTERED1,
                COLUMN_TEXT_REGISTERED2,
                COLUMN_ENDTIME,
                COLUMN_REGISTRATION,
                COLUMN_REGISTERED,
                COLUMN_RANK,
                COLUMN_HOME
        };

        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        // The query runs inside a transaction, which is committed only after the cursor has been
        // read to the end and closed.
        database.beginTransaction();
        // important: begins and ends must match!
        Cursor cursor = database.query(TABLE_OFFER,
                selectOffers,
                null,
                null,
                null,
                null,
                null);

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false)
        {
            Offer offer = new Offer();
            int col = 0;
            offer.key = cursor.getLong(col++);
            offer.title = cursor.getString(col++);
            offer.logo = cursor.getString(col++);
            offer.text = cursor.getString(col++);
            offer.textRegistered1 = cursor.getString(col++);
            offer.textRegistered2 = cursor.getString(col++);
            offer.endtime = cursor.getString(col++);
            // Flags are stored as integers, and any value above 0 reads as true. getInt returns 0
            // for NULL, so a missing flag reads as false.
            offer.registration = (cursor.getInt(col++) > 0) ? true : false;
            offer.registered = (cursor.getInt(col++) > 0) ? true : false;
            offer.rank = cursor.getInt(col++);
            offer.home = (cursor.getInt(col++) > 0) ? true : false;

            rList.offers.add(offer);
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
     * Uses the same mapping as getOfferList but keeps only rows whose home is exactly 1. A row
     * whose home is NULL appears in neither this list nor getListLevelOfferList, though
     * getOfferList still returns it.
     */
    public static OfferList getHomeLevelOfferList(Context context)
    {
        OfferList rList = new OfferList();
        String[] selectOffers = {COLUMN_KEY,
                COLUMN_TITLE,
                COLUMN_LOGO,
                COLUMN_TEXT,
                COLUMN_TEXT_REGISTERED1,
                COLUMN_TEXT_REGISTERED2,
                COLUMN_ENDTIME,
                COLUMN_REGISTRATION,
                COLUMN_REGISTERED,
                COLUMN_RANK,
                COLUMN_HOME
        };
        String whereClause = COLUMN_HOME + " = 1" ;

        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        database.beginTransaction();
        // important: begins and ends must match!
        Cursor cursor = database.query(TABLE_OFFER,
                selectOffers,
                whereClause,
                null,
                null,
                null,
                null);

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false)
        {
            Offer offer = new Offer();
            int col = 0;
            offer.key = cursor.getLong(col++);
            offer.title = cursor.getString(col++);
            offer.logo = cursor.getString(col++);
            offer.text = cursor.getString(col++);
            offer.textRegistered1 = cursor.getString(col++);
            offer.textRegistered2 = cursor.getString(col++);
            offer.endtime = cursor.getString(col++);
            offer.registration = (cursor.getInt(col++) > 0) ? true : false;
            offer.registered = (cursor.getInt(col++) > 0) ? true : false;
            offer.rank = cursor.getInt(col++);
            offer.home = (cursor.getInt(col++) > 0) ? true : false;

            rList.offers.add(offer);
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
     * Counterpart of getHomeLevelOfferList that keeps rows whose home is 0. Together the two cover
     * every offer stored with a boolean home flag.
     */
    public static OfferList getListLevelOfferList(Context context)
    {
        OfferList rList = new OfferList();
        String[] selectOffers = {COLUMN_KEY,
                COLUMN_TITLE,
                COLUMN_LOGO,
                COLUMN_TEXT,
                COLUMN_TEXT_REGISTERED1,
                COLUMN_TEXT_REGISTERED2,
                COLUMN_ENDTIME,
                COLUMN_REGISTRATION,
                COLUMN_REGISTERED,
                COLUMN_RANK,
                COLUMN_HOME
        };
        String whereClause = COLUMN_HOME + " = 0" ;

        // acess sqlite db
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        database.beginTransaction();
        // important: begins and ends must match!
        Cursor cursor = database.query(TABLE_OFFER,
                selectOffers,
                whereClause,
                null,
                null,
                null,
                null);

        cursor.moveToFirst();
        while (cursor.isAfterLast() == false)
        {
            Offer offer = new Offer();
            int col = 0;
            offer.key = cursor.getLong(col++);
            offer.title = cursor.getString(col++);
            offer.logo = cursor.getString(col++);
            offer.text = cursor.getString(col++);
            offer.textRegistered1 = cursor.getString(col++);
            offer.textRegistered2 = cursor.getString(col++);
            offer.endtime = cursor.getString(col++);
            offer.registration = (cursor.getInt(col++) > 0) ? true : false;
            offer.registered = (cursor.getInt(col++) > 0) ? true : false;
            offer.rank = cursor.getInt(col++);
            offer.home = (cursor.getInt(col++) > 0) ? true : false;

            rList.offers.add(offer);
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
     * Replaces the stored offers only when the incoming ID differs from the stored one. With 42
     * stored and 42 incoming, nothing is written. With 42 stored and 57 incoming, the list row is
     * deleted, then list row 57 and one offer row per entry are inserted. With an empty table (0
     * stored), the delete is skipped and the rows are inserted directly. An incoming ID of 0
     * against an empty table counts as a match, so nothing is written.
     */
    public static  void insertOfferList(Context context, OfferList oList)
    {
        // oList.offers must not be null, because its size is read before any other step.
        Log.d(TAG, "insertOfferList called - offers size=" + oList.offers.size());
        // check if ticks differ - if so, delete local table entries and update
        boolean dataUpdated = true;
        long rTicks = getTicks(context);
        if (rTicks == oList.ID)
        {
            dataUpdated = false;
            Log.d(TAG, "data not updated");
        }
        else if (rTicks != 0) // entries in local db
        {
            // delete local db content
            // acess sqlite db
            AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
            // The delete touches only the list table and runs outside any transaction. Removing
            // the old offer rows is left to the ON DELETE CASCADE declared on idList.
            SQLiteDatabase database = dbWrapper.openDatabase();
            // execute delete from offerList
            String deleteOfferList = "delete from " + TABLE_OFFERLIST;
            database.execSQL(deleteOfferList);
            dbWrapper.closeDatabase();
            Log.d(TAG, "table deleted offerList");
        }

        if (dataUpdated) {

            Log.d(TAG, "data updated");

            // acess sqlite db
            AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase database = dbWrapper.openDatabase();
            // The list row and all offer rows are inserted in one transaction and committed
            // together at the end.
            database.beginTransaction();

            // insert offerList item with ticks
            ContentValues values = new ContentValues();
            // The list's ID becomes the stored version that the next getTicks call returns.
            values.put(COLUMN_ID, oList.ID);
            database.insert(TABLE_OFFERLIST, "null", values);

            // insert offer items
            for (Offer o : oList.offers)
            {
                values = new ContentValues();
                // key is the primary key of the offer table, so each offer in the list needs a
                // distinct key.
                values.put(COLUMN_KEY, o.key);
                values.put(COLUMN_TITLE, o.title);
                values.put(COLUMN_LOGO, o.logo);
                values.put(COLUMN_TEXT, o.text);
                values.put(COLUMN_TEXT_REGISTERED1, o.textRegistered1);
                values.put(COLUMN_TEXT_REGISTERED2, o.textRegistered2);
                values.put(COLUMN_ENDTIME, o.endtime);
                // Booleans go in as 1 or 0, which matches the > 0 checks in the read methods and
                // the home = 1 and home = 0 filters.
                values.put(COLUMN_REGISTRATION, o.registration);
                values.put(COLUMN_REGISTERED, o.registered);
                values.put(COLUMN_HOME, o.home);
                values.put(COLUMN_RANK, o.rank);
                // Points each offer row at the list row inserted above.
                values.put(COLUMN_ID_LIST, oList.ID);
                database.insert(TABLE_OFFER, "null", values);
            }

            database.setTransactionSuccessful();
            database.endTransaction();
            dbWrapper.closeDatabase();
        }
    }

    /**
     * Sets registered to 1 on the offer whose key equals offerKey; if no row has that key, nothing
     * changes. The flag exists only in the local row. A later insertOfferList that writes a new
     * version inserts offer rows carrying the registered value from the incoming list.
     */
    public static void acceptOffer(Context context, long offerKey)
    {
        AMDatabaseWrapper dbWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = dbWrapper.openDatabase();
        database.beginTransaction();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_REGISTERED, 1);
        // offerKey is a long, so concatenating it produces a plain numeric where clause.
        database.update(TABLE_OFFER, cv, COLUMN_KEY + " = " + offerKey, null);
        database.setTransactionSuccessful();
        database.endTransaction();
        dbWrapper.closeDatabase();
    }
}
