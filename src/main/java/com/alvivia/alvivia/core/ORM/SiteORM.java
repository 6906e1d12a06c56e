/*
 * Caches ranked lists of sites in SQLite across three tables. siteInfo holds each site once by its
 * key. siteList holds at most one row per (category, subcategory) pair, and its id acts as a
 * version value. link ties sites to a list with a rank. The pair (-1,-1) holds favourites, (0,0)
 * holds last-searched sites, and other pairs hold per-category lists. Each insert method compares
 * the stored id from getTicks with the new list's ID and writes only when they differ; each reader
 * joins link to siteInfo ordered by rank, opening and closing the database through
 * AMDatabaseWrapper.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.Site;
import com.alvivia.alvivia.core.models.SiteList;

public class SiteORM {

    /**
     * Join table: one row per site per list, with the site's position in that list kept in rank.
     */
    public static final String TABLE_LINK = "link";
    public static final String COLUMN_ID_INFO = "idInfo";
    public static final String COLUMN_ID_CATEGORY = "idCategory";
    public static final String COLUMN_ID_SUBCATEGORY = "idSubcategory";
    public static final String COLUMN_RANK = "rank";

    /**
     * Site details stored once per key and shared by every list that links to the site.
     */
    public static final String TABLE_SITE_INFO = "siteInfo";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LNG = "lng";
    public static final String COLUMN_LOGO = "logo";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_SUBCATEGORY = "subcategory";

    /**
     * One row per stored list, holding the id compared by the insert methods to decide whether a
     * list has changed.
     */
    public static final String TABLE_SITE_LIST = "siteList";
    // siteList columns: COLUMN_ID, COLUMN_CATEGORY, COLUMN_SUBCATEGORY
    public static final String COLUMN_ID = "id";

    // SQL TABLE CREATION
    public static final String SQL_CREATE_TABLE_LINK =
            " CREATE TABLE " + TABLE_LINK + "( " +
            "" + COLUMN_ID_INFO + " INTEGER, " +
            "" + COLUMN_ID_CATEGORY + " INTEGER, " +
            "" + COLUMN_ID_SUBCATEGORY + " INTEGER, " +
            "" + COLUMN_RANK + " INTEGER, " +
            "PRIMARY KEY (" + COLUMN_ID_INFO + "," + COLUMN_ID_CATEGORY + "," + COLUMN_ID_SUBCATEGORY + ")," +
            "FOREIGN KEY (" + COLUMN_ID_INFO + ") REFERENCES " + TABLE_SITE_INFO + "(" + COLUMN_KEY + ") , " +
            "FOREIGN KEY (" + COLUMN_ID_CATEGORY + "," + COLUMN_ID_SUBCATEGORY + ") REFERENCES " + TABLE_SITE_LIST + "(" + COLUMN_CATEGORY + "," + COLUMN_SUBCATEGORY + ") ON DELETE CASCADE " + // delete cascade removes the links of a list when deleting it from siteList
            "); ";


    /**
     * key is the INTEGER PRIMARY KEY, so a second insert with the same key fails; the insert
     * methods update first for that reason.
     */
    public static final String SQL_CREATE_TABLE_SITE_INFO =
            " CREATE TABLE " + TABLE_SITE_INFO + "( " +
                    "" + COLUMN_KEY + " INTEGER PRIMARY KEY, " +
                    "" + COLUMN_LAT + " REAL, " +
                    "" + COLUMN_LNG + " REAL, " +
                    "" + COLUMN_LOGO + " TEXT, " +
                    "" + COLUMN_NAME + " TEXT, " +
                    "" + COLUMN_CATEGORY + " INTEGER, " +
                    "" + COLUMN_SUBCATEGORY + " INTEGER  " +
                    ");";

    /**
     * The primary key is the pair, not id, so each pair can hold only one list; the insert methods
     * delete the old row before adding a new one.
     */
    public static final String SQL_CREATE_TABLE_SITE_LIST =
            " CREATE TABLE " + TABLE_SITE_LIST + "( " +
                    "" + COLUMN_ID + " INTEGER, " +
                    "" + COLUMN_CATEGORY + " INTEGER, " +
                    "" + COLUMN_SUBCATEGORY + " INTEGER, " +
                    "PRIMARY KEY (" + COLUMN_CATEGORY + "," + COLUMN_SUBCATEGORY + ")" +
                    " );";

    /**
     * The drop statements use IF EXISTS, so they run without error on a database where the tables
     * were never created.
     */
    public static final String SQL_DROP_TABLE_LINK =
            "DROP TABLE IF EXISTS " + TABLE_LINK;

    public static final String SQL_DROP_TABLE_SITE_INFO =
            "DROP TABLE IF EXISTS " + TABLE_SITE_INFO;

    public static final String SQL_DROP_TABLE_SITE_LIST =
            "DROP TABLE IF EXISTS " + TABLE_SITE_LIST;

    /**
     * Returns the id stored for the pair, or 0 when no row exists. A null argument is concatenated
     * as the text null, and "= null" matches no row in SQL, so it also yields 0.
     */
    public static long getTicks(Context context, Long category, Long subcategory) {
        long ticks = 0L;

        String query = "SELECT " + COLUMN_ID + " FROM " + TABLE_SITE_LIST + " WHERE " + COLUMN_CATEGORY + " = " + category + " AND " + COLUMN_SUBCATEGORY + " = " + subcategory;

        AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = databaseWrapper.openDatabase();

        Cursor cursor = db.rawQuery(query, null);

        // The (category, subcategory) primary key allows at most one matching row, so reading only
        // the first row is enough.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ticks = cursor.getLong(0);
        }
        cursor.close();
        databaseWrapper.closeDatabase();
        return ticks;
    }

    /**
     * Reads the list stored under the pair (-1,-1), in the order its sites were inserted, since
     * rank counts up from 0 in that order.
     */
    public static SiteList getSiteListFavourites(Context context) {

        String SELECT_QUERY = "SELECT key, lat, lng, logo, name, t2.category, t2.subcategory FROM link t1 INNER JOIN siteInfo t2 ON t1.idInfo = t2.key WHERE t1.idCategory = -1 AND t1.idSubcategory = -1 ORDER BY t1.rank";

        SiteList siteList = new SiteList();
        AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = databaseWrapper.openDatabase();

        // The read runs inside a transaction that is always marked successful; it writes nothing.
        db.beginTransaction();

        Cursor cursor = db.rawQuery(SELECT_QUERY, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty SiteList is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // i walks the SELECT columns in order (key, lat, lng, logo, name, category,
            // subcategory); changing the SELECT column order requires changing these reads to
            // match.
            int i = 0;
            Site site = new Site();
            site.key = cursor.getLong(i++);
            site.lat = cursor.getDouble(i++);
            site.lng = cursor.getDouble(i++);
            site.logoimageurl = cursor.getString(i++);
            site.name = cursor.getString(i++);
            site.category = cursor.getInt(i++);
            site.subcategory = cursor.getInt(i++);
            siteList.sites.add(site);
            cursor.moveToNext();
        }
        cursor.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        databaseWrapper.closeDatabase();

        return siteList;
    }

    /**
     * Reads the (0,0) list but keeps only sites whose siteInfo row has the given category and
     * subcategory. Those siteInfo values are whatever the most recent insert for that key wrote,
     * so a later insertSiteListRecent can change which sites match here.
     */
    public static SiteList getSiteListLastSearchedForCategory(Context context, Long category, Long subcategory) {

        String SELECT_QUERY = "SELECT key, lat, lng, logo, name, t2.category, t2.subcategory FROM link t1 INNER JOIN siteInfo t2 ON t1.idInfo = t2.key WHERE t1.idCategory = 0 AND t1.idSubcategory = 0 AND t2.category = " + category + " AND t2.subcategory = " + subcategory + " ORDER BY t1.rank";

        SiteList siteList = new SiteList();
        AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = databaseWrapper.openDatabase();

        db.beginTransaction();

        Cursor cursor = db.rawQuery(SELECT_QUERY, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int i = 0;
            Site site = new Site();
            site.key = cursor.getLong(i++);
            site.lat = cursor.getDouble(i++);
            site.lng = cursor.getDouble(i++);
            site.logoimageurl = cursor.getString(i++);
            site.name = cursor.getString(i++);
            site.category = cursor.getInt(i++);
            site.subcategory = cursor.getInt(i++);
            siteList.sites.add(site);
            cursor.moveToNext();
        }
        cursor.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        databaseWrapper.closeDatabase();

        return siteList;
    }

    /**
     * Returns every site in the (0,0) list, whatever its stored category.
     */
    public static SiteList getSiteListLastSearched(Context context) {

        String SELECT_QUERY = "SELECT key, lat, lng, logo, name, t2.category, t2.subcategory FROM link t1 INNER JOIN siteInfo t2 ON t1.idInfo = t2.key WHERE t1.idCategory = 0 AND t1.idSubcategory = 0 ORDER BY t1.rank";

        SiteList siteList = new SiteList();
        AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = databaseWrapper.openDatabase();

        db.beginTransaction();

        Cursor cursor = db.rawQuery(SELECT_QUERY, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int i = 0;
            Site site = new Site();
            site.key = cursor.getLong(i++);
            site.lat = cursor.getDouble(i++);
            site.lng = cursor.getDouble(i++);
            site.logoimageurl = cursor.getString(i++);
            site.name = cursor.getString(i++);
            site.category = cursor.getInt(i++);
            site.subcategory = cursor.getInt(i++);
            siteList.sites.add(site);
            cursor.moveToNext();
        }
        cursor.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        databaseWrapper.closeDatabase();

        return siteList;
    }

    /**
     * Works for any pair, including the reserved (-1,-1) and (0,0); with both set to -1 it returns
     * the same rows as getSiteListFavourites.
     */
    public static SiteList getSiteListRecent(Context context, Long category, Long subcategory) {

        String SELECT_QUERY = "SELECT key, lat, lng, logo, name, t2.category, t2.subcategory FROM siteInfo t2 INNER JOIN link t1 ON t1.idInfo = t2.key WHERE t1.idCategory = " + category + " AND t1.idSubcategory = " + subcategory + " ORDER BY t1.rank";

        SiteList siteList = new SiteList();
        AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = databaseWrapper.openDatabase();

        db.beginTransaction();

        Cursor cursor = db.rawQuery(SELECT_QUERY, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int i = 0;
            Site site = new Site();
            site.key = cursor.getLong(i++);
            site.lat = cursor.getDouble(i++);
            site.lng = cursor.getDouble(i++);
            site.logoimageurl = cursor.getString(i++);
            site.name = cursor.getString(i++);
            site.category = cursor.getInt(i++);
            site.subcategory = cursor.getInt(i++);
            siteList.sites.add(site);
            cursor.moveToNext();
        }
        cursor.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        databaseWrapper.closeDatabase();

        return siteList;
    }

    /**
     * Example: stored id 5 with new ID 5 writes nothing; stored 5 with new ID 7 deletes the old
     * list and inserts the new one; no stored row (0) inserts without deleting. A new ID of 0 with
     * no stored row also counts as unchanged, since getTicks returns 0 for a missing row.
     */
    public static void insertSiteListFavourites(Context context, SiteList newSiteList) {

        long ticks = getTicks(context, -1L, -1L);
        boolean dataUpdated = true;

        if (ticks == newSiteList.ID) {
            dataUpdated = false;
        } else if (ticks != 0L) {
            AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase db = databaseWrapper.openDatabase();
            // Removes only the siteList row; the link rows depend on the cascade declared in the
            // link table, and siteInfo rows are left in place for other lists.
            db.execSQL("delete from " + TABLE_SITE_LIST +
                               " where " + COLUMN_CATEGORY + " = -1 and " + COLUMN_SUBCATEGORY + " = -1 ");
            databaseWrapper.closeDatabase();
        }

        if (dataUpdated) {
            AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase db = databaseWrapper.openDatabase();

            // table SiteList - record for combination of category and subcategory - category = -1 and subcategory = -1, and given value of ticks
            ContentValues values = new ContentValues();
            // Storing the new ID here makes the next call with the same ID skip all writes.
            values.put(COLUMN_ID, newSiteList.ID);
            values.put(COLUMN_CATEGORY, -1L);
            values.put(COLUMN_SUBCATEGORY, -1L);
            db.insert(TABLE_SITE_LIST, "null", values);

            // tables sites
            // for each record in newSiteList
            // newRank - counter for adding rank in link
            int newRank = 0;

            // newRank follows the position in newSiteList.sites, so the third site gets rank 2 and
            // readers return the sites in this order.
            for (Site site : newSiteList.sites) {
                // update each site from newSiteList in table siteInfo, or insert it if it doesn't exist yet
                ContentValues siteInfoValues = new ContentValues();
                siteInfoValues.put(COLUMN_KEY, site.key);
                siteInfoValues.put(COLUMN_LAT, site.lat);
                siteInfoValues.put(COLUMN_LNG, site.lng);
                siteInfoValues.put(COLUMN_LOGO, site.logoimageurl);
                siteInfoValues.put(COLUMN_NAME, site.name);
                siteInfoValues.put(COLUMN_CATEGORY, site.category);
                siteInfoValues.put(COLUMN_SUBCATEGORY, site.subcategory);
                // update returns the number of rows changed; 0 means no site with this key exists
                // yet, so it is inserted instead.
                if (db.update(TABLE_SITE_INFO, siteInfoValues, COLUMN_KEY + " = " + site.key, null) == 0) {
                    db.insert(TABLE_SITE_INFO, "null", siteInfoValues);
                }
                // insert into table link the site with its rank in this list
                ContentValues linkValues = new ContentValues();
                linkValues.put(COLUMN_ID_INFO, site.key);
                linkValues.put(COLUMN_ID_CATEGORY, -1L);
                linkValues.put(COLUMN_ID_SUBCATEGORY, -1L);
                linkValues.put(COLUMN_RANK, newRank);
                // The link primary key is (idInfo, idCategory, idSubcategory), so a key that
                // appears twice in one list fails on its second insert; SQLiteDatabase.insert
                // returns -1 then, and only the first rank is kept.
                db.insert(TABLE_LINK, "null", linkValues);
                newRank++;
            }
            databaseWrapper.closeDatabase();
        }
    }

    /**
     * Same check-delete-insert flow as insertSiteListFavourites, but for a caller-given pair, and
     * the siteInfo category columns are taken from the parameters rather than from each site.
     */
    public static void insertSiteListRecent(Context context, SiteList newSiteList, Long category, Long subcategory) {

        long ticks = getTicks(context, category, subcategory);
        boolean dataUpdated;

        // Unlike the other two insert methods, dataUpdated is set in both branches here instead of
        // starting as true.
        if (ticks == newSiteList.ID) {
            dataUpdated = false;
        } else {
            dataUpdated = true;
            if (ticks != 0L) {
                AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
                SQLiteDatabase db = databaseWrapper.openDatabase();
                // Clears the previous list for this pair before the new siteList row is inserted,
                // which would otherwise clash with the (category, subcategory) primary key.
                db.execSQL("delete from " + TABLE_SITE_LIST +
                                   " where " + COLUMN_CATEGORY + " = " + category + " and " + COLUMN_SUBCATEGORY + " = " + subcategory + " ");
                databaseWrapper.closeDatabase();
            }
        }

        if (dataUpdated) {
            AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase db = databaseWrapper.openDatabase();

            // table SiteList - record for the given combination of category and subcategory, and given value of ticks
            ContentValues values = new ContentValues();
            // The siteList row is written before any link rows, because link declares a foreign
            // key to the (category, subcategory) pair.
            values.put(COLUMN_ID, newSiteList.ID);
            values.put(COLUMN_CATEGORY, category);
            values.put(COLUMN_SUBCATEGORY, subcategory);
            db.insert(TABLE_SITE_LIST, "null", values);

            // tables sites
            // for each record in newSiteList
            // newRank - counter for adding rank in link
            int newRank = 0;

            // Sites are written one by one with no enclosing transaction, so each update or insert
            // is committed separately.
            for (Site site : newSiteList.sites) {
                // update each site from newSiteList in table siteInfo, or insert it if it doesn't exist yet
                ContentValues siteInfoValues = new ContentValues();
                siteInfoValues.put(COLUMN_KEY, site.key);
                siteInfoValues.put(COLUMN_LAT, site.lat);
                siteInfoValues.put(COLUMN_LNG, site.lng);
                siteInfoValues.put(COLUMN_LOGO, site.logoimageurl);
                siteInfoValues.put(COLUMN_NAME, site.name);
                // Overwrites the site's stored category with this list's pair, so a site shared
                // with another list takes the values of whichever insert ran last.
                siteInfoValues.put(COLUMN_CATEGORY, category);
                siteInfoValues.put(COLUMN_SUBCATEGORY, subcategory);
                if (db.update(TABLE_SITE_INFO, siteInfoValues, COLUMN_KEY + " = " + site.key, null) == 0) {
                    db.insert(TABLE_SITE_INFO, "null", siteInfoValues);
                }
                // insert into table link the site with its rank in this list
                ContentValues linkValues = new ContentValues();
                linkValues.put(COLUMN_ID_INFO, site.key);
                // The link rows carry the caller's pair, matching the siteList row inserted above,
                // so getSiteListRecent with the same pair finds them.
                linkValues.put(COLUMN_ID_CATEGORY, category);
                linkValues.put(COLUMN_ID_SUBCATEGORY, subcategory);
                linkValues.put(COLUMN_RANK, newRank);
                db.insert(TABLE_LINK, "null", linkValues);
                newRank++;
            }
            databaseWrapper.closeDatabase();
        }
    }

    /**
     * Same flow as insertSiteListFavourites, applied to the last-searched list under the reserved
     * pair (0,0).
     */
    public static void insertSiteListLastSearched(Context context, SiteList newSiteList) {

        long ticks = getTicks(context, 0L, 0L);
        boolean dataUpdated = true;

        // getTicks opens and closes the database on its own, so this check and the writes below
        // run under separate opens.
        if (ticks == newSiteList.ID) {
            dataUpdated = false;
        } else if (ticks != 0L) {
            AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase db = databaseWrapper.openDatabase();
            // Deletes the previous (0,0) row so the insert below does not clash with the siteList
            // primary key.
            db.execSQL("delete from " + TABLE_SITE_LIST +
                       " where " + COLUMN_CATEGORY + " = 0 and " + COLUMN_SUBCATEGORY + " = 0 ");
            databaseWrapper.closeDatabase();
        }

        if (dataUpdated) {
            AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase db = databaseWrapper.openDatabase();

            // table SiteList - record for combination of category and subcategory - category = 0 and subcategory = 0, and given value of ticks
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, newSiteList.ID);
            values.put(COLUMN_CATEGORY, 0L);
            values.put(COLUMN_SUBCATEGORY, 0L);
            db.insert(TABLE_SITE_LIST, "null", values);

            // tables sites
            // for each record in newSiteList
            // newRank - counter for adding rank in link
            int newRank = 0;

            for (Site site : newSiteList.sites) {
                // update each site from newSiteList in table siteInfo, or insert it if it doesn't exist yet
                ContentValues siteInfoValues = new ContentValues();
                siteInfoValues.put(COLUMN_KEY, site.key);
                siteInfoValues.put(COLUMN_LAT, site.lat);
                siteInfoValues.put(COLUMN_LNG, site.lng);
                siteInfoValues.put(COLUMN_LOGO, site.logoimageurl);
                siteInfoValues.put(COLUMN_NAME, site.name);
                // Keeps each site's own category, which getSiteListLastSearchedForCategory later
                // filters on.
                siteInfoValues.put(COLUMN_CATEGORY, site.category);
                siteInfoValues.put(COLUMN_SUBCATEGORY, site.subcategory);
                if (db.update(TABLE_SITE_INFO, siteInfoValues, COLUMN_KEY + " = " + site.key, null) == 0) {
                    db.insert(TABLE_SITE_INFO, "null", siteInfoValues);
                }
                // insert into table link the site with its rank in this list
                ContentValues linkValues = new ContentValues();
                linkValues.put(COLUMN_ID_INFO, site.key);
                linkValues.put(COLUMN_ID_CATEGORY, 0L);
                linkValues.put(COLUMN_ID_SUBCATEGORY, 0L);
                linkValues.put(COLUMN_RANK, newRank);
                // Links each site to the (0,0) list; getSiteListLastSearched and
                // getSiteListLastSearchedForCategory read these rows ordered by the rank set here.
                db.insert(TABLE_LINK, "null", linkValues);
                newRank++;
            }
            databaseWrapper.closeDatabase();
        }
    }

}
