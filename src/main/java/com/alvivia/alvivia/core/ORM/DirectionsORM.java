/*
 * Stores route directions as steps with map points in two SQLite tables and reads them back.
 * insertDirections replaces all stored data: it deletes every step, then inserts each step with
 * its list position as id and each point with a running id plus the id of its step. getDirections
 * reads steps ordered by id and, for each step, its points ordered by point id, so the list comes
 * back in the order it was inserted. Both open the database through AMDatabaseWrapper and close it
 * afterwards on the normal path.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.DirectionStep;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DirectionsORM {
    /* tables */

    public static final String TABLE_SITEDIRECTIONS = "siteDirections";
    public static final String TABLE_POINTS = "points";

    /* columns */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_INSTRUCTIONS = "instructions";
    public static final String COLUMN_DISTANCE = "distance";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LNG = "lng";
    public static final String COLUMN_ID_STEP = "idStep";

    /**
     * The id is the step's position in the list given to insertDirections, not a generated value.
     */
    public static final String SQL_CREATE_TABLE_SITEDIRECTIONS =
            " CREATE TABLE "
                    + TABLE_SITEDIRECTIONS + "( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, " /* step index */
                    + COLUMN_INSTRUCTIONS + " TEXT, "
                    + COLUMN_DISTANCE + " REAL  " /* close brackets */
                    + ");";

    /**
     * Every point must name a step; the foreign key is declared to cascade deletes from
     * siteDirections to its points.
     */
    public static final String SQL_CREATE_TABLE_POINTS =
            " CREATE TABLE "
                    + TABLE_POINTS + "( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_LAT + " REAL, "
                    + COLUMN_LNG + " REAL, "
                    + COLUMN_ID_STEP + " INTEGER NOT NULL, " /* idStep */
                    + "FOREIGN KEY (" + COLUMN_ID_STEP + ") REFERENCES "
                    + TABLE_SITEDIRECTIONS
                    + "(" + COLUMN_ID + ") ON DELETE CASCADE "
                    + ");";

    public static final String SQL_DROP_TABLE_SITEDIRECTIONS =
            "DROP TABLE IF EXISTS " + TABLE_SITEDIRECTIONS;

    public static final String SQL_DROP_TABLE_POINTS =
            "DROP TABLE IF EXISTS " + TABLE_POINTS;

    /* public functions */



    public static ArrayList<DirectionStep> getDirections(Context context) {

        /* steps to be loaded */
        ArrayList<DirectionStep> steps = new ArrayList<>();
        DirectionStep step;
        Cursor cursor;
        Cursor pointCursor;



        /* set columns that should be loaded */
        String[] stepColumns = {
                COLUMN_ID,
                COLUMN_INSTRUCTIONS,
                COLUMN_DISTANCE,
        };

        String[] pointColumns = {
                COLUMN_LAT,
                COLUMN_LNG,
        };

        /* get database */
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = wrapper.openDatabase();


        /* get cursor */
        database.beginTransaction();

        cursor = database.query(
                TABLE_SITEDIRECTIONS, /* table */
                stepColumns, /* columns */
                null, /* where */
                null, /* where args */
                null, /* group by */
                null, /* having */
                COLUMN_ID); /* order by */

        // With no stored steps the loop is skipped and an empty list is returned.
        if(cursor.getCount() >0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                // The step id is only used to fetch its points and is not kept on the
                // DirectionStep.
                long stepId = cursor.getLong(0);

                /* read out step values */
                step = new DirectionStep();
                step.directionInstructions = cursor.getString(1);
                step.distanceMiles = cursor.getDouble(2);
                step.point = new ArrayList<>();

                /* for each step get all points */
                pointCursor = database.query(
                        TABLE_POINTS,
                        pointColumns,
                        COLUMN_ID_STEP + " = " + Long.valueOf(stepId).toString(),
                        null,
                        null,
                        null,
                        COLUMN_ID);

                pointCursor.moveToFirst();

                /* for each point */
                while (!pointCursor.isAfterLast()) {

                    // Indexes 0 and 1 follow pointColumns: latitude then longitude.
                    LatLng point = new LatLng(pointCursor.getDouble(0), pointCursor.getDouble(1));

                    step.point.add(point);
                    pointCursor.moveToNext();
                }

                pointCursor.close();

                // Advancing before the add does not affect the result, since step is already fully
                // built.
                cursor.moveToNext();


                steps.add(step);

            }
        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
        wrapper.closeDatabase();



        return steps;
    }

    public static void insertDirections(Context context, ArrayList<DirectionStep> directionSteps) {

        /* delete old data */

        /* get database */
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase database = null;
        try {
            database = wrapper.openDatabase();
        } catch (Exception ex) {
            throw ex;
        }

        /* remove old global data (cascades to rest of data) */
        String query =
                "delete from " + TABLE_SITEDIRECTIONS;

        // Runs before the transaction begins, so the old steps are removed in a separate commit
        // from the new inserts.
        database.execSQL(query);



        /* build global data */
        database.beginTransaction();
        // index gives each step's id and is also written as idStep on its points.
        int index = 0;
        // Example: steps with two and three points become step ids 0 and 1, with point ids 0 and 1
        // under step 0 and 2, 3 and 4 under step 1.
        int pointID = 0;
        /* for each step */
        for (DirectionStep step : directionSteps) {

            /* insert step data */
            ContentValues stepContent = new ContentValues();


            stepContent.put(COLUMN_ID, index);
            stepContent.put(COLUMN_INSTRUCTIONS, step.directionInstructions);
            stepContent.put(COLUMN_DISTANCE, step.distanceMiles);

            database.insert(TABLE_SITEDIRECTIONS, "null", stepContent);


            /* for each point */
            for (LatLng point : step.point) {

                ContentValues pointContent = new ContentValues();
                pointContent.put(COLUMN_ID, pointID);
                pointContent.put(COLUMN_LAT, point.latitude);
                pointContent.put(COLUMN_LNG, point.longitude);
                pointContent.put(COLUMN_ID_STEP, index);
                pointID++;

                database.insert(TABLE_POINTS, "null", pointContent);
            }



            index++;
        }
        database.setTransactionSuccessful();
        database.endTransaction();

        /* cleanup */
        wrapper.closeDatabase();

    }
}
