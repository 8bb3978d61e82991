package com.lorvolin.timtor.DophWifi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens Dolphin.db, the file MainActivity copies from the assets into databases/. The bundled file
 * carries this VERSION as its user_version, so it opens without onCreate.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Dolphin.db";
    public static final int VERSION = 1;

    private static DBHelper database;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    public static synchronized DBHelper getDatabase(Context context) {
        if (database == null) {
            database = new DBHelper(context.getApplicationContext());
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBItem.CREATE_OUI_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
