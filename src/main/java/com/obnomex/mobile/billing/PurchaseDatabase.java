/*
 * Records each reported order in a single SQLite history table, one row per order id, through an
 * SQLiteOpenHelper. updatePurchase writes or overwrites the order's row and then counts the
 * product's PURCHASED rows, which gives the quantity passed to the observer. Each caller opens its
 * own instance and closes it after use.
 */
package com.obnomex.mobile.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of the purchases the store reported and the server accepted.
 */
public class PurchaseDatabase {

    private static final String DATABASE_NAME = "purchase.db";
    /**
     * Raising this version runs onUpgrade, which drops all recorded history.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String HISTORY_TABLE = "history";
    /**
     * The order id is stored in _id, the primary key, which is what replace matches on.
     */
    private static final String HISTORY_ORDER_ID = "_id";
    private static final String HISTORY_STATE = "state";
    private static final String HISTORY_PRODUCT_ID = "productId";
    private static final String HISTORY_PURCHASE_TIME = "purchaseTime";
    private static final String HISTORY_DEVELOPER_PAYLOAD = "developerPayload";

    private final DatabaseHelper helper;

    public PurchaseDatabase(Context context) {
        helper = new DatabaseHelper(context);
    }

    public void close() {
        helper.close();
    }

    /**
     * Stores the state of an order and returns how many times the product is now owned.
     */
    int updatePurchase(String orderId, String productId, GPlayConsts.PurchaseState state,
            long purchaseTime, String developerPayload) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(HISTORY_ORDER_ID, orderId);
        // Stored as an ordinal, matching the PurchaseState.PURCHASED.ordinal() used in the query
        // below.
        values.put(HISTORY_STATE, state.ordinal());
        values.put(HISTORY_PRODUCT_ID, productId);
        values.put(HISTORY_PURCHASE_TIME, purchaseTime);
        values.put(HISTORY_DEVELOPER_PAYLOAD, developerPayload);
        // replace overwrites an existing row with the same order id, so a re-reported order
        // changes state instead of adding a row. For example, an order first PURCHASED and then
        // REFUNDED lowers the count by one.
        db.replace(HISTORY_TABLE, null, values);

        // Quantity is the number of PURCHASED rows for this product, e.g. two purchased orders and
        // one refunded order give 2.
        Cursor cursor = db.query(HISTORY_TABLE, new String[] { HISTORY_ORDER_ID },
                HISTORY_PRODUCT_ID + "=? AND " + HISTORY_STATE + "=?",
                new String[] { productId, Integer.toString(GPlayConsts.PurchaseState.PURCHASED.ordinal()) },
                null, null, null);
        try {
            return cursor.getCount();
        } finally {
            // The cursor is closed even if getCount throws.
            cursor.close();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + HISTORY_TABLE + " ("
                    + HISTORY_ORDER_ID + " TEXT PRIMARY KEY, "
                    + HISTORY_STATE + " INTEGER, "
                    + HISTORY_PRODUCT_ID + " TEXT, "
                    + HISTORY_PURCHASE_TIME + " INTEGER, "
                    + HISTORY_DEVELOPER_PAYLOAD + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading discards every stored purchase and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
            onCreate(db);
        }
    }
}
