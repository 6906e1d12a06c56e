/*
 * Caches a server-sent list of requests and their message threads in three SQLite tables, reads
 * them back for display, and also holds messages that are not sent yet. One requestList row stores
 * the list's id and unread count. Request rows point to that row, and message rows point to their
 * request, both through the shared idRecent column with ON DELETE CASCADE, so deleting the list
 * row clears everything under it. insertRequestList replaces the cache when a list with a new ID
 * arrives and re-attaches still-queued messages. queueNewMessage adds a local message with a
 * negative temporary key and sentDate "queued", and updateMessage later swaps in the real key.
 * Every method opens the database through the shared AMDatabaseWrapper instance and closes it
 * before returning.
 */
package com.alvivia.alvivia.core.ORM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.core.AMDatabaseWrapper;
import com.alvivia.alvivia.core.models.Message;
import com.alvivia.alvivia.core.models.Request;
import com.alvivia.alvivia.core.models.RequestList;

import java.util.ArrayList;

public class RequestORM {
    /**
     * When true, getMessages and getRequestList prefix each text they return with its rank.
     * insertRequestList adds the same prefix to message text both in the stored row and in the
     * Message objects passed in.
     */
    public static boolean debug = false;

    // Table Names
    public static final String TABLE_REQUEST = "request";
    /**
     * insertRequestList deletes existing rows here before inserting a new list's row, and getTicks
     * and getRequestList read only the first row returned.
     */
    public static final String TABLE_REQUEST_LIST = "requestList";
    public static final String TABLE_MESSAGE = "message";

    // Request Common Columns
    public static final String COLUMN_KEY = "key";

    /**
     * Site columns are copied from each Request. siteKey is the column the per-site methods filter
     * on, such as hasActiveRequest, getActiveRequest, hasOpenRequest and cancelActiveRequests.
     */
    public static final String COLUMN_SITE_LAT = "siteLat";
    public static final String COLUMN_SITE_LNG = "siteLng";
    public static final String COLUMN_SITE_NAME = "siteName";
    public static final String COLUMN_SITE_KEY = "siteKey";
    public static final String COLUMN_SITE_LOGOIMAGE = "siteLogoImage";

    public static final String COLUMN_REQUEST_DETAILS = "requestDetails";
    public static final String COLUMN_TRAVEL_DETAILS = "travelDetails";
    public static final String COLUMN_DATE_CREATED = "dateCreated";
    public static final String COLUMN_DATE_UPDATED = "dateUpdated";
    /**
     * Status values below 3 count as open in isOpenRequest and hasOpenRequest, and
     * cancelActiveRequests moves those rows to 4.
     */
    public static final String COLUMN_STATUS = "status";
    /**
     * Written from a boolean. getRequestList reads it as an integer and treats any value above
     * zero as read, while getMessages copies it as a string into the first message's readDate.
     */
    public static final String COLUMN_REQUEST_READ = "requestRead";
    /**
     * A zero-based position assigned in insertRequestList, in list order for requests and per
     * request for messages. Every read orders by it.
     */
    public static final String COLUMN_RANK = "rank";

    // Request List Columns
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UNREAD = "unread";

    // Messages Columns
    public static final String COLUMN_MANAGER = "manager";
    /**
     * Holds either a value copied from a Message or the literal "Read" written by markMessagesRead
     * and markLocalMessagesRead.
     */
    public static final String COLUMN_READ_DATE = "readDate";
    /**
     * The literal "queued" marks a locally created message. getQueuedMessages selects on it and
     * updateMessage overwrites it.
     */
    public static final String COLUMN_SENT_DATE = "sentDate";
    public static final String COLUMN_TEXT = "text";
    /**
     * The parent link in both child tables. In a request row it holds the requestList id, and in a
     * message row it holds the request key.
     */
    public static final String COLUMN_ID_PARENT = "idRecent";
    /**
     * Written only for queued messages, from queueNewMessage's UTC timestamp, and carried over
     * when insertRequestList re-inserts them.
     */
    public static final String COLUMN_CREATE_DATE = "createDate";

    // Request Table - create sql statement
    public static final String SQL_CREATE_TABLE_REQUEST =
            " CREATE TABLE " + TABLE_REQUEST +
                    "( "
                    + COLUMN_KEY + " INTEGER PRIMARY KEY, "
                    + COLUMN_DATE_CREATED + " TEXT, "
                    + COLUMN_DATE_UPDATED + " TEXT, "
                    + COLUMN_RANK + " INTEGER, "
                    + COLUMN_REQUEST_DETAILS + " TEXT, "
                    + COLUMN_REQUEST_READ + " INTEGER, "
                    + COLUMN_SITE_KEY + " INTEGER, "
                    + COLUMN_SITE_LAT + " REAL, "
                    + COLUMN_SITE_LNG + " REAL, "
                    + COLUMN_SITE_LOGOIMAGE + " TEXT, "
                    + COLUMN_SITE_NAME + " TEXT, "
                    + COLUMN_STATUS + " INTEGER, "
                    + COLUMN_TRAVEL_DETAILS + " TEXT, "
                    + COLUMN_ID_PARENT + " INTEGER, "
                    + "FOREIGN KEY (" + COLUMN_ID_PARENT + ") REFERENCES " + TABLE_REQUEST_LIST + "(" + COLUMN_ID + ") ON DELETE CASCADE "
                    + ");";

    // Request Table DROP sql statement
    public static final String SQL_DROP_TABLE_REQUEST = "DROP TABLE IF EXISTS " + TABLE_REQUEST;

    // Request List Table - create sql statement
    public static final String SQL_CREATE_TABLE_REQUEST_LIST =
            " CREATE TABLE " + TABLE_REQUEST_LIST +
                    "( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_UNREAD + " INTEGER "
                    + ");";

    // Request List Table DROP sql statement
    public static final String SQL_DROP_TABLE_REQUEST_LIST = "DROP TABLE IF EXISTS " + TABLE_REQUEST_LIST;

    // Message Table - create sql statement
    public static final String SQL_CREATE_TABLE_MESSAGE =
            " CREATE TABLE " + TABLE_MESSAGE +
                    "( "
                    + COLUMN_KEY + " INTEGER PRIMARY KEY, "
                    + COLUMN_MANAGER + " TEXT, "
                    + COLUMN_RANK + " INTEGER, "
                    + COLUMN_READ_DATE + " TEXT, "
                    + COLUMN_SENT_DATE + " TEXT, "
                    + COLUMN_CREATE_DATE + " TEXT, "
                    + COLUMN_TEXT + " TEXT, "
                    + COLUMN_ID_PARENT + " INTEGER, "
                    + "FOREIGN KEY (" + COLUMN_ID_PARENT + ") REFERENCES " + TABLE_REQUEST + "(" + COLUMN_KEY + ") ON DELETE CASCADE "
                    + ");";

    // Message Table DROP sql statement
    public static final String SQL_DROP_TABLE_MESSAGE = "DROP TABLE IF EXISTS " + TABLE_MESSAGE;

    /**
     * Returns the id of the first requestList row, or 0 when the table is empty. insertRequestList
     * compares this with an incoming list's ID to decide whether the cache must be replaced.
     */
    public static long getTicks(Context context) {
        long response = 0;

        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();

        Cursor c = db.rawQuery("SELECT " + COLUMN_ID + " FROM " + TABLE_REQUEST_LIST, null);

        if (c.getCount() > 0) {
            c.moveToFirst();
            response = c.getLong(0);
        }
        c.close();
        wrapper.closeDatabase();

        return response;
    }

    /**
     * Reports whether any request row exists for the site, whatever its status. hasOpenRequest
     * also requires status below 3.
     */
    public static boolean hasActiveRequest(Context context, long site) {
        boolean response = false;

        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("Select siteKey from request where siteKey=" + site, null);
        if (c.getCount() > 0) {
            response = true;
        }
        c.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();

        return response;
    }

    /**
     * Returns the key of the lowest-ranked request for the site regardless of status, or -1 when
     * the site has none. Example: rows for site 7 with ranks 2 and 0 return the key of the rank 0
     * row.
     */
    public static long getActiveRequest(Context context, long site) {
        long response = -1;

        String[] requestColumns = {
                COLUMN_KEY
        };

        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        Cursor c = db.query(TABLE_REQUEST, requestColumns, COLUMN_SITE_KEY + " = " + site, null, null, null, COLUMN_RANK);

        if (c.getCount() > 0) {
            c.moveToFirst();

            response = c.getLong(0);
        }
        c.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();

        return response;
    }

    /**
     * Builds the thread shown for one request. Element 0 is a Message made from the request row
     * itself, followed by that request's stored messages in rank order. If no request row matches,
     * that first message still appears, with empty text, empty sentDate and null readDate.
     */
    public static ArrayList<Message> getMessages(Context context, long requestId) {
        ArrayList<Message> response = new ArrayList<>();

        String[] messageColumns = {
                COLUMN_KEY,
                COLUMN_MANAGER,
                COLUMN_READ_DATE,
                COLUMN_SENT_DATE,
                COLUMN_TEXT,
                COLUMN_CREATE_DATE
        };

        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        String[] requestColumns = {
                COLUMN_REQUEST_READ,
                COLUMN_REQUEST_DETAILS,
                COLUMN_TRAVEL_DETAILS,
                COLUMN_DATE_CREATED,
                COLUMN_RANK
        };
        // These defaults hold when the request row is missing or a column is null. Details and
        // travel stay empty strings, not null, so the length check and the concatenation below can
        // use them directly.
        String requestRead = null;
        String requestDetails = "";
        String requestTravel = "";
        String requestDateCreated = "";
        Integer requestRank = -1;

        Cursor c = db.query(TABLE_REQUEST, requestColumns, COLUMN_KEY + " = " + requestId, null, null, null, COLUMN_RANK);
        if (c.getCount() > 0) {
            c.moveToFirst();
            requestRead = c.getString(0);
            if (c.getString(1) != null) {
                requestDetails = c.getString(1);
            }
            if (c.getString(2) != null) {
                requestTravel = c.getString(2);
            }
            requestDateCreated = c.getString(3);
            requestRank = c.getInt(4);
        }
        c.close();

        // create new message with the request details
        Message requestDetailMessage = new Message();
        // The request's creation date and read flag fill the sent and read dates of this first
        // message.
        requestDetailMessage.sentDate = requestDateCreated;
        requestDetailMessage.readDate = requestRead;
        // Travel details are appended after a blank line only when present. Example: details "Two
        // guests" and travel "Arrive 9pm" give "Two guests\n\nArrive 9pm", while empty travel
        // leaves just "Two guests".
        if (requestTravel.length() > 0) {
            requestDetailMessage.text = requestDetails + "\n\n" + requestTravel;
        }
        else {
            requestDetailMessage.text = requestDetails;
        }
        if (debug) {
            requestDetailMessage.text = requestRank.toString() + " - " + requestDetailMessage.text;
        }
        response.add(requestDetailMessage);

        // Unlike getRequestList, this read also fills createDate, which queued messages carry.
        Cursor cMessage = db.query(TABLE_MESSAGE, messageColumns, COLUMN_ID_PARENT + " = " + requestId, null, null, null, COLUMN_RANK);
        if (cMessage.getCount() > 0) {
            cMessage.moveToFirst();
            // loop over detail tables for each message.
            while (!cMessage.isAfterLast()) {
                Message mess = new Message();
                mess.key = cMessage.getInt(0);
                mess.manager = cMessage.getString(1);
                mess.readDate = cMessage.getString(2);
                mess.sentDate = cMessage.getString(3);
                mess.text = cMessage.getString(4);
                mess.createDate = cMessage.getString(5);
                response.add(mess);
                cMessage.moveToNext();
            }
        }
        cMessage.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();

        return response;
    }

    /**
     * Rebuilds the whole cached list. It takes the unread count from the first requestList row,
     * then every request by rank, each with its messages by rank, running one message query per
     * request inside one transaction.
     */
    public static RequestList getRequestList(Context context) {
        RequestList response = new RequestList();

        String[] requestListColumns = {
                COLUMN_UNREAD
        };

        String[] requestColumns = {
                COLUMN_KEY, COLUMN_DATE_CREATED, COLUMN_DATE_UPDATED, COLUMN_REQUEST_DETAILS, COLUMN_REQUEST_READ, COLUMN_SITE_KEY, COLUMN_SITE_LAT, COLUMN_SITE_LNG, COLUMN_SITE_LOGOIMAGE, COLUMN_SITE_NAME, COLUMN_STATUS, COLUMN_TRAVEL_DETAILS
        };

        String[] messageColumns = {
                COLUMN_KEY,
                COLUMN_MANAGER,
                COLUMN_READ_DATE,
                COLUMN_SENT_DATE,
                COLUMN_TEXT,
                COLUMN_RANK,
        };

        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        // Only the first row's unread count is used. An empty table leaves the RequestList's own
        // value untouched.
        Cursor c = db.query(TABLE_REQUEST_LIST, requestListColumns, null, null, null, null, null);

        if (c.getCount() > 0) {
            c.moveToFirst();
            response.unread = c.getInt(0);
        }
        c.close();

        c = db.query(TABLE_REQUEST, requestColumns, null, null, null, null, COLUMN_RANK);
        if (c.getCount() > 0) {
            c.moveToFirst();

            // loop over request tables
            while (!c.isAfterLast()) {
                Request req = new Request();
                req.key = c.getInt(0);
                req.dateCreated = c.getString(1);
                req.dateUpdated = c.getString(2);
                req.requestDetails = c.getString(3);
                // requestRead was stored from a boolean, so any positive integer reads back as
                // true.
                req.requestRead = (c.getInt(4) > 0);
                req.siteKey = c.getInt(5);
                req.siteLat = c.getDouble(6);
                req.siteLng = c.getDouble(7);
                req.sitelogoimageurl = c.getString(8);
                req.siteName = c.getString(9);
                req.status = c.getInt(10);
                req.travelDetails = c.getString(11);

                // get the messages for each request
                Cursor cMessage = db.query(TABLE_MESSAGE, messageColumns, COLUMN_ID_PARENT + " = " + req.key, null, null, null, COLUMN_RANK);

                if (cMessage.getCount() > 0) {
                    cMessage.moveToFirst();

                    // loop over detail tables for each message.
                    while (!cMessage.isAfterLast()) {
                        Message mess = new Message();
                        mess.key = cMessage.getInt(0);
                        mess.manager = cMessage.getString(1);
                        mess.readDate = cMessage.getString(2);
                        mess.sentDate = cMessage.getString(3);
                        mess.text = cMessage.getString(4);
                        Integer messageRank = cMessage.getInt(5);
                        if (debug) {
                            mess.text = messageRank.toString() + " - " + mess.text;
                        }
                        req.messages.add(mess);
                        cMessage.moveToNext();
                    }
                }
                cMessage.close();

                response.requests.add(req);
                c.moveToNext();
            }
        }
        c.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();

        return response;
    }

    /**
     * Stores a server-sent list unless its ID equals the cached one. Example: with cached id 41,
     * an incoming ID 41 skips all writes, while an incoming ID 42 deletes the old list row, whose
     * cascade removes its requests and messages, and then inserts everything fresh. When getTicks
     * returns 0, as on an empty table, no delete runs.
     */
    public static void insertRequestList(Context context, RequestList requestList) {
        boolean process = true;
        long ticks = RequestORM.getTicks(context);
        // Messages not sent yet are not in the new list; the delete below removes them too.
        ArrayList<Message> queued = getQueuedMessages(context);

        if (ticks == requestList.ID)
            process = false;
        else if (ticks != 0) {
            AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase db = wrapper.openDatabase();
            String sql = "delete from " + RequestORM.TABLE_REQUEST_LIST;
            db.execSQL(sql);
            wrapper.closeDatabase();
        }

        if (process) {
            AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
            SQLiteDatabase db = wrapper.openDatabase();
            db.beginTransaction();

            // main list
            ContentValues contentMain = new ContentValues();
            contentMain.put(RequestORM.COLUMN_ID, requestList.ID);
            contentMain.put(RequestORM.COLUMN_UNREAD, requestList.unread);
            db.insert(RequestORM.TABLE_REQUEST_LIST, "null", contentMain);

            // Ranks start at 0 on each call and follow the order of requestList.requests. That is
            // the order getRequestList and getActiveRequest later read back.
            int requestRank = 0;
            for (Request req : requestList.requests) {
                ContentValues contentRequest = new ContentValues();
                contentRequest.put(RequestORM.COLUMN_KEY, req.key);
                contentRequest.put(RequestORM.COLUMN_DATE_CREATED, req.dateCreated);
                contentRequest.put(RequestORM.COLUMN_DATE_UPDATED, req.dateUpdated);
                contentRequest.put(RequestORM.COLUMN_RANK, requestRank);
                contentRequest.put(RequestORM.COLUMN_REQUEST_DETAILS, req.requestDetails);
                contentRequest.put(RequestORM.COLUMN_REQUEST_READ, req.requestRead);
                contentRequest.put(RequestORM.COLUMN_SITE_KEY, req.siteKey);
                contentRequest.put(RequestORM.COLUMN_SITE_LAT, req.siteLat);
                contentRequest.put(RequestORM.COLUMN_SITE_LNG, req.siteLng);
                contentRequest.put(RequestORM.COLUMN_SITE_LOGOIMAGE, req.sitelogoimageurl);
                contentRequest.put(RequestORM.COLUMN_SITE_NAME, req.siteName);
                contentRequest.put(RequestORM.COLUMN_STATUS, req.status);
                contentRequest.put(RequestORM.COLUMN_TRAVEL_DETAILS, req.travelDetails);
                // Links the request to the new list row, so a later delete of that row cascades to
                // it.
                contentRequest.put(RequestORM.COLUMN_ID_PARENT, requestList.ID);

                db.insert(RequestORM.TABLE_REQUEST, "null", contentRequest);
                requestRank++;

                // Message ranks start at 0 for each request, and the queued loop below continues
                // counting from the value left here.
                Integer messageRank = 0;
                for (Message mess : req.messages) {
                    ContentValues contentMessage = new ContentValues();
                    contentMessage.put(RequestORM.COLUMN_KEY, mess.key);
                    contentMessage.put(RequestORM.COLUMN_MANAGER, mess.manager);
                    contentMessage.put(RequestORM.COLUMN_READ_DATE, mess.readDate);
                    contentMessage.put(RequestORM.COLUMN_SENT_DATE, mess.sentDate);
                    // In debug mode this rewrites the caller's Message objects as well as the
                    // stored text.
                    if (debug) {
                        mess.text = messageRank.toString() + " - " + mess.text;
                    }
                    contentMessage.put(RequestORM.COLUMN_TEXT, mess.text);
                    contentMessage.put(RequestORM.COLUMN_ID_PARENT, req.key);
                    contentMessage.put(RequestORM.COLUMN_RANK, messageRank);
                    db.insert(RequestORM.TABLE_MESSAGE, "null", contentMessage);
                    messageRank++;
                }

                // Put the request's unsent messages back after the server's, still queued.
                for (Message mess : queued) {
                    // A queued message is re-inserted only under the request whose key equals its
                    // requestId. Example: if the server sent messages ranked 0 to 2, two queued
                    // messages for that request get ranks 3 and 4, and keep their negative keys
                    // and the "queued" sentDate.
                    if (mess.requestId == req.key) {
                        ContentValues contentQueued = new ContentValues();
                        contentQueued.put(RequestORM.COLUMN_KEY, mess.key);
                        contentQueued.put(RequestORM.COLUMN_SENT_DATE, mess.sentDate);
                        contentQueued.put(RequestORM.COLUMN_CREATE_DATE, mess.createDate);
                        contentQueued.put(RequestORM.COLUMN_TEXT, mess.text);
                        contentQueued.put(RequestORM.COLUMN_ID_PARENT, req.key);
                        contentQueued.put(RequestORM.COLUMN_RANK, messageRank++);
                        db.insert(RequestORM.TABLE_MESSAGE, "null", contentQueued);
                    }
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            wrapper.closeDatabase();
        }
    }

    /**
     * Stores a message locally before it is sent and returns its temporary key. updateMessage
     * later finds the row by that key to replace it.
     */
    public static int queueNewMessage(Context context, String message, long requestId) {
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        Integer rank = -1;

        // figure out the rank
        {
            // Puts the new message after all of the request's existing messages, queued ones
            // included.
            Cursor c = db.rawQuery(" SELECT MAX(rank) AS rank FROM message WHERE idRecent = " + requestId, null);
            try {
                c.moveToFirst();
                rank = c.getInt(c.getColumnIndex("rank")) + 1;
            } finally {
                c.close();
            }
        }

        // figure out temp key
        int tempKey;
        {
            int min = 0;
            // Only the server's keys count: an earlier temporary key is negative and would turn
            // this one near zero or positive.
            Cursor c = db.rawQuery(" SELECT MAX(key) FROM message WHERE idRecent = " + requestId + " AND key >= 0", null);
            try {
                c.moveToFirst();
                // Milliseconds since UTC midnight, from 0 to 86,399,999. This lets two messages
                // queued at different moments for the same request get different keys.
                int offset = (int) (System.currentTimeMillis() % (1000 * 60 * 60 * 24));
                min = c.getInt(0);
                min = min + 1024;
                // Example: highest server key 500 and offset 3,600,000 give -(500 + 1024) -
                // 3,600,000 = -3,601,524. At sizes like this the result is negative, so it cannot
                // equal a server key, and updateMessage's lookup by key hits only this row.
                tempKey = -min - offset;

            } finally {
                c.close();
            }
        }

        String now = AMRootActivity.GetUTCdatetimeAsString();

        ContentValues values = new ContentValues();
        values.put(RequestORM.COLUMN_KEY, tempKey);
        values.put(RequestORM.COLUMN_TEXT, message);
        // This is the literal marker that getQueuedMessages selects on.
        values.put(RequestORM.COLUMN_SENT_DATE, "queued");
        values.put(RequestORM.COLUMN_ID_PARENT, requestId);
        values.put(RequestORM.COLUMN_RANK, rank);
        values.put(RequestORM.COLUMN_CREATE_DATE, now);

        db.insert(RequestORM.TABLE_MESSAGE, "null", values);

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();

        return tempKey;
    }

    /**
     * Collects every message still marked "queued", across all requests, in rank order. requestId
     * is taken from the parent column so insertRequestList can match each one to its request.
     */
    public static ArrayList<Message> getQueuedMessages(Context context) {
        ArrayList<Message> response = new ArrayList<>();

        String[] messageColumns = {
                COLUMN_KEY,
                COLUMN_MANAGER,
                COLUMN_READ_DATE,
                COLUMN_SENT_DATE,
                COLUMN_TEXT,
                COLUMN_ID_PARENT,
                COLUMN_RANK,
                COLUMN_CREATE_DATE,
        };

        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        Cursor cMessage = db.query(TABLE_MESSAGE, messageColumns, COLUMN_SENT_DATE + " = 'queued'", null, null, null, COLUMN_RANK);
        if (cMessage.getCount() > 0) {
            cMessage.moveToFirst();

            // loop over detail tables for each message.
            while (!cMessage.isAfterLast()) {
                Message mess = new Message();
                mess.key = cMessage.getInt(0);
                mess.manager = cMessage.getString(1);
                mess.readDate = cMessage.getString(2);
                mess.sentDate = cMessage.getString(3);
                mess.text = cMessage.getString(4);
                mess.requestId = cMessage.getLong(5);
                mess.createDate = cMessage.getString(7);
                response.add(mess);
                cMessage.moveToNext();
            }
        }
        cMessage.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();

        return response;
    }

    /**
     * Sets sentDate on the row with the temporary key, and replaces that key with realKey when
     * realKey is 0 or more; a negative realKey keeps the temporary key. Example: tempKey
     * -3,601,524 with realKey 812 becomes key 812, and getQueuedMessages no longer returns it
     * unless sentDate is "queued". Any exception skips setTransactionSuccessful, so endTransaction
     * rolls the update back and the method returns normally.
     */
    public static void updateMessage(Context context, int tempKey, String sentDate, int realKey) {
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            if (realKey >= 0) {
                values.put(RequestORM.COLUMN_KEY, realKey);
            }
            values.put(RequestORM.COLUMN_SENT_DATE, sentDate);
            db.update(RequestORM.TABLE_MESSAGE, values, COLUMN_KEY + " = " + tempKey, null);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
        }

        db.endTransaction();
        wrapper.closeDatabase();
    }

    /**
     * Sets readDate to "Read" on this request's messages that have no manager, are still unread,
     * and have a key up to messageId. Example: with messageId 20, unread rows without a manager
     * keyed 15 and 20 are marked while 21 is not. Queued rows, having negative keys, also fall
     * under that bound.
     */
    public static void markMessagesRead(Context context, long requestId, long messageId) {
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(RequestORM.COLUMN_READ_DATE, "Read");

        db.update(RequestORM.TABLE_MESSAGE, values, COLUMN_ID_PARENT + " = " + requestId + " AND " + COLUMN_KEY + " <= " + messageId + " AND " + COLUMN_READ_DATE + " IS NULL AND " + COLUMN_MANAGER + " IS NULL", null);

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();
    }

    /**
     * Marks every message of the request that has a manager as "Read", without checking its key or
     * current readDate. Rows that already hold a read date get "Read" in its place.
     */
    public static void markLocalMessagesRead(Context context, long requestId) {
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(RequestORM.COLUMN_READ_DATE, "Read");

        db.update(RequestORM.TABLE_MESSAGE, values, COLUMN_ID_PARENT + " = " + requestId + " AND " + COLUMN_MANAGER + " IS NOT NULL", null);

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();
    }

    /**
     * True when the request exists with status below 3. A missing request, or one cancelled by
     * cancelActiveRequests, gives false.
     */
    public static boolean isOpenRequest(Context context, long requestId) {
        boolean response = false;

        String[] requestColumns = {
                COLUMN_KEY
        };

        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        Cursor c = db.query(TABLE_REQUEST, requestColumns, COLUMN_KEY + " = " + requestId + " AND " + COLUMN_STATUS + " < 3", null, null, null, null);

        if (c.getCount() > 0) {
            response = true;
        }
        c.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();

        return response;
    }

    /**
     * Sets status 4 on each request for the site whose status is below 3. Requests already at 3 or
     * above keep their status, and afterwards hasOpenRequest for that site returns false.
     */
    public static void cancelActiveRequests(Context context, long site) {
        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(RequestORM.COLUMN_STATUS, 4);
        db.update(RequestORM.TABLE_REQUEST, values, COLUMN_SITE_KEY + " = " + site + " AND " + COLUMN_STATUS + " < 3", null);

        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();
    }

    /**
     * Applies the same open test as isOpenRequest, but by site: true when any request for the site
     * has status below 3. The rank ordering does not change the boolean result.
     */
    public static boolean hasOpenRequest(Context context, long site) {
        boolean response = false;

        String[] requestColumns = {
                COLUMN_KEY
        };

        AMDatabaseWrapper wrapper = AMDatabaseWrapper.getInstance(context);
        SQLiteDatabase db = wrapper.openDatabase();
        db.beginTransaction();

        Cursor c = db.query(TABLE_REQUEST, requestColumns, COLUMN_SITE_KEY + " = " + site + " AND " + COLUMN_STATUS + " < 3", null, null, null, COLUMN_RANK);

        if (c.getCount() > 0) {
            response = true;
        }

        c.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        wrapper.closeDatabase();

        return response;
    }

}
