/*
 * Shared setup for the Robolectric screen tests. host must run before any activity is built, as
 * from a @Before method. It installs the service binding and the permissions, and resets the
 * TaskManager and the FileProvider cache, all of which the screens read when they start.
 * openAccounts then builds the accounts screen and calls openGate. openGate invokes the screen's
 * private callback by reflection and drains the main looper, so its UI changes are visible. idle
 * and await drive the main looper from the test thread.
 */
package com.ixvetro.dropometer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ixvetro.dropometer.UI.AccountsActivity;
import com.ixvetro.dropometer.config.Activator;
import com.ixvetro.libdropometer.service.CalculatorService;
import com.ixvetro.libdropometer.service.TaskManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the screens share: the host's part (CalculatorService bound as Android would,
 * permissions granted, a fresh TaskManager) and the way past the activation gate, which the test
 * opens itself through the accounts screen's activatorCallback.onValidate().
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Binds the real CalculatorService, resets the TaskManager singleton, grants every permission. */
    public static Application host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CalculatorService service = Robolectric.setupService(CalculatorService.class);
        // Binding to CalculatorService's component now yields the binder of the service built just
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CalculatorService.class), service.onBind(null));
        Field instance = TaskManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static instance field drops whatever TaskManager an earlier test left
        // behind.
        instance.set(null, null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants exactly the permissions the manifest requests.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // FileProvider keeps the roots it resolved in a static cache: each test has its own folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        return app;
    }

    /** The folder the accounts screen lists: one sub-folder per account. */
    public static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "DropAngle");
    }

    /** Runs what is posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work of other threads included); fails after 60 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // The condition is checked on the test thread between idles. The 10 ms sleep lets other
        // threads post, and each pass runs what they posted.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** Opens the gate as a confirmed activation would: the screen's own activatorCallback.onValidate(). */
    public static void openGate(AccountsActivity accounts) throws Exception {
        Field field = AccountsActivity.class.getDeclaredField("activatorCallback");
        field.setAccessible(true);
        ((Activator.ActivatorCallback) field.get(accounts)).onValidate();
        // Runs what onValidate posted, so the screen shows its unlocked state before the caller
        // looks.
        idle();
    }

    /** Starts the accounts screen (created, started, resumed) and opens its gate. */
    public static AccountsActivity openAccounts() throws Exception {
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        idle();
        openGate(accounts);
        return accounts;
    }
}
