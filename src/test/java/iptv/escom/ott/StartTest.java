/*
 * Runs the app's start from MainActivity in a 1280x720 landscape configuration, following each
 * started screen until follow returns the screen it was given, and passes only if that resting
 * screen is LoginActivity. Every screen passed along is drawn into a PNG under target/screens and
 * its class name is printed.
 */
package iptv.escom.ott;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import iptv.escom.ott.activities.login.LoginActivity;
import iptv.escom.ott.activities.login.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The app's start (README): the launcher under Robolectric, each started screen handed on as the
 * device would until one waits for the user; prints each screen's name and saves its PNG under
 * target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartTest extends PortalTestBase {

    @Test
    public void freshInstallReachesSignIn() throws Exception {
        Activity aScreen = show(Robolectric.buildActivity(MainActivity.class).setup().get());
        Activity aNext;
        while ((aNext = follow(aScreen)) != aScreen) {
            aScreen = show(aNext);
        }
        assertEquals(LoginActivity.class, aScreen.getClass());
    }

    private static Activity show(Activity aScreen) throws Exception {
        View aView = aScreen.getWindow().getDecorView();
        // 1280x720 pixels matches the w1280dp-h720dp mdpi qualifiers, where one dp is one pixel.
        Bitmap aBitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        aView.draw(new android.graphics.Canvas(aBitmap));
        // Files are named by simple class name, so a screen reached twice overwrites its earlier
        // PNG.
        File aFile = new File("target/screens/" + aScreen.getClass().getSimpleName() + ".png");
        aFile.getParentFile().mkdirs();
        try (FileOutputStream anOut = new FileOutputStream(aFile)) {
            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, anOut);
        }
        System.out.println("Screen: " + aScreen.getClass().getName() + " -> " + aFile);
        return aScreen;
    }
}
