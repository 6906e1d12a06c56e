/*
 * Defines the SQLite schema for a main and a filtered category tree, and reads and writes the main
 * tree. Each tree hangs off a one-row list table whose id acts as a version stamp: category rows
 * point at that row, subcategory rows point at their category's key, and both foreign keys are
 * declared ON DELETE CASCADE. insertCategoryList compares the stamp read by getTicks with the
 * incoming list's ID and rewrites the tables only when they differ. getCategoryList rebuilds the
 * whole tree sorted by rank, while getSearchedCategoryList keeps only categories and subcategories
 * reached through siteInfo rows joined to link rows whose idCategory and idSubcategory are both 0.
 * On the normal path each method that opens the database through AMDatabaseWrapper closes it
 * before returning.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.Category;
import com.alvivia.alvivia.core.models.CategoryList;

public class CategoryORM {

    /* tables */

    public static final String TABLE_CATEGORYLIST = "categoryList";
    public static final String TABLE_CATEGORY = "category";
    /**
     * The filtered tables mirror the main ones column for column; no method in this class reads or
     * writes them, only their create and drop statements are defined here.
     */
    public static final String TABLE_FILTEREDCATEGORYLIST = "filteredCategoryList";
    public static final String TABLE_FILTEREDCATEGORY = "filteredCategory";
    public static final String TABLE_SUBCATEGORY = "subcategory";
    public static final String TABLE_FILTEREDSUBCATEGORY = "filteredSubcategory";

    /* columns */
    public static final String COLUMN_ID = "id";
    /**
     * Holds the server id and is the primary key of the category and subcategory tables, so a
     * given key can occupy only one row per table.
     */
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_ID_LIST = "idList";
    public static final String COLUMN_ID_CATEGORY = "idCategory";
    public static final String COLUMN_LOGO = "logo";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_RANK = "rank";

    /* SQL queries */

    public static final String SQL_CREATE_TABLE_CATEGORYLIST =
            " CREATE TABLE "
                    + TABLE_CATEGORYLIST + "( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY " /* unique timestamp */
                    + " " /* close brackets */
                    + ");";

    /**
     * Because key is the table's primary key rather than a pair with idList, a category key cannot
     * be stored twice even under different list ids. rank is NOT NULL, and insertCategoryList
     * always supplies it from its position counter.
     */
    public static final String SQL_CREATE_TABLE_CATEGORY =
            " CREATE TABLE "
                    + TABLE_CATEGORY + "( "
                    + COLUMN_KEY + " INTEGER PRIMARY KEY, " /* id from server */
                    + COLUMN_LOGO + " TEXT, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_RANK + " INTEGER NOT NULL, "
                    + COLUMN_ID_LIST + " INTEGER, " /* idList */
                    + "FOREIGN KEY (" + COLUMN_ID_LIST + ") REFERENCES "
                    + TABLE_CATEGORYLIST
                    + "(" + COLUMN_ID + ") ON DELETE CASCADE "
                    + ");";

    public static final String SQL_CREATE_TABLE_FILTEREDCATEGORYLIST =
            " CREATE TABLE "
                    + TABLE_FILTEREDCATEGORYLIST + "( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY " /* unique timestamp */
                    + " " /* close brackets */
                    + ");";

    public static final String SQL_CREATE_TABLE_FILTEREDCATEGORY =
            " CREATE TABLE "
                    + TABLE_FILTEREDCATEGORY + "( "
                    + COLUMN_KEY + " INTEGER PRIMARY KEY, " /* id from server */
                    + COLUMN_LOGO + " TEXT, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_RANK + " INTEGER NOT NULL, "
                    + COLUMN_ID_LIST + " INTEGER, " /* idList */
                    + "FOREIGN KEY (" + COLUMN_ID_LIST + ") REFERENCES "
                    + TABLE_FILTEREDCATEGORYLIST
                    + "(" + COLUMN_ID + ") ON DELETE CASCADE "
                    + ");";

    /**
     * Subcategories hang off category.key, not off the list table, so they are removed by the
     * cascade from their parent category row.
     */
    public static final String SQL_CREATE_TABLE_SUBCATEGORY =
            " CREATE TABLE "
                    + TABLE_SUBCATEGORY + "( "
                    + COLUMN_KEY + " INTEGER PRIMARY KEY, " /* id from server */
                    + COLUMN_LOGO + " TEXT, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_RANK + " INTEGER NOT NULL, "
                    + COLUMN_ID_CATEGORY + " INTEGER, " /* idCategory */
                    + "FOREIGN KEY (" + COLUMN_ID_CATEGORY + ") REFERENCES "
                    + TABLE_CATEGORY
                    + "(" + COLUMN_KEY + ") ON DELETE CASCADE "
                    + ");";

    public static final String SQL_CREATE_TABLE_FILTEREDSUBCATEGORY =
            " CREATE TABLE "
                    + TABLE_FILTEREDSUBCATEGORY + "( "
                    + COLUMN_KEY + " INTEGER PRIMARY KEY, " /* id from server */
                    + COLUMN_LOGO + " TEXT, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_RANK + " INTEGER NOT NULL, "
                    + COLUMN_ID_CATEGORY + " INTEGER, " /* idCategory */
                    + "FOREIGN KEY (" + COLUMN_ID_CATEGORY + ") REFERENCES "
                    + TABLE_FILTEREDCATEGORY
                    + "(" + COLUMN_KEY + ") ON DELETE CASCADE "
                    + ");";

    /**
     * IF EXISTS lets these run against a database where the table was never created without
     * raising an error.
     */
    public static final String SQL_DROP_TABLE_CATEGORYLIST =
            "DROP TABLE IF EXISTS " + TABLE_CATEGORYLIST;

    public static final String SQL_DROP_TABLE_CATEGORY =
            "DROP TABLE IF EXISTS " + TABLE_CATEGORY;

    public static final String SQL_DROP_TABLE_FILTEREDCATEGORYLIST =
            "DROP TABLE IF EXISTS " + TABLE_FILTEREDCATEGORYLIST;

    public static final String SQL_DROP_TABLE_FILTEREDCATEGORY =
            "DROP TABLE IF EXISTS " + TABLE_FILTEREDCATEGORY;

    public static final String SQL_DROP_TABLE_SUBCATEGORY =
            "DROP TABLE IF EXISTS " + TABLE_SUBCATEGORY;

    public static final String SQL_DROP_TABLE_FILTEREDSUBCATEGORY =
            "DROP TABLE IF EXISTS " + TABLE_FILTEREDSUBCATEGORY;

    /* public functions */

    public static long getTicks(Context context, String tableName) {

        // Stays 0 when the table has no row; insertCategoryList treats 0 as "nothing stored yet".
        long ticks = 0;

        /* get database */
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = wrapper.openDatabase();

        // tableName is concatenated into the SQL, so callers must pass one of the table-name
        // constants.
        Cursor cursor = database.rawQuery("SELECT "
                    + COLUMN_ID
                    + " FROM " + tableName,
                null);

        // Only the first row is read; insertCategoryList deletes the old stamp row before
        // inserting a new one, so the list table keeps at most one stamp.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            ticks = cursor.getLong(0);
        }

        /* cleanup */
        cursor.close();
        wrapper.closeDatabase();

        return ticks;
    }

    /**
     * Builds a CategoryList from the category tables restricted to sites that have a link row with
     * idCategory = 0 and idSubcategory = 0. No ORDER BY is given, so unlike getCategoryList the
     * result is not sorted by rank.
     */
    public static CategoryList getSearchedCategoryList(Context context) {

        /* categories to be loaded */
        CategoryList searchedCategoryList = new CategoryList();
        Category category;
        Category subCategory;
        Cursor cursor;
        Cursor subcategoryCursor;


        /* get database */
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = wrapper.openDatabase();


        /* get cursor */
        database.beginTransaction();

        // DISTINCT collapses the duplicates the joins produce: a category matched by three
        // siteInfo rows, each with a qualifying link, is returned once rather than three times.
        cursor = database.rawQuery("SELECT DISTINCT " + TABLE_CATEGORY + "." + COLUMN_KEY + ", "
                        +TABLE_CATEGORY + "." + COLUMN_LOGO + ", "
                        +TABLE_CATEGORY + "." + COLUMN_NAME + ", "
                        +TABLE_CATEGORY + "." + COLUMN_RANK + " from "
                        +TABLE_CATEGORY + " JOIN "
                        +"siteInfo" + " ON "
                        +TABLE_CATEGORY + "." + COLUMN_KEY + " = "
                        +"siteInfo" + "." + "category" + " JOIN "
                        +"link" + " ON "
                        +"link" + "." + "idInfo" + " = "
                        +"siteInfo" + "." + "key"
                        + " where "+"link" + "." + "idCategory" + " = 0"
                        +" AND "+"link" + "." + "idSubcategory" +" =0"
                ,null);
        // On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            /* read out category values */
            category = new Category();

            // Column indexes 0 to 3 follow the SELECT order: key, logo, name, rank.
            category.key = cursor.getLong(0);
            category.logo = cursor.getString(1);
            category.name = cursor.getString(2);
            category.rank = cursor.getInt(3);

            /* for each category get all subcategories */

            String selection = "?";
            // The category key is bound to the ? placed in the join condition rather than
            // concatenated into the SQL.
            String[] selectionArgs = {Long.toString(category.key)};


            // A subcategory qualifies only through a siteInfo row carrying both this subcategory
            // and the current category, plus the same link filter as the outer query, so
            // subcategories used only under other categories are left out.
            subcategoryCursor = database.rawQuery("SELECT DISTINCT " + TABLE_SUBCATEGORY + "." + COLUMN_KEY + ", "
                            +TABLE_SUBCATEGORY + "." + COLUMN_LOGO + ", "
                            +TABLE_SUBCATEGORY + "." + COLUMN_NAME + ", "
                            +TABLE_SUBCATEGORY + "." + COLUMN_RANK + " from "
                            +TABLE_SUBCATEGORY + " JOIN "
                            +"siteInfo" + " ON "
                            +TABLE_SUBCATEGORY + "." + COLUMN_KEY + " = "
                            +"siteInfo" + "." + "subcategory" + " and "
                            +"siteInfo" + "." + "category" + " = "+selection+" JOIN "
                            +"link" + " ON "
                            +"link" + "." + "idInfo" + " = "
                            +"siteInfo" + "." + "key"
                            + " where "+"link" + "." + "idCategory" + " = 0 " +
                            "AND "+"link" + "." + "idSubcategory" +" =0"

                    , selectionArgs);

            subcategoryCursor.moveToFirst();

            /* for each subcategory */
            while (!subcategoryCursor.isAfterLast()) {

                subCategory = new Category();

                subCategory.key = subcategoryCursor.getLong(0);
                subCategory.logo = subcategoryCursor.getString(1);
                subCategory.name = subcategoryCursor.getString(2);
                subCategory.rank = subcategoryCursor.getInt(3);

                category.subcategories.add(subCategory);

                subcategoryCursor.moveToNext();
            }

            subcategoryCursor.close();

            searchedCategoryList.categories.add(category);
            cursor.moveToNext();

        }
        cursor.close();
        // The transaction only groups the nested reads; marking it successful and ending it
        // commits nothing new.
        database.setTransactionSuccessful();
        database.endTransaction();
        wrapper.closeDatabase();



        return searchedCategoryList;
    }
    /**
     * Rebuilds the full stored tree; categories and, within each, subcategories come back in
     * ascending rank, which insertCategoryList assigned from list position, so the order matches
     * the last inserted list.
     */
    public static CategoryList getCategoryList(Context context) {

        /* categories to be loaded */
        CategoryList categoryList = new CategoryList();
        Category category;
        Category subCategory;
        Cursor cursor;
        Cursor subcategoryCursor;


        /* set columns that should be loaded */
        String[] categoryColumns = {
                COLUMN_KEY,
                COLUMN_LOGO,
                COLUMN_NAME,
                COLUMN_RANK,
                COLUMN_ID_LIST
        };

        String[] subcategoryColumns = {
                COLUMN_KEY,
                COLUMN_LOGO,
                COLUMN_NAME,
                COLUMN_RANK,
                COLUMN_ID_CATEGORY
        };

        /* get database */
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = wrapper.openDatabase();


        /* get cursor */
        database.beginTransaction();

        // Ordering by rank returns categories in the order insertCategoryList received them.
        cursor = database.query(
                TABLE_CATEGORY, /* table */
                categoryColumns, /* columns */
                null, /* where */
                null, /* where args */
                null, /* group by */
                null, /* having */
                COLUMN_RANK); /* order by */

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            /* read out category values */
            category = new Category();

            category.key = cursor.getLong(0);
            category.logo = cursor.getString(1);
            category.name = cursor.getString(2);
            category.rank = cursor.getInt(3);

            /* for each category get all subcategories */
            subcategoryCursor = database.query(
                    TABLE_SUBCATEGORY,
                    subcategoryColumns,
                    COLUMN_ID_CATEGORY + " = " + Long.valueOf(category.key).toString(),
                    null,
                    null,
                    null,
                    COLUMN_RANK);

            subcategoryCursor.moveToFirst();

            /* for each subcategory */
            while (!subcategoryCursor.isAfterLast()) {

                subCategory = new Category();

                subCategory.key = subcategoryCursor.getLong(0);
                subCategory.logo = subcategoryCursor.getString(1);
                subCategory.name = subcategoryCursor.getString(2);
                subCategory.rank = subcategoryCursor.getInt(3);

                category.subcategories.add(subCategory);

                subcategoryCursor.moveToNext();
            }

            subcategoryCursor.close();

            categoryList.categories.add(category);
            cursor.moveToNext();

        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        wrapper.closeDatabase();



        return categoryList;
    }

    /**
     * Replaces the stored category tree with newCategoryList unless its ID equals the stamp
     * already stored; the ID is written as the new stamp and as each category's idList.
     */
    public static void insertCategoryList(Context context, CategoryList newCategoryList) {

        /* get ticks */
        long ticks = getTicks(context, TABLE_CATEGORYLIST);
        // Runs across all categories; subRank below restarts for each category.
        int rank = 0;


        boolean dataUpdated = true;

        /* check if data are up to date */
        if (ticks == newCategoryList.ID) {
            dataUpdated = false;
        } else {

            /* delete old data */
            if(ticks != 0) {

                /* get database */
                AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
                SQLiteDatabase database = wrapper.openDatabase();

                /* remove old global data (cascades to rest of data) */
                String query =
                        "delete from " + TABLE_CATEGORYLIST;

                // This delete runs as its own statement before the insert transaction starts, so
                // it is committed even if that transaction later does not complete.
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
            globalContent.put(COLUMN_ID, newCategoryList.ID);
            // The "null" argument is the nullColumnHack, which SQLiteDatabase uses only when the
            // values are empty; here they never are.
            database.insert(TABLE_CATEGORYLIST, "null", globalContent);

            /* for each category */
            for (Category cat : newCategoryList.categories) {

                /* insert Category data */
                ContentValues catContent = new ContentValues();

                catContent.put(COLUMN_KEY, cat.key);
                catContent.put(COLUMN_LOGO, cat.logo);
                catContent.put(COLUMN_NAME, cat.name);
                // Rank is the position in newCategoryList: three categories get ranks 0, 1 and 2.
                catContent.put(COLUMN_RANK, rank++);
                catContent.put(COLUMN_ID_LIST, newCategoryList.ID);

                database.insert(TABLE_CATEGORY, "null", catContent);


                // A category with two subcategories gives them ranks 0 and 1, independent of other
                // categories.
                int subRank = 0;
                /* for each subcategory */
                for (Category sub : cat.subcategories) {

                    /* insert subcategory data */
                    ContentValues subcatContent = new ContentValues();

                    subcatContent.put(COLUMN_KEY, sub.key);
                    subcatContent.put(COLUMN_LOGO, sub.logo);
                    subcatContent.put(COLUMN_NAME, sub.name);
                    subcatContent.put(COLUMN_RANK, subRank++);
                    // Links the subcategory to its parent by cat.key, matching the foreign key to
                    // category.key.
                    subcatContent.put(COLUMN_ID_CATEGORY, cat.key);

                    database.insert(TABLE_SUBCATEGORY, "null", subcatContent);
                }
            }



            database.setTransactionSuccessful();
            database.endTransaction();

            /* cleanup */
            wrapper.closeDatabase();
        }

    }
}
