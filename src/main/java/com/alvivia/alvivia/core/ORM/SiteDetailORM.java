/*
 * Stores and reads site details in a local SQLite database, using a siteDetail table and a child
 * accessibility table keyed by the site's key. insertSiteDetail calls getTicks to compare the
 * stored id column with the incoming response ID, and only rewrites the site when they differ.
 * getSiteDetail rebuilds a SiteDetail from both tables, and clearSiteDetail empties them. Each
 * method gets the database from the AMDatabaseWrapper singleton with openDatabase and releases it
 * with closeDatabase before returning.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.Accessibility;
import com.alvivia.alvivia.core.models.SiteDetail;
import com.alvivia.alvivia.core.models.SiteDetailResponse;

// Object relational mapper for SiteDetail table
public class SiteDetailORM {
    public static final String TABLE_SITEDETAIL = "siteDetail";
    public static final String COLUMN_ID_SITEDETAIL = "idSiteDetail";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_ASSISTANCEREQUESTS = "assistanceRequests";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_CONTACTEMAIL = "contactEmail";
    public static final String COLUMN_CONTACTNAME = "contactName";
    public static final String COLUMN_CONTACTTELEPHONE = "contactTelephone";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_HASLOGOIMAGE = "hasLogoImage";
    public static final String COLUMN_HASPROMOTION = "hasPromotion";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LNG = "lng";
    public static final String COLUMN_LOGOIMAGEURL = "logoImageUrl";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_POSTCODE = "postcode";
    public static final String COLUMN_PROMOTIONDETAILS = "promotionDetails";
    public static final String COLUMN_SUBCATEGORY = "subCategory";

    /**
     * key is the primary key, so a second insert with the same key cannot add another row. The id
     * column does not identify the row: it holds the response ID that getTicks uses as a version
     * stamp.
     */
    public static final String SQL_CREATE_TABLE_SITEDETAIL =
            " CREATE TABLE "+TABLE_SITEDETAIL+"("+
                    " "+COLUMN_KEY+" INTEGER PRIMARY KEY"+
                    ", "+COLUMN_ADDRESS +" TEXT"+
                    ", "+COLUMN_ASSISTANCEREQUESTS +" INTEGER"+
                    ", "+COLUMN_CATEGORY +" INTEGER"+
                    ", "+COLUMN_CONTACTEMAIL +" TEXT"+
                    ", "+COLUMN_CONTACTNAME +" TEXT"+
                    ", "+COLUMN_CONTACTTELEPHONE +" TEXT"+
                    ", "+COLUMN_DESCRIPTION +" TEXT"+
                    ", "+COLUMN_HASLOGOIMAGE +" INTEGER"+
                    ", "+COLUMN_HASPROMOTION +" INTEGER"+
                    ", "+COLUMN_ID +" INTEGER"+
                    ", "+COLUMN_LAT +" REAL"+
                    ", "+COLUMN_LNG +" REAL"+
                    ", "+COLUMN_LOGOIMAGEURL +" TEXT"+
                    ", "+COLUMN_NAME +" TEXT"+
                    ", "+COLUMN_POSTCODE +" TEXT"+
                    ", "+COLUMN_PROMOTIONDETAILS +" TEXT"+
                    ", "+COLUMN_SUBCATEGORY +" INTEGER "+
                    " );";

    public static final String SQL_DROP_TABLE_SITEDETAIL =
            "DROP TABLE IF EXISTS "+TABLE_SITEDETAIL;


    public static final String TABLE_ACCESIBILITY = "accessibility";
    public static final String COLUMN_LOGO = "logo";

    /**
     * Each accessibility row is identified by its own key together with the key of the site it
     * belongs to, so the same accessibility key can appear under many sites. idSiteDetail refers
     * to siteDetail.key, and ON DELETE CASCADE ties these rows to that site row.
     */
    public static final String SQL_CREATE_TABLE_ACCESIBILITY =
            " CREATE TABLE "+TABLE_ACCESIBILITY+"("+
                    " "+COLUMN_KEY+" INTEGER NOT NULL"+
                    ", "+COLUMN_DESCRIPTION +" TEXT"+
                    ", "+COLUMN_LOGO +" TEXT"+
                    ", "+COLUMN_ID_SITEDETAIL +" INTEGER NOT NULL"+
                    ", PRIMARY KEY ("+COLUMN_KEY+","+COLUMN_ID_SITEDETAIL+")"+
                    ", FOREIGN KEY ("+COLUMN_ID_SITEDETAIL+")"+
                    " REFERENCES "+TABLE_SITEDETAIL+"("+COLUMN_KEY+") ON DELETE CASCADE "+
                    ");";

    public static final String SQL_DROP_TABLE_ACCESIBILITY =
            "DROP TABLE IF EXISTS "+TABLE_ACCESIBILITY;


    /**
     * Returns the id column stored for the site with the given key, or 0 when no row matches. A
     * stored ID of 0 therefore reads the same as a missing site.
     */
    public static long getTicks(Context context, long siteDetailkey) {
        long ticks = 0;
        String columns[] ={COLUMN_ID};
        AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = databaseWrapper.openDatabase();

        // The key is a long, so building the selection by concatenation gives a plain numeric
        // comparison such as "key = 15".
        Cursor cursor = database.query(TABLE_SITEDETAIL,
                columns,
                COLUMN_KEY+" = "+siteDetailkey,
                null,
                null,
                null,
                null);

        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            // Column 0 is id, the only column requested.
            ticks = cursor.getLong(0);
        }
        cursor.close();
        databaseWrapper.closeDatabase();
        return ticks;
    }



    /**
     * Empties both tables in a single transaction, deleting the accessibility rows first so that
     * no child row is left pointing at a deleted site row.
     */
    public static void clearSiteDetail(Context context){
        AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = databaseWrapper.openDatabase();
        database.beginTransaction();
        database.execSQL("delete from "+ TABLE_ACCESIBILITY);
        database.execSQL("delete from "+ TABLE_SITEDETAIL);
        database.setTransactionSuccessful();
        database.endTransaction();
        databaseWrapper.closeDatabase();
    }


    /**
     * Returns a new SiteDetail in every case. When no row has the key, the object keeps the
     * default values set by its constructor and gets no accessibility items.
     */
    public static SiteDetail getSiteDetail(Context context, long siteDetailkey){
        SiteDetail siteDetail = new SiteDetail();
        String siteDetailColumns[] = {
                COLUMN_ADDRESS,
                COLUMN_ASSISTANCEREQUESTS,
                COLUMN_CATEGORY,
                COLUMN_CONTACTEMAIL,
                COLUMN_CONTACTNAME,
                COLUMN_CONTACTTELEPHONE,
                COLUMN_DESCRIPTION,
                COLUMN_HASLOGOIMAGE,
                COLUMN_HASPROMOTION,
                COLUMN_KEY,
                COLUMN_LAT,
                COLUMN_LNG,
                COLUMN_LOGOIMAGEURL,
                COLUMN_NAME,
                COLUMN_POSTCODE,
                COLUMN_PROMOTIONDETAILS,
                COLUMN_SUBCATEGORY
        };
        String accessibilityColumns[] = {
                COLUMN_KEY,
                COLUMN_DESCRIPTION,
                COLUMN_LOGO
        };

        AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = databaseWrapper.openDatabase();
        // The transaction wraps two reads, the site row and then its accessibility rows, and
        // commits without writing anything.
        database.beginTransaction();

        Cursor cursor = database.query(TABLE_SITEDETAIL,
                siteDetailColumns,
                COLUMN_KEY+" = "+siteDetailkey,
                null,
                null,
                null,
                null);

        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            // The cursor indexes follow the order of siteDetailColumns. Reordering that array needs
            // the same change here.
            siteDetail.address = cursor.getString(0);
            // Booleans are stored as integers, and any positive value reads as true.
            // insertSiteDetail writes them through ContentValues as 1 or 0.
            siteDetail.assistancerequests = cursor.getInt(1)>0;
            siteDetail.category = cursor.getLong(2);
            siteDetail.contactemail= cursor.getString(3);
            siteDetail.contactname= cursor.getString(4);
            siteDetail.contacttelephone= cursor.getString(5);
            siteDetail.description= cursor.getString(6);
            siteDetail.haslogoimage = cursor.getInt(7)>0;
            siteDetail.hasPromotion = cursor.getInt(8)>0;
            siteDetail.key= cursor.getLong(9);
            siteDetail.lat= cursor.getDouble(10);
            siteDetail.lng= cursor.getDouble(11);
            siteDetail.logoimageurl = cursor.getString(12);
            siteDetail.name= cursor.getString(13);
            siteDetail.postcode= cursor.getString(14);
            siteDetail.promotionDetails= cursor.getString(15);
            siteDetail.subcategory = cursor.getLong(16);
            // Callers get the postcode on a second line of address. For example, "1 High St" with
            // postcode "AB1 2CD" becomes "1 High St\nAB1 2CD", while the postcode field keeps its
            // own copy.
            siteDetail.address += "\n"+siteDetail.postcode;
            // The query finds accessibility rows by the key read back from the site row, and the
            // last argument orders them by ascending accessibility key.
            Cursor accessibilityCursor = database.query(TABLE_ACCESIBILITY,
                    accessibilityColumns,
                    COLUMN_ID_SITEDETAIL+" = "+siteDetail.key,
                    null,
                    null,
                    null,
                    COLUMN_KEY);
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // does not run and the list stays as it was.
            accessibilityCursor.moveToFirst();
            while (!accessibilityCursor.isAfterLast()){
                Accessibility item = new Accessibility();
                item.key = accessibilityCursor.getLong(0);
                item.description =  accessibilityCursor.getString(1);
                item.logo = accessibilityCursor.getString(2);
                siteDetail.accessibility.add(item);
                accessibilityCursor.moveToNext();
            }
            accessibilityCursor.close();
        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        databaseWrapper.closeDatabase();
        return siteDetail;
    }


    /**
     * Writes a response only when its ID differs from the stored one. For example, with a stored
     * ID of 42 and item.ID 42, nothing changes. With a stored 41 and incoming 42, the old row is
     * deleted and the new one inserted. With no stored row, getTicks gives 0 and the row is
     * inserted directly.
     */
    public static void insertSiteDetail (Context context, SiteDetailResponse item){
        long ticks;
        boolean dataUpdated = true;

        ticks = getTicks(context,item.siteDetail.key);
        if (ticks==item.ID){
            dataUpdated = false;
        }
        else if (ticks != 0){
            AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase database = databaseWrapper.openDatabase();
            // This delete runs in its own open and close, outside the transaction that does the
            // insert below.
            database.execSQL("delete from "+ TABLE_SITEDETAIL+" where " +COLUMN_KEY+" = " + item.siteDetail.key);
            databaseWrapper.closeDatabase();
        }

        if (dataUpdated) {

            AMDatabaseWrapper databaseWrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase database = databaseWrapper.openDatabase();
            database.beginTransaction();
            ContentValues values = new ContentValues();
            // Stores the response ID in the id column, so the next call to getTicks for this key
            // returns it and an identical response is skipped.
            values.put(COLUMN_ID, item.ID);
            values.put(COLUMN_ADDRESS, item.siteDetail.address);
            values.put(COLUMN_ASSISTANCEREQUESTS, item.siteDetail.assistancerequests);
            values.put(COLUMN_CATEGORY, item.siteDetail.category);
            values.put(COLUMN_CONTACTEMAIL, item.siteDetail.contactemail);
            values.put(COLUMN_CONTACTNAME, item.siteDetail.contactname);
            values.put(COLUMN_CONTACTTELEPHONE, item.siteDetail.contacttelephone);
            values.put(COLUMN_DESCRIPTION, item.siteDetail.description);
            values.put(COLUMN_HASLOGOIMAGE, item.siteDetail.haslogoimage);
            values.put(COLUMN_HASPROMOTION, item.siteDetail.hasPromotion);
            values.put(COLUMN_KEY, item.siteDetail.key);
            values.put(COLUMN_LAT, item.siteDetail.lat);
            values.put(COLUMN_LNG, item.siteDetail.lng);
            values.put(COLUMN_LOGOIMAGEURL, item.siteDetail.logoimageurl);
            values.put(COLUMN_NAME, item.siteDetail.name);
            values.put(COLUMN_POSTCODE, item.siteDetail.postcode);
            values.put(COLUMN_PROMOTIONDETAILS, item.siteDetail.promotionDetails);
            values.put(COLUMN_SUBCATEGORY, item.siteDetail.subcategory);
            database.insert(TABLE_SITEDETAIL, "null", values);

            // Every accessibility row gets the site's key as idSiteDetail, which getSiteDetail
            // later uses to find it.
            for (Accessibility accessibility:item.siteDetail.accessibility){
                ContentValues accessibilityValues = new ContentValues();
                accessibilityValues.put(COLUMN_KEY, accessibility.key);
                accessibilityValues.put(COLUMN_LOGO, accessibility.logo);
                accessibilityValues.put(COLUMN_DESCRIPTION, accessibility.description);
                accessibilityValues.put(COLUMN_ID_SITEDETAIL, item.siteDetail.key);
                database.insert(TABLE_ACCESIBILITY, "null", accessibilityValues);
            }
            // The site row and its accessibility rows are committed together here.
            database.setTransactionSuccessful();
            database.endTransaction();
            databaseWrapper.closeDatabase();
        }

    }

}
