/*
 * Exposes the two scanner tables through content URIs. A static UriMatcher maps each table path,
 * with or without a trailing numeric id, to a code, and every operation switches on that code to
 * choose the table and decide whether to build its own id filter. The database helper is created
 * in onCreate and opened only when an operation first needs it. Inserts and updates check required
 * values before writing, and every write that changes rows notifies observers of the URI, so
 * cursors returned by query, which register on their own URI, can refresh.
 */
package it.soldevo.rpackdroid.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class ScannerProvider extends ContentProvider {
    private static final String logTag = ScannerProvider.class.getSimpleName();
    /**
     * Built once in the static block and shared by all instances. A URI with an unknown path or a
     * non-numeric id segment gives NO_MATCH (-1) and reaches the default branch of each method.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Set in onCreate, which the system runs before this provider handles any query, insert,
     * update or delete.
     */
    private ScannerDatabaseHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // getLastPathSegment of the contract URI yields the table path, so the matcher paths
        // follow the contract instead of repeating the strings.
        uriMatcher.addURI(ScannerContract.AUTHORITY, ScannerContract.MyApps.myAppsUri.getLastPathSegment(),
                ScannerContract.MyApps.CODE_MYAPPS);
        // A # segment matches digits only, so .../myapps/7 gives CODE_MYAPPS_ID while
        // .../myapps/abc matches nothing.
        uriMatcher.addURI(ScannerContract.AUTHORITY, ScannerContract.MyApps.myAppsUri.getLastPathSegment() + "/#",
                ScannerContract.MyApps.CODE_MYAPPS_ID);
        uriMatcher.addURI(ScannerContract.AUTHORITY, ScannerContract.Apks.apksUri.getLastPathSegment(),
                ScannerContract.Apks.CODE_APKS);
        uriMatcher.addURI(ScannerContract.AUTHORITY, ScannerContract.Apks.apksUri.getLastPathSegment() + "/#",
                ScannerContract.Apks.CODE_APKS_ID);
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper, so no disk work happens here. The file is created or opened
        // on the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new ScannerDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c;

        // Unknown URIs throw IllegalArgumentException, so c has been assigned on every path that
        // reaches setNotificationUri.
        switch (uriMatcher.match(uri)) {
            case ScannerContract.MyApps.CODE_MYAPPS:
                c = db.query(ScannerDatabaseHelper.TABLE_MYAPPS, projection, selection, selArgs, null, null, sortOrder);
                break;
            case ScannerContract.MyApps.CODE_MYAPPS_ID:
                // For an id URI the caller's selection and arguments are replaced, not combined.
                // For example, .../myapps/7 becomes the selection _id=? with the argument "7".
                selection = ScannerContract.MyApps._ID + "=?";
                selArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
                c = db.query(ScannerDatabaseHelper.TABLE_MYAPPS, projection, selection, selArgs, null, null, sortOrder);
                break;
            case ScannerContract.Apks.CODE_APKS:
                c = db.query(ScannerDatabaseHelper.TABLE_APKS, projection, selection, selArgs, null, null, sortOrder);
                break;
            case ScannerContract.Apks.CODE_APKS_ID:
                // Uses the same id rule as myapps, applied to the apks table.
                selection = ScannerContract.Apks._ID + "=?";
                selArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
                c = db.query(ScannerDatabaseHelper.TABLE_APKS, projection, selection, selArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // Set the notification URI for the Cursor so it is notified when the
        // content URI changes.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        // The caller owns the returned cursor and has to close it.
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase database;
        long id;

        // Only the two table URIs accept inserts. An id URI falls to the default branch and
        // throws, because the database assigns the row id.
        int match = uriMatcher.match(uri);
        switch (match) {
            case ScannerContract.MyApps.CODE_MYAPPS:
                // getAsString turns any stored value into text and returns null when the key is
                // absent or holds null. These checks therefore only test that name, package name,
                // size and result are present; time is enforced only by the table's NOT NULL
                // constraint.
                String name = contentValues.getAsString(ScannerContract.MyApps.COLUMN_APP_NAME_NAME);
                if (name == null)
                    throw new IllegalArgumentException(("App requires a name"));
                String pkgName = contentValues.getAsString(ScannerContract.MyApps.COLUMN_APP_NAME_PACKAGE_NAME);
                if (pkgName == null)
                    throw new IllegalArgumentException(("App requires a package name"));
                String size = contentValues.getAsString(ScannerContract.MyApps.COLUMN_APP_NAME_SIZE);
                if (size == null)
                    throw new IllegalArgumentException(("App requires a size"));
                String result = contentValues.getAsString(ScannerContract.MyApps.COLUMN_APP_NAME_RESULT);
                if (result == null)
                    throw new IllegalArgumentException("App requires a result");

                database = dbHelper.getWritableDatabase();
                // contentValues is written as given, including columns not checked above.
                // SQLiteDatabase.insert returns -1 when the row is rejected, for example on a NOT
                // NULL violation.
                id = database.insert(ScannerDatabaseHelper.TABLE_MYAPPS, null, contentValues);

                // A failed insert returns null instead of throwing, so callers have to check the
                // returned URI.
                if (id == -1) {
                    Log.e(logTag, "Failed to insert row for " + uri);
                    return null;
                }

                getContext().getContentResolver().notifyChange(uri, null);
                // Appends the new row id. For example, an insert on .../apks that gets id 12
                // returns .../apks/12, which query, update and delete then treat as an id URI.
                return ContentUris.withAppendedId(uri, id);

            case ScannerContract.Apks.CODE_APKS:
                // Applies the same presence rules to apks: file name, path, package name, size and
                // result must all be non-null.
                String file_name = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_FILE_NAME);
                if (file_name == null)
                    throw new IllegalArgumentException(("App requires a name"));
                String file_path = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_FILE_PATH);
                if (file_path == null)
                    throw new IllegalArgumentException(("App requires a path"));
                String package_name = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_PACKAGE_NAME);
                if (package_name == null)
                    throw new IllegalArgumentException(("App requires a package name"));
                String file_size = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_SIZE);
                if (file_size == null)
                    throw new IllegalArgumentException(("App requires a size"));
                String results = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_RESULT);
                if (results == null)
                    throw new IllegalArgumentException("App requires a result");

                database = dbHelper.getWritableDatabase();
                id = database.insert(ScannerDatabaseHelper.TABLE_APKS, null, contentValues);

                if (id == -1) {
                    Log.e(logTag, "Failed to insert row for " + uri);
                    return null;
                }

                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, id);

            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selArgs) {

        // The id cases replace the selection with an _id filter. After that they share the same
        // validation and write path as the table cases.
        switch (uriMatcher.match(uri)) {
            case ScannerContract.MyApps.CODE_MYAPPS:
                return updateMyApps(uri, contentValues, selection, selArgs);
            case ScannerContract.MyApps.CODE_MYAPPS_ID:
                selection = ScannerContract.MyApps._ID + "=?";
                selArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
                return updateMyApps(uri, contentValues, selection, selArgs);
            case ScannerContract.Apks.CODE_APKS:
                return updateApks(uri, contentValues, selection, selArgs);
            case ScannerContract.Apks.CODE_APKS_ID:
                selection = ScannerContract.Apks._ID + "=?";
                selArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
                return updateApks(uri, contentValues, selection, selArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
    }

    /**
     * Unlike insert, update only validates keys that are present, so a partial update is allowed.
     * An explicit null for a checked column throws. The checked columns are name, size, result and
     * used APIs.
     */
    private int updateMyApps(Uri uri, ContentValues contentValues, String selection, String[] selArgs) {

        if (contentValues.containsKey(ScannerContract.MyApps.COLUMN_APP_NAME_NAME)) {
            String name = contentValues.getAsString(ScannerContract.MyApps.COLUMN_APP_NAME_NAME);
            if (name == null)
                throw new IllegalArgumentException(("App requires a name"));
        }

        if (contentValues.containsKey(ScannerContract.MyApps.COLUMN_APP_NAME_SIZE)) {
            String size = contentValues.getAsString(ScannerContract.MyApps.COLUMN_APP_NAME_SIZE);
            if (size == null)
                throw new IllegalArgumentException(("App requires a size"));
        }

        if (contentValues.containsKey(ScannerContract.MyApps.COLUMN_APP_NAME_RESULT)) {
            String result = contentValues.getAsString(ScannerContract.MyApps.COLUMN_APP_NAME_RESULT);
            if (result == null)
                throw new IllegalArgumentException(("App requires a result"));
        }

        // The used-APIs column may be null on insert, but once an update includes it, the value
        // must be non-null.
        if (contentValues.containsKey(ScannerContract.MyApps.COLUMN_APP_NAME_USED_APIS)) {
            String api = contentValues.getAsString(ScannerContract.MyApps.COLUMN_APP_NAME_USED_APIS);
            if (api == null)
                throw new IllegalArgumentException(("App requires used APIs"));
        }

        // Returns 0 for an empty ContentValues without touching the database, because
        // SQLiteDatabase.update throws on empty values.
        if (contentValues.size() == 0)
            return 0;

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // A null selection updates every row in the table. rows is the number of rows SQLite
        // reports as changed.
        int rows = database.update(ScannerDatabaseHelper.TABLE_MYAPPS, contentValues, selection, selArgs);

        // Notifies only when rows changed, so an update that matched nothing does not wake
        // observers.
        if (rows != 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return rows;
    }

    /**
     * Applies the same partial-update rules to apks, covering file name, path, package name, size
     * and result.
     */
    private int updateApks(Uri uri, ContentValues contentValues, String selection, String[] selArgs) {

        if (contentValues.containsKey(ScannerContract.Apks.COLUMN_APP_NAME_FILE_NAME)) {
            String file_name = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_FILE_NAME);
            if (file_name == null)
                throw new IllegalArgumentException(("App requires a file name"));
        }

        if (contentValues.containsKey(ScannerContract.Apks.COLUMN_APP_NAME_FILE_PATH)) {
            String file_path = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_FILE_PATH);
            if (file_path == null)
                throw new IllegalArgumentException(("App requires a path"));
        }

        if (contentValues.containsKey(ScannerContract.Apks.COLUMN_APP_NAME_PACKAGE_NAME)) {
            String pkg_name = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_PACKAGE_NAME);
            if (pkg_name == null)
                throw new IllegalArgumentException(("App requires a package name"));
        }

        if (contentValues.containsKey(ScannerContract.Apks.COLUMN_APP_NAME_SIZE)) {
            String size = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_SIZE);
            if (size == null)
                throw new IllegalArgumentException(("App requires a size"));
        }

        if (contentValues.containsKey(ScannerContract.Apks.COLUMN_APP_NAME_RESULT)) {
            String result = contentValues.getAsString(ScannerContract.Apks.COLUMN_APP_NAME_RESULT);
            if (result == null)
                throw new IllegalArgumentException(("App requires a result"));
        }

        if (contentValues.size() == 0)
            return 0;

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int rows = database.update(ScannerDatabaseHelper.TABLE_APKS, contentValues, selection, selArgs);

        if (rows != 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int rows;
        switch (uriMatcher.match(uri)) {
            case ScannerContract.MyApps.CODE_MYAPPS:
                // A null selection deletes every row in the table, and the returned count is the
                // number of rows removed.
                rows = database.delete(ScannerDatabaseHelper.TABLE_MYAPPS, selection, selArgs);
                if (rows != 0)
                    getContext().getContentResolver().notifyChange(uri, null);
                return rows;
            case ScannerContract.MyApps.CODE_MYAPPS_ID:
                // Delete a single row given by the ID in the URI
                selection = ScannerContract.MyApps._ID + "=?";
                selArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };

                // With the _id filter at most one row can match, so rows is 0 or 1.
                rows = database.delete(ScannerDatabaseHelper.TABLE_MYAPPS, selection, selArgs);
                if (rows != 0)
                    getContext().getContentResolver().notifyChange(uri, null);
                return rows;

            case ScannerContract.Apks.CODE_APKS:
                rows = database.delete(ScannerDatabaseHelper.TABLE_APKS, selection, selArgs);
                if (rows != 0)
                    getContext().getContentResolver().notifyChange(uri, null);
                return rows;
            case ScannerContract.Apks.CODE_APKS_ID:
                // Delete a single row given by the ID in the URI
                selection = ScannerContract.Apks._ID + "=?";
                selArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };

                rows = database.delete(ScannerDatabaseHelper.TABLE_APKS, selection, selArgs);
                if (rows != 0)
                    getContext().getContentResolver().notifyChange(uri, null);
                return rows;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns the directory MIME type for table URIs and the item type for id URIs, each
        // ending in the table's path segment. For example, .../myapps/3 gives the item type ending
        // in /myapps.
        final int match = uriMatcher.match(uri);
        switch (match) {
            case ScannerContract.MyApps.CODE_MYAPPS:
                return "vnd.android.cursor.dir/it.soldevo.rpackdroid/" + ScannerContract.MyApps.myAppsUri.getLastPathSegment();
            case ScannerContract.MyApps.CODE_MYAPPS_ID:
                return "vnd.android.cursor.item/it.soldevo.rpackdroid/" + ScannerContract.MyApps.myAppsUri.getLastPathSegment();
            case ScannerContract.Apks.CODE_APKS:
                return "vnd.android.cursor.dir/it.soldevo.rpackdroid/" + ScannerContract.Apks.apksUri.getLastPathSegment();
            case ScannerContract.Apks.CODE_APKS_ID:
                return "vnd.android.cursor.item/it.soldevo.rpackdroid/" + ScannerContract.Apks.apksUri.getLastPathSegment();
            default:
                // Unmatched URIs throw IllegalStateException here, where the other methods throw
                // IllegalArgumentException.
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }
}
