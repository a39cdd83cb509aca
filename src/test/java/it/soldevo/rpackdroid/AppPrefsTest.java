/*
 * Checks how AppPrefs builds its sort clause: a fresh store yields time descending, choosing the
 * current column again flips its direction each time, and choosing a different column starts that
 * column ascending.
 */
package it.soldevo.rpackdroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void choosingTheSameSortColumnFlipsTheDirectionAndAnotherStartsAscending() {
        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        assertEquals("time COLLATE NOCASE DESC", prefs.getSortType());
        prefs.setSortType("time");
        assertEquals("time COLLATE NOCASE ASC", prefs.getSortType());
        prefs.setSortType("time");
        assertEquals("time COLLATE NOCASE DESC", prefs.getSortType());
        prefs.setSortType("result");
        assertEquals("result COLLATE NOCASE ASC", prefs.getSortType());
    }
}
