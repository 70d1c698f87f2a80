/*
 * Stands in for the phone: it does the host's part of starting the app, and nothing of the app's.
 * It starts the stand-in server on a free loopback port, points the app's own settings at it
 * (environment LOCALHOST, host_address), lets Robolectric create App from the manifest and resume
 * the launcher activity that the manifest names, saves a picture of the screen (native graphics)
 * as target/screen.png, and keeps the app running until it is stopped with Ctrl-C.
 * Run it with: mvn -B -q test -Dtest=Phone
 */
package com.qualedex.stubs.host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.qualedex.naga.R;
import com.qualedex.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The qualifiers set a 360x640 dp screen at xhdpi, 2 px per dp, so the layout is measured on a
 * 720x1280 px display.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; getPort reads the chosen one back for the
        // app's preference and the printed address.
        StandInServer server = new StandInServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // Both preferences are written with commit, which writes before returning, so they are in
        // place when the launcher activity is built below.
        app.getSharedPreferences("functional_test_properties", 0).edit()
                .putString("host_address", "127.0.0.1:" + server.getPort()).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_environment_key),
                        app.getString(R.string.settings_environment_develop_value)).commit();

        // The activity comes from the manifest's launcher intent, not a named class; if the
        // manifest names none, launch is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, with the launcher
        // intent as its own.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs what startup posted to the main looper, so the picture shows the screen after those
        // tasks.
        shadowOf(getMainLooper()).idle();

        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Relative to the working directory; FileOutputStream throws if target does not exist
        // there.
        File file = new File("target", "screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app is running, on the stand-in server at 127.0.0.1:" + server.getPort() + ".");
        System.out.println("A picture of its screen: " + file);
        System.out.println("Stop it with Ctrl-C.");
        // Never returns: each turn runs what falls due in the next 200 ms of the looper's clock,
        // then sleeps 200 ms, so the app's timers run at about real speed.
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
    }
}
