/*
 * Stores and looks up vendor names by MAC prefix in one SQLite table of two text columns, reached
 * through the helper obtained in the constructor. Rows are added one at a time and looked up by
 * exact prefix text, and the whole table can be dropped and rebuilt; callers close the helper when
 * they are done.
 */
package com.lorvolin.timtor.DophWifi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBItem {
    public static final String OUI_TABLE_NAME = "ouilist";
    public static final String OUI_MAC_COLUMN = "macaddress";
    public static final String OUI_FACTORY_COLUMN = "factory";

    /**
     * There is no primary key or unique constraint, so inserting the same prefix twice keeps both
     * rows.
     */
    public static final String CREATE_OUI_TABLE =
                        " CREATE TABLE " + OUI_TABLE_NAME + " ( " +
                        OUI_MAC_COLUMN + " TEXT, " +
                        OUI_FACTORY_COLUMN + " TEXT" +
                        " ) ";

    public static final String DROP_OUI_TABLE =
                        "DROP TABLE IF EXISTS " + OUI_TABLE_NAME;


    private DBHelper dbHelper;

    public DBItem(Context context) {
        dbHelper = DBHelper.getDatabase(context);
    }

    public void insertIntoOuiTable(String macaddress, String factory) {
        ContentValues cv = new ContentValues();
        cv.put(OUI_MAC_COLUMN, macaddress);
        cv.put(OUI_FACTORY_COLUMN, factory);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(OUI_TABLE_NAME, null, cv);
    }

    /**
     * Returns the vendor of the first matching row, or an empty string when no row matches; the
     * cursor is closed before returning.
     */
    public String findFactory(String macaddress) {
        String factory = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String STATEMENT = "SELECT " + OUI_FACTORY_COLUMN + " FROM " +
                            OUI_TABLE_NAME + " WHERE " + OUI_MAC_COLUMN + " = ?";
        Cursor result = db.rawQuery(STATEMENT, new String[]{macaddress});
        if(result.moveToFirst()) {
            factory = result.getString(result.getColumnIndex(OUI_FACTORY_COLUMN));
        }
        result.close();

        return factory;
    }

    /**
     * Drops the table, then hands the writable database to the helper's onCreate; inserts made
     * after this rely on that call creating the table again.
     */
    public void updateDB() {
        dbHelper.getWritableDatabase().execSQL(DBItem.DROP_OUI_TABLE);
        dbHelper.onCreate(dbHelper.getWritableDatabase());
    }

    public void closeDB() {
        dbHelper.close();
    }
}
