/*
 * Wraps an SQLiteOpenHelper as one process-wide instance that defines the app's local SQLite
 * schema and shares a single writable connection among callers. getInstance returns the shared
 * helper. Callers then pair openDatabase with closeDatabase, and a counter keeps the connection
 * open until the last caller releases it. onCreate builds every table, and onUpgrade drops them
 * all and rebuilds them by calling onCreate. onOpen turns on foreign-key enforcement so the ON
 * DELETE CASCADE clauses take effect.
 */
package com.alvivia.alvivia.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvivia.alvivia.AssistMiApplication;

import java.util.concurrent.atomic.AtomicInteger;

public class AMDatabaseWrapper extends SQLiteOpenHelper
{
    private static final String TAG = "AM_DBWrapper";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases made with a lower
     * version, and onUpgrade here discards all stored rows.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * The file name depends on AssistMiApplication.AM_APP_NAME, so changing that constant points
     * the helper at a different database file.
     */
    private static final String DATABASE_NAME = AssistMiApplication.AM_APP_NAME + "_" + "AMDatabase" + ".db";

    /**
     * Created lazily by getInstance and only assigned under that method's class-level lock.
     */
    private static AMDatabaseWrapper sInstance;
    private Context mContext;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase; the connection opens when the
     * count goes from 0 to 1 and closes when it returns to 0.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * The connection handed to every caller; it is only open while mOpenCounter is above zero.
     */
    private SQLiteDatabase mDatabase;

    private AMDatabaseWrapper( Context context )
    {
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
        mContext = context;
    }

    /**
     * Returns the single helper, creating it on the first call. The application context is stored
     * rather than the caller's, so the long-lived helper keeps no Activity alive. Later calls
     * ignore their context argument.
     */
    public static synchronized AMDatabaseWrapper getInstance( Context context )
    {
        if( sInstance == null )
        {
            sInstance = new AMDatabaseWrapper( context.getApplicationContext() );
        }
        return sInstance;
    }

    /**
     * Increments the counter and opens the connection only for the first holder; every later
     * caller gets the same object. Example: open, open, close leaves the counter at 1 and the
     * database open, and a second close brings it to 0 and closes it.
     */
    public synchronized SQLiteDatabase openDatabase()
    {
        if( mOpenCounter.incrementAndGet() == 1 )
        {
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Each call must follow a matching openDatabase. It decrements the counter and closes the
     * shared connection only when no holders remain.
     */
    public synchronized void closeDatabase()
    {
        if( mOpenCounter.decrementAndGet() == 0 )
        {
            mDatabase.close();
        }
    }

    /**
     * Called by SQLiteOpenHelper when the file has no schema, and by onUpgrade after the drops.
     * Each list table is a parent whose id is held in its items' idList, so deleting a list row
     * cascades to its items. For categories the cascade continues from category to subcategory.
     */
    @Override
    public void onCreate( SQLiteDatabase db )
    {
        Log.i( TAG, "Creating database [" + DATABASE_NAME + " v." + DATABASE_VERSION + "]..." );

        db.execSQL( " CREATE TABLE categoryList( id INTEGER PRIMARY KEY  );" );
        db.execSQL( " CREATE TABLE category( key INTEGER PRIMARY KEY, logo TEXT, name TEXT, rank INTEGER NOT NULL, idList INTEGER, FOREIGN KEY (idList) REFERENCES categoryList(id) ON DELETE CASCADE );" );
        db.execSQL( " CREATE TABLE subcategory( key INTEGER PRIMARY KEY, logo TEXT, name TEXT, rank INTEGER NOT NULL, idCategory INTEGER, FOREIGN KEY (idCategory) REFERENCES category(key) ON DELETE CASCADE );" );

        db.execSQL( " CREATE TABLE filteredCategoryList( id INTEGER PRIMARY KEY  );" );
        db.execSQL( " CREATE TABLE filteredCategory( key INTEGER PRIMARY KEY, logo TEXT, name TEXT, rank INTEGER NOT NULL, idList INTEGER, FOREIGN KEY (idList) REFERENCES filteredCategoryList(id) ON DELETE CASCADE );" );
        db.execSQL( " CREATE TABLE filteredSubcategory( key INTEGER PRIMARY KEY, logo TEXT, name TEXT, rank INTEGER NOT NULL, idCategory INTEGER, FOREIGN KEY (idCategory) REFERENCES filteredCategory(key) ON DELETE CASCADE );" );

        // favourite references favouriteList before that table exists; SQLite accepts this because
        // foreign-key targets are checked when rows change, not when a table is created.
        db.execSQL( " CREATE TABLE favourite( siteId INTEGER PRIMARY KEY, rank INTEGER, idFavourite INTEGER, FOREIGN KEY (idFavourite) REFERENCES favouriteList(id) ON DELETE CASCADE );" );
        db.execSQL( " CREATE TABLE favouriteList( id INTEGER PRIMARY KEY  );" );

        // siteList is keyed by the category and subcategory pair, which link rows reference
        // together. Deleting a siteList row cascades to its link rows, while link's reference to
        // siteInfo has no cascade.
        db.execSQL( " CREATE TABLE siteList( id INTEGER, category INTEGER, subcategory INTEGER, PRIMARY KEY (category,subcategory) );" );
        db.execSQL( " CREATE TABLE link( idInfo INTEGER, idCategory INTEGER, idSubcategory INTEGER, rank INTEGER, PRIMARY KEY (idInfo,idCategory,idSubcategory),FOREIGN KEY (idInfo) REFERENCES siteInfo(key) , FOREIGN KEY (idCategory,idSubcategory) REFERENCES siteList(category,subcategory) ON DELETE CASCADE ); " );
        db.execSQL( " CREATE TABLE siteInfo( key INTEGER PRIMARY KEY, lat REAL, lng REAL, logo TEXT, name TEXT, category INTEGER, subcategory INTEGER  );" );

        db.execSQL( " CREATE TABLE accessibility( key INTEGER NOT NULL, description TEXT, logo TEXT, idSiteDetail INTEGER NOT NULL, PRIMARY KEY (key,idSiteDetail), FOREIGN KEY (idSiteDetail) REFERENCES siteDetail(key) ON DELETE CASCADE );" );
        db.execSQL( " CREATE TABLE siteDetail( key INTEGER PRIMARY KEY, address TEXT, assistanceRequests INTEGER, category INTEGER, contactEmail TEXT, contactName TEXT, contactTelephone TEXT, description TEXT, hasLogoImage INTEGER, hasPromotion INTEGER, id INTEGER, lat REAL, lng REAL, logoImageUrl TEXT, name TEXT, postcode TEXT, promotionDetails TEXT, subCategory INTEGER  );" );

        db.execSQL( " CREATE TABLE siteDirections( id INTEGER PRIMARY KEY, instructions TEXT, distance REAL  );" );
        db.execSQL( " CREATE TABLE points( id INTEGER PRIMARY KEY, lat REAL, lng REAL, idStep INTEGER NOT NULL, FOREIGN KEY (idStep) REFERENCES siteDirections(id) ON DELETE CASCADE );" );

        db.execSQL( " CREATE TABLE profileOptionsList( id INTEGER PRIMARY KEY  );" );
        db.execSQL( " CREATE TABLE profileOptions( key INTEGER PRIMARY KEY, rank INTEGER NOT NULL, text TEXT, idList INTEGER, FOREIGN KEY (idList) REFERENCES profileOptionsList(id) ON DELETE CASCADE );" );

        db.execSQL( " CREATE TABLE userProfile( id INTEGER PRIMARY KEY, emailConfirmation INTEGER, bbId TEXT, bbStatus INTEGER, bbStatusText TEXT, bbValidTo TEXT, bbVrm1 TEXT, bbVrm2 TEXT  );" );
        // Here rank, not key, is the primary key, so two userInfo rows cannot share a rank.
        db.execSQL( " CREATE TABLE userInfo( key TEXT, description TEXT, text TEXT, rank INTEGER  PRIMARY KEY, idProfile INTEGER, login INTEGER, mandatory INTEGER, FOREIGN KEY (idProfile) REFERENCES userProfile(id) ON DELETE CASCADE );" );
        db.execSQL( " CREATE TABLE accessInfo( key INTEGER PRIMARY KEY, text TEXT, idProfile INTEGER, FOREIGN KEY (idProfile) REFERENCES userProfile(id) ON DELETE CASCADE );" );
        db.execSQL( " CREATE TABLE serverList( key INTEGER PRIMARY KEY, name TEXT, url TEXT  );" );

        db.execSQL( " CREATE TABLE requestList( id INTEGER PRIMARY KEY, unread INTEGER );" );
        db.execSQL( " CREATE TABLE request( key INTEGER PRIMARY KEY, dateCreated TEXT, dateUpdated TEXT, rank INTEGER, requestDetails TEXT, requestRead INTEGER, siteKey INTEGER, siteLat REAL, siteLng REAL, siteLogoImage TEXT, siteName TEXT, status INTEGER, travelDetails TEXT, idRecent INTEGER, FOREIGN KEY (idRecent) REFERENCES requestList(id) ON DELETE CASCADE );" );
        // message rows hang off a request row through idRecent, so deleting a requestList row
        // cascades to its requests and from there to their messages.
        db.execSQL( " CREATE TABLE message( key INTEGER PRIMARY KEY, manager TEXT, rank INTEGER, readDate TEXT, sentDate TEXT, createDate TEXT, text TEXT, idRecent INTEGER, FOREIGN KEY (idRecent) REFERENCES request(key) ON DELETE CASCADE );" );

        db.execSQL( " CREATE TABLE offerList( id INTEGER PRIMARY KEY  );" );
        db.execSQL( " CREATE TABLE offer( key INTEGER PRIMARY KEY, title TEXT, logo TEXT, text TEXT, textRegistered1Android TEXT, textRegistered2Android TEXT, endTime TEXT, registration INTEGER, registered INTEGER, home INTEGER, rank INTEGER, idList INTEGER, FOREIGN KEY (idList) REFERENCES offerList(id) ON DELETE CASCADE );" );

        db.execSQL( " CREATE TABLE partnerList( id INTEGER PRIMARY KEY  );" );
        db.execSQL( " CREATE TABLE partner( key INTEGER PRIMARY KEY, logo TEXT, name TEXT, link1 TEXT, link2 TEXT, app INTEGER, home INTEGER, idList INTEGER, FOREIGN KEY (idList) REFERENCES partnerList(id) ON DELETE CASCADE );" );

        // Runs on every table creation, including each upgrade, so the auth token is set to "?"
        // whenever the schema is rebuilt.
        AMCredentialStore.setAuthToken( mContext, "?" );
    }

    /**
     * Ignores the version numbers apart from logging them: any upgrade drops every table and
     * rebuilds the schema from scratch. IF EXISTS lets each drop succeed even when that table was
     * never created.
     */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        Log.i( TAG, "Upgrading database [" + DATABASE_NAME + " v." + oldVersion + "] to [" + DATABASE_NAME + " v." + newVersion + "]..." );
        try
        {
            db.execSQL( "DROP TABLE IF EXISTS subcategory" );
            db.execSQL( "DROP TABLE IF EXISTS category" );
            db.execSQL( "DROP TABLE IF EXISTS categoryList" );

            db.execSQL( "DROP TABLE IF EXISTS filteredSubcategory" );
            db.execSQL( "DROP TABLE IF EXISTS filteredCategory" );
            db.execSQL( "DROP TABLE IF EXISTS filteredCategoryList" );

            db.execSQL( "DROP TABLE IF EXISTS favourite" );
            db.execSQL( "DROP TABLE IF EXISTS favouriteList" );

            db.execSQL( "DROP TABLE IF EXISTS link" );
            db.execSQL( "DROP TABLE IF EXISTS siteInfo" );
            db.execSQL( "DROP TABLE IF EXISTS siteList" );

            db.execSQL( "DROP TABLE IF EXISTS accessibility" );
            db.execSQL( "DROP TABLE IF EXISTS siteDetail" );

            db.execSQL( "DROP TABLE IF EXISTS siteDirections" );
            db.execSQL( "DROP TABLE IF EXISTS points" );

            db.execSQL( "DROP TABLE IF EXISTS profileOptionsList" );
            db.execSQL( "DROP TABLE IF EXISTS profileOptions" );

            db.execSQL( "DROP TABLE IF EXISTS userProfile" );
            db.execSQL( "DROP TABLE IF EXISTS userInfo" );
            db.execSQL( "DROP TABLE IF EXISTS accessInfo" );
            db.execSQL( "DROP TABLE IF EXISTS serverList" );

            db.execSQL( "DROP TABLE IF EXISTS requestList" );
            db.execSQL( "DROP TABLE IF EXISTS request" );
            db.execSQL( "DROP TABLE IF EXISTS message" );

            db.execSQL( "DROP TABLE IF EXISTS offerList" );
            db.execSQL( "DROP TABLE IF EXISTS offer" );

            db.execSQL( "DROP TABLE IF EXISTS partnerList" );
            db.execSQL( "DROP TABLE IF EXISTS partner" );
        }
        catch( Exception e )
        { }

        // Runs after the drops whether or not one of them threw, because the catch above discards
        // the exception.
        onCreate( db );
    }

    @Override
    public void onOpen( SQLiteDatabase db )
    {
        db.execSQL( "PRAGMA foreign_keys=ON" );
    }
}
