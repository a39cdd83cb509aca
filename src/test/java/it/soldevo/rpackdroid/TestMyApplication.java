package it.soldevo.rpackdroid;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app as every test runs it: MyApplication, but each test starts with what a new process would have.
 * Robolectric makes a new Application per test but keeps static state, such as the support library's
 * LocalBroadcastManager with the earlier tests' receivers and its SnackbarManager with their snackbars.
 */
public class TestMyApplication extends MyApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        try {
            for (String[] singleton : new String[][]{{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                    {"android.support.design.widget.SnackbarManager", "snackbarManager"}}) {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        setCloudAnalysisRunning(false);
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
