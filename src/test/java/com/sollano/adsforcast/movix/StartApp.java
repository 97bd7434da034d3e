/*
 * Builds the splash and pumps the main looper until it starts another activity or about 10 seconds
 * pass. It then builds that next screen from its intent, or keeps the splash if nothing was
 * started. Next it walks the view tree and prints each visible view that has an id or text.
 * Finally it lays out the decor view at 1080 × 1920 and draws it into a bitmap saved as PNG.
 * NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.sollano.adsforcast.movix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollano.adsforcast.Logx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in Robolectric from its launcher, NovaSplashActivity, with the
 * remote-config request pointed at 127.0.0.1 (no answer there), follows the splash to the screen it hands on to,
 * prints that screen's visible texts and ids and saves a screenshot to target/start-screen.png.
 * Not a test: surefire's default includes skip it; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The start.configUrl system property overrides the default loopback URL, where nothing
        // answers.
        new Logx(RuntimeEnvironment.getApplication()).setString("config_url",
                System.getProperty("start.configUrl", "http://127.0.0.1:1/my_mod.php?id="));
        Activity splash = Robolectric.buildActivity(NovaSplashActivity.class).setup().get();
        Intent next = null;
        // Up to 1000 × 10 ms, twice as long as the tests wait.
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // The class is loaded by name from the started intent's component. If nothing was started,
        // the splash itself is printed and captured.
        Activity screen = next == null ? splash
                : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Lets work posted during the new screen's setup run before the tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        print(root, "  ");
        // Measure and layout are forced at exactly 1080 × 1920, so that the views have that size
        // when drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Skips any view that is not VISIBLE, together with its whole subtree. Each level of depth
     * adds two spaces of indent. Views with neither an id nor text are not printed, but their
     * children are still visited.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
