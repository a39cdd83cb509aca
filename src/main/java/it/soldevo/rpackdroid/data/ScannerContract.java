/*
 * Holds the provider authority, content URIs, column names and URI match codes that the database
 * helper, the provider and the package listener all share, so the table schema, URI routing and
 * queries use the same constants.
 */
package it.soldevo.rpackdroid.data;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ScannerContract {
    private static final String SCHEME = "content://";
    public static final String AUTHORITY = "it.soldevo.rpackdroid";
    /**
     * Each table URI is this base plus one path segment, and the provider registers that last
     * segment as its match path.
     */
    private static final Uri baseUri = Uri.parse(SCHEME + AUTHORITY);

    public static final class MyApps implements BaseColumns {
        public static final Uri myAppsUri = Uri.withAppendedPath(baseUri, "myapps");
        public final static String COLUMN_APP_NAME_NAME = "name";
        public final static String COLUMN_APP_NAME_PACKAGE_NAME = "package_name";
        public final static String COLUMN_APP_NAME_SIZE = "size";
        public final static String COLUMN_APP_NAME_RESULT = "result";
        public final static String COLUMN_APP_NAME_PROBABILITIES = "probabilities";
        public final static String COLUMN_APP_NAME_USED_APIS = "api";
        public final static String COLUMN_APP_NAME_TIME = "time";
        /**
         * Match codes only need to be distinct across both tables. The provider switches on them
         * to choose the table and to tell whether the URI carries a row id.
         */
        static final int CODE_MYAPPS = 50;
        static final int CODE_MYAPPS_ID = 51;
    }

    public static final class Apks implements BaseColumns {
        public static final Uri apksUri = Uri.withAppendedPath(baseUri, "apks");
        public final static String COLUMN_APP_NAME_FILE_NAME = "file_name";
        public final static String COLUMN_APP_NAME_FILE_PATH = "file_path";
        public final static String COLUMN_APP_NAME_PACKAGE_NAME = "package_name";
        public final static String COLUMN_APP_NAME_SIZE = "size";
        public final static String COLUMN_APP_NAME_RESULT = "result";
        public final static String COLUMN_APP_NAME_PROBABILITIES = "probabilities";
        public final static String COLUMN_APP_NAME_USED_APIS = "api";
        static final int CODE_APKS = 100;
        static final int CODE_APKS_ID = 101;
    }
}
