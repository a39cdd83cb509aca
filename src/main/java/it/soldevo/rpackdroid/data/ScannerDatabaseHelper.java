/*
 * Creates and opens the SQLite file behind the provider, with two tables whose column names come
 * from the contract classes, so the schema and the provider's queries name the same columns.
 * SQLiteOpenHelper calls onCreate only when the database file does not yet exist.
 */
package it.soldevo.rpackdroid.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class ScannerDatabaseHelper extends SQLiteOpenHelper {
    static final String TABLE_MYAPPS = "myapps";
    static final String TABLE_APKS = "apks";
    private static final String DATABASE_NAME = "scanner.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade when the stored version is lower.
     */
    private static final int DATABASE_VERSION = 3;

    ScannerDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Size, result and time are NOT NULL, and _ID comes from BaseColumns. SQLite rejects an
        // insert that lacks any of the NOT NULL columns, and the provider then receives an id of
        // -1.
        final String CREATE_TABLE_MYAPPS = "CREATE TABLE " + TABLE_MYAPPS +
                " (" + ScannerContract.MyApps._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ScannerContract.MyApps.COLUMN_APP_NAME_NAME + " TEXT, " +
                ScannerContract.MyApps.COLUMN_APP_NAME_PACKAGE_NAME + " TEXT, " +
                ScannerContract.MyApps.COLUMN_APP_NAME_SIZE + " REAL NOT NULL, " +
                ScannerContract.MyApps.COLUMN_APP_NAME_RESULT + " INTEGER NOT NULL, " +
                ScannerContract.MyApps.COLUMN_APP_NAME_PROBABILITIES + " TEXT, " +
                ScannerContract.MyApps.COLUMN_APP_NAME_USED_APIS + " TEXT, " +
                ScannerContract.MyApps.COLUMN_APP_NAME_TIME + " REAL NOT NULL);";

        final String CREATE_TABLE_APKS = "CREATE TABLE " + TABLE_APKS +
                " (" + ScannerContract.Apks._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ScannerContract.Apks.COLUMN_APP_NAME_FILE_NAME + " TEXT, " +
                ScannerContract.Apks.COLUMN_APP_NAME_FILE_PATH + " TEXT, " +
                ScannerContract.Apks.COLUMN_APP_NAME_PACKAGE_NAME + " TEXT, " +
                ScannerContract.Apks.COLUMN_APP_NAME_SIZE + " REAL NOT NULL, " +
                ScannerContract.Apks.COLUMN_APP_NAME_RESULT + " INTEGER NOT NULL, " +
                ScannerContract.Apks.COLUMN_APP_NAME_PROBABILITIES + " TEXT, " +
                ScannerContract.Apks.COLUMN_APP_NAME_USED_APIS + " TEXT);";

        // SQLiteOpenHelper runs onCreate inside a transaction, so if either statement throws,
        // neither table is kept.
        db.execSQL(CREATE_TABLE_MYAPPS);
        db.execSQL(CREATE_TABLE_APKS);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
