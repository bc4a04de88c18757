/*
 * Creates and opens the app's SQLite database "landalioDB" at version 1; on first open onCreate
 * builds the favorites table that other code stores and reads.
 */
package com.landalio.landalio_1130;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "landalioDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Favourite places: the service's doc_id and when it was last edited.
        db.execSQL("create table favorites ("
                + "id integer primary key autoincrement,"
                + "doc_id text,"
                + "date_edit integer" + ");");
    }

    /**
     * The body is empty, so raising the version passed to super would keep the version-1 table
     * exactly as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
