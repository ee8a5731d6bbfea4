/*
 * Launches the app screen by screen under Robolectric. It first does the same host setup the tests
 * use. Then it builds each activity from the intent the previous one started, lets the main looper
 * run, prints the class name and saves a PNG of the decor view. The chain ends when an activity
 * starts nothing, or after ten screens.
 */
package com.ixvetro.dropometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixvetro.dropometer.UI.SplashActivity;
import com.ixvetro.libdropometer.service.CalculatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: `mvn -B -ntp test -Dtest=Start`. It does the host's part
 * only (binds CalculatorService as Android would and grants the permissions), launches
 * SplashActivity, follows each activity it starts, prints their names and writes a screenshot of
 * every screen to target/screens/. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CalculatorService service = Robolectric.setupService(CalculatorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CalculatorService.class), service.onBind(null));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);

        File screens = new File("target/screens");
        screens.mkdirs();
        Intent next = new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity.class);
        for (int n = 1; next != null && n <= 10; n++) {
            // The started intent names the class; asSubclass throws ClassCastException if it is
            // not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            // Idling runs the work the screen posted during start-up before the screenshot is
            // taken and before its started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(screen.getSimpleName());
            View root = activity.getWindow().getDecorView();
            // Android's createBitmap refuses a zero width or height, so a view that was never laid
            // out still yields a 1x1 image.
            Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Files are numbered in launch order, for example 1-SplashActivity.png.
            try (FileOutputStream out = new FileOutputStream(new File(screens, n + "-" + screen.getSimpleName() + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Returns and removes the first intent this activity started; null ends the loop.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }
}
