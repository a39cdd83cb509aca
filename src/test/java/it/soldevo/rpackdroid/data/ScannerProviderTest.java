/*
 * Exercises the scanner content provider through the application's ContentResolver for both
 * tables. It covers inserts, queries with item and table URIs, updates, deletes and change
 * notifications, along with the rejection of unknown URIs and incomplete rows. cycle() runs one
 * sequence on a table; it relies on the table being empty at the start and on two inserts getting
 * consecutive ids.
 */
package it.soldevo.rpackdroid.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes alternating key and value arguments and stores each value as its String form. A null
     * value stays null, which the null-update checks below rely on.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
        return values;
    }

    /**
     * Removes the key from the given values and returns that same object.
     */
    private static ContentValues without(ContentValues values, String key) {
        values.remove(key);
        return values;
    }

    private static ContentValues app(String name) {
        // My Apps rows carry a time, while APK rows carry a file path instead.
        return values("name", name, "package_name", "app." + name, "size", 10, "result", 0, "time", 1);
    }

    private static ContentValues apk(String name) {
        return values("file_name", name, "file_path", "/sdcard/" + name, "package_name", "app." + name,
                "size", 10, "result", 0);
    }

    /**
     * Lists the rows matching result=9, sorted by the given column, as name and result joined
     * together, for example "one9 two9".
     */
    private String names(Uri uri, String column) {
        StringBuilder names = new StringBuilder();
        try (Cursor c = resolver.query(uri, null, "result=?", new String[]{"9"}, column)) {
            while (c.moveToNext())
                names.append(c.getString(c.getColumnIndex(column))).append(c.getInt(c.getColumnIndex("result"))).append(' ');
        }
        return names.toString().trim();
    }

    /** Runs the same cycle on a table through the provider the manifest registers. */
    private void cycle(Uri table, String column, ContentValues one, ContentValues two) {
        Uri first = resolver.insert(table, one);
        Uri second = resolver.insert(table, two);
        // The second insert's id is the first insert's id plus one.
        assertEquals(ContentUris.withAppendedId(table, ContentUris.parseId(first) + 1), second);
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(resolver).getNotifiedUris();
        // The last notification after an insert is for the table URI.
        assertEquals(table, notified.get(notified.size() - 1).uri);

        // An item URI replaces the caller's selection with its id; the table URI keeps it.
        assertEquals("one0", names(first, column));
        assertEquals("", names(table, column));

        // The item update sets one to 9. The table update with result=0 then reaches only two.
        assertEquals(1, resolver.update(first, values("result", 9), null, null));
        assertEquals(1, resolver.update(table, values("result", 9), "result=?", new String[]{"0"}));
        assertEquals("one9 two9", names(table, column));

        // Deleting the same item twice returns 1, then 0.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(0, resolver.delete(first, null, null));
        assertEquals("two9", names(table, column));
        assertEquals(1, resolver.delete(table, "result=?", new String[]{"9"}));
        assertEquals("", names(table, column));
    }

    @Test
    public void queriesInsertsUpdatesAndDeletesBothTablesAndTheirRows() {
        cycle(ScannerContract.MyApps.myAppsUri, "name", app("one"), app("two"));
        cycle(ScannerContract.Apks.apksUri, "file_name", apk("one"), apk("two"));
    }

    @Test
    public void refusesUnknownUrisAndRowsWithoutTheirValues() {
        Uri myApps = ScannerContract.MyApps.myAppsUri;
        for (Uri unknown : new Uri[]{Uri.withAppendedPath(myApps, "abc"),
                Uri.parse("content://" + ScannerContract.AUTHORITY + "/other")}) {
            // A non-numeric item path and an unknown path both throw IllegalArgumentException for
            // all four operations.
            assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
            assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, app("x")));
            assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, app("x"), null, null));
            assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        }
        // A My Apps row without package_name, or an APK row without file_path, is refused with an
        // exception.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(myApps, without(app("x"), "package_name")));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.insert(ScannerContract.Apks.apksUri, without(apk("x"), "file_path")));
        // time is NOT NULL in the schema: the insert fails and gives null.
        assertNull(resolver.insert(myApps, without(app("x"), "time")));

        Uri row = resolver.insert(myApps, app("x"));
        // Updates that set name or result to null are refused, whether they go through an item URI
        // or a table URI.
        assertThrows(IllegalArgumentException.class, () -> resolver.update(row, values("name", null), null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.update(ScannerContract.Apks.apksUri, values("result", null), null, null));
        // Empty values change nothing and return 0.
        assertEquals(0, resolver.update(row, new ContentValues(), null, null));
        // A row that is not there changes nothing and tells no observer.
        int notified = shadowOf(resolver).getNotifiedUris().size();
        assertEquals(0, resolver.update(ContentUris.withAppendedId(myApps, 99), values("result", 1), null, null));
        assertEquals(notified, shadowOf(resolver).getNotifiedUris().size());
    }
}
