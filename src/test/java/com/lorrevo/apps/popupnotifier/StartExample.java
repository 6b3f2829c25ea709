/*
 * A smoke run that starts whatever activity the manifest marks as launcher, lays its window out at
 * a fixed 480 × 800 px, and prints every visible, non-empty text within that area. It then draws
 * the window into a bitmap and writes it as a PNG under the directory named by the build.dir
 * property, or "target" if that is unset. Native graphics mode is needed so that drawing produces
 * real pixels.
 */
package com.lorrevo.apps.popupnotifier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start: opens the manifest's launcher activity as a launcher does, prints its texts, saves a PNG of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        // The class is loaded from the launch intent by name; asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The window is measured and laid out to exactly 480 × 800 so that widths, positions and
        // the bitmap all share one size, the same bounds onScreen tests against.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        System.out.println("Started " + type.getName() + ", visible texts:");
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The output directory must already exist, or FileOutputStream throws.
        File png = new File(System.getProperty("build.dir", "target"), "start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored by the compressor.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }

    private static void printTexts(View view) {
        // A view that is not shown ends the walk for its whole subtree, because none of its
        // children can be shown either.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && onScreen(view)) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static boolean onScreen(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // A view counts if any part of it overlaps the 480 × 800 window: at x = 470 with width 20
        // it spans 470 to 490 and counts; at x = 480 it starts outside and does not.
        return xy[0] < 480 && xy[0] + view.getWidth() > 0 && xy[1] < 800 && xy[1] + view.getHeight() > 0;
    }
}
