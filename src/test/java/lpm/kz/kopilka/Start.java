/*
 * Runs as a Robolectric test that can also be started as a plain program through main. It prints
 * the replacement server's base URL and builds the SplashActivity. It then renders the splash
 * window into a PNG and leaves the splash through AppHost.leaveSplash. The LoginActivity that
 * follows is rendered the same way. show draws each screen into a bitmap, writes the PNG and
 * prints the texts AppHost finds in it.
 */
package lpm.kz.kopilka;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the replacement server, lets Robolectric start the
 * manifest's launcher activity, taps it, and saves each screen under target/ with its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * Runs this class's tests through JUnitCore so the screens can be produced without a test
     * tool. Each failure's stack trace is printed, and the exit status is 0 only when every test
     * passed, 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        System.out.println("server: " + AppHost.server().baseUrl());
        // The configured qualifiers give a 360x640dp screen at xhdpi, twice the base density, so
        // 720x1280 pixels. That screen size feeds the bitmap size in show.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash.getWindow().getDecorView(), "start-splash");
        LoginActivity login = AppHost.leaveSplash(splash);
        show(login.getWindow().getDecorView(), "start-login");
    }

    private static void show(View root, String name) throws IOException {
        // The bitmap takes the laid-out view's size, so a view that was never measured has a width
        // or height of zero, and createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels rather than an empty image.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws and the test fails.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file + "\nvisible texts: " + AppHost.texts(root));
    }
}
