/*
 * Keeps favourite sites as an ordered list of site ids in SQLite, stamped with a list id.
 * insertFavouriteList compares the stored stamp read by getTicks with the new list's ID and, only
 * when they differ, deletes the old stamp row and writes the new stamp plus one row per site id,
 * ranked by position. getFavouriteList returns the site ids sorted by that rank. Favourite rows
 * reference the stamp row through a foreign key declared ON DELETE CASCADE.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.Favourite;
import com.alvivia.alvivia.core.models.FavouriteList;

public class FavouriteORM {
    /* tables */

    public static final String TABLE_FAVOURITELIST = "favouriteList";
    public static final String TABLE_FAVOURITE = "favourite";

    /* columns */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SITEID = "siteId";
    public static final String COLUMN_RANK= "rank";
    public static final String COLUMN_ID_FAVOURITE = "idFavourite";

    /* SQL queries */

    public static final String SQL_CREATE_TABLE_FAVOURITELIST =
            " CREATE TABLE "
                    + TABLE_FAVOURITELIST + "( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY " /* unique timestamp */
                    + " " /* close brackets */
                    + ");";

    public static final String SQL_CREATE_TABLE_FAVOURITE =
            " CREATE TABLE "
                    + TABLE_FAVOURITE + "( "
                    + COLUMN_SITEID + " INTEGER PRIMARY KEY, " /* siteID from server */
                    + COLUMN_RANK +" INTEGER, "
                    + COLUMN_ID_FAVOURITE + " INTEGER, " /* ID of global list */
                    + "FOREIGN KEY (" + COLUMN_ID_FAVOURITE + ") REFERENCES "
                    + TABLE_FAVOURITELIST
                    + "(" + COLUMN_ID + ") ON DELETE CASCADE "
                    + ");";

    public static final String SQL_DROP_TABLE_FAVOURITELIST =
            "DROP TABLE IF EXISTS " + TABLE_FAVOURITELIST;

    public static final String SQL_DROP_TABLE_FAVOURITE =
            "DROP TABLE IF EXISTS " + TABLE_FAVOURITE;

    /* public functions */

    public static long getTicks(Context context) {

        // Stays 0 when no stamp row exists, which insertFavouriteList reads as "nothing stored".
        long ticks = 0;

        /* get database */
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = wrapper.openDatabase();

        Cursor cursor = database.rawQuery("SELECT "
                    + COLUMN_ID
                    + " FROM " + TABLE_FAVOURITELIST,
                null);

        // Only the first row is read; the old stamp row is deleted before a new one is inserted.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            ticks = cursor.getLong(0);
        }

        /* cleanup */
        cursor.close();
        wrapper.closeDatabase();

        return ticks;
    }

    public static FavouriteList getFavouriteList(Context context) {

        /* favourites to be loaded */
        FavouriteList favouriteList = new FavouriteList();
        Favourite favourite;
        Cursor cursor;

        /* set columns that should be loaded */
        String[] columns = {
                COLUMN_SITEID,
                COLUMN_RANK,
                COLUMN_ID_FAVOURITE
        };

        /* get database */
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = wrapper.openDatabase();


        /* get cursor */
        database.beginTransaction();

        // Ordering by rank returns sites in the order of the list last inserted.
        cursor = database.query(
                TABLE_FAVOURITE, /* table */
                columns, /* columns */
                null, /* where */
                null, /* where args */
                null, /* group by */
                null, /* having */
                COLUMN_RANK); /* order by */

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            /* read out favourite values */
            favourite = new Favourite();

            favourite.siteID = cursor.getLong(0);
            // The rank is read, but only the site id is added to the returned list.
            favourite.rank = cursor.getInt(1);

            cursor.moveToNext();

            favouriteList.favourites.add(Long.valueOf(favourite.siteID));


        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        wrapper.closeDatabase();



        return favouriteList;
    }

    public static void insertFavouriteList(Context context, FavouriteList newFavouriteList) {

        /* get ticks */
        long ticks = getTicks(context);
        int rank = 0;


        boolean dataUpdated = true;

        /* check if data are up to date */
        if (ticks == newFavouriteList.ID) {
            dataUpdated = false;
        } else {

            /* delete old data */
            if(ticks != 0) {

                /* get database */
                AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
                SQLiteDatabase database = wrapper.openDatabase();

                /* remove old global data (cascades to rest of data) */
                String query =
                        "delete from " + TABLE_FAVOURITELIST;

                // Runs outside the insert transaction below, so it is committed separately from
                // the new rows.
                database.execSQL(query);


                /* cleanup */
                wrapper.closeDatabase();
            }
        }

        if (dataUpdated) {

            /* get database */
            AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase database = wrapper.openDatabase();

            /* build global data */
            database.beginTransaction();

            /* insert unique timestamp */
            ContentValues globalContent = new ContentValues();
            globalContent.put(COLUMN_ID, newFavouriteList.ID);
            database.insert(TABLE_FAVOURITELIST, "null", globalContent);

            /* for each favourite */
            for (Number fav : newFavouriteList.favourites) {

                /* insert favourite data */
                ContentValues favouriteContent = new ContentValues();

                // Each element is a Number and is stored through its intValue.
                favouriteContent.put(COLUMN_SITEID, fav.intValue());
                // Rank is the list position: favourites [7, 3, 9] get ranks 0, 1 and 2, and read
                // back in that order.
                favouriteContent.put(COLUMN_RANK, rank++);
                favouriteContent.put(COLUMN_ID_FAVOURITE, newFavouriteList.ID);

                database.insert(TABLE_FAVOURITE, "null", favouriteContent);
            }

            database.setTransactionSuccessful();
            database.endTransaction();

            /* cleanup */
            wrapper.closeDatabase();
        }

    }
}
