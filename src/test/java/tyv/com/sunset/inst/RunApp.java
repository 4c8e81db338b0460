/*
 * Holds the helpers the tests share, plus one manual run that walks the whole app against a live
 * server and prints what it sees. launch follows the launcher path through FirstActivity, and
 * waitFor keeps idling the main looper so work posted from the app's threads gets done. shown and
 * allShown read the bitmaps inside the grid's cells. run saves the host, channel and name given as
 * system properties, waits for the grid, taps one cell, runs the job once by hand and then calls
 * Back, printing cells, toasts and wallpaper sizes along the way.
 */
package tyv.com.sunset.inst;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import tyv.com.sunset.R;

/**
 * The start: Robolectric plays the device. Run with
 * mvn -q test -Dtest=RunApp -Dhost=http://127.0.0.1:PORT/ [-Dchannel=NAME] [-Dname=NAME] [-Dtap=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * Every test writes its host, channel and other keys through this one "Insta" file, committed
     * before launch() is called.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Insta", Context.MODE_PRIVATE);
    }

    /** Launches FirstActivity as the launcher would, and MainActivity from the intent it starts. */
    static MainActivity launch() {
        // Built like the launcher's intent, because Back's restarted intent is compared with the
        // one FirstActivity received.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), FirstActivity.class);
        // setup() runs create, start and resume; the startActivity in FirstActivity.onCreate is
        // only recorded, not carried out.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launcher).setup().get();
        // MainActivity is built from that recorded intent, the way the system would start it.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
    }

    /** Lets the main looper run what the app's threads hand it, until done, for ten seconds at most. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, which is the ten-second limit.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Work that background threads post to the main looper runs only when the test idles
            // it, as with ImageAdapter's thumbnails.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout this returns false instead of throwing, so each caller decides whether to
        // assert.
        return done.getAsBoolean();
    }

    static Bitmap shown(GridView grid, int cell) {
        // Cells are ImageViews as ImageAdapter makes them; an empty cell has either no drawable or
        // a drawable with no bitmap, and both give null.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) grid.getChildAt(cell)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /**
     * Also true for a grid with no children.
     */
    static boolean allShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (shown(grid, i) == null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void run() throws Exception {
        // The host property is required; name is saved under the key "getName", the same key
        // TestJobServiceTest uses.
        SharedPreferences.Editor editor = prefs().edit().putString("host", System.getProperty("host"));
        if (System.getProperty("channel") != null) {
            editor.putString("channel", System.getProperty("channel"));
        }
        if (System.getProperty("name") != null) {
            editor.putString("getName", System.getProperty("name"));
        }
        editor.commit();
        final MainActivity main = launch();
        final GridView grid = main.findViewById(R.id.gridview);
        // Waits until the adapter is set and there is one child for each of its items.
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount()));
        // a thumbnail that fails to load leaves its cell empty
        waitFor(() -> allShown(grid));
        for (int i = 0; i < grid.getChildCount(); i++) {
            Bitmap bitmap = shown(grid, i);
            // Prints the cell's thumbnail address beside its bitmap size, or "empty".
            System.out.println("cell " + i + ": " + MainActivity.preview[i] + " "
                    + (bitmap == null ? "empty" : bitmap.getWidth() + "x" + bitmap.getHeight()));
        }
        // Taps the first cell when no tap property is given.
        int tap = Integer.getInteger("tap", 0);
        // The id passed equals the position, just as ImageAdapter.getItemId returns it.
        grid.performItemClick(grid.getChildAt(tap), tap, tap);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> " Wallpaper is changed".equals(ShadowToast.getTextOfLatestToast())));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        printWallpapers("tap " + tap);

        JobScheduler scheduler = main.getSystemService(JobScheduler.class);
        System.out.println("job pending: " + scheduler.getPendingJob(0));
        // Kept so the job's wallpaper can be checked against it by reference.
        final Bitmap before = shadowOf(WallpaperManager.getInstance(main)).getBitmap(WallpaperManager.FLAG_LOCK);
        // Drops the job the app scheduled, so a pending job printed later can only be one that the
        // job scheduled again.
        scheduler.cancelAll();
        final TestJobService job = Robolectric.buildService(TestJobService.class).create().get();
        // Runs the job as if it had fallen due, with null parameters.
        job.onStartJob(null);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Becomes true once the service reports that the job has finished.
        assertTrue(waitFor(() -> shadowOf(job).getIsJobFinished()));
        // A different bitmap object on the lock screen shows that the job set a wallpaper again.
        assertTrue(shadowOf(WallpaperManager.getInstance(main)).getBitmap(WallpaperManager.FLAG_LOCK) != before);
        printWallpapers("job");
        System.out.println("job finished, pending again: " + scheduler.getPendingJob(0));

        main.Back();
        System.out.println("Back() starts " + shadowOf(main).getNextStartedActivity()
                + (main.isFinishing() ? ", MainActivity finishing" : ""));
    }

    /**
     * Prints the home and lock wallpaper sizes, which the last tap or job run left set.
     */
    private static void printWallpapers(String after) {
        WallpaperManager wpm = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        Bitmap home = shadowOf(wpm).getBitmap(WallpaperManager.FLAG_SYSTEM);
        Bitmap lock = shadowOf(wpm).getBitmap(WallpaperManager.FLAG_LOCK);
        System.out.println("after " + after + ": home wallpaper " + home.getWidth() + "x" + home.getHeight()
                + ", lock wallpaper " + lock.getWidth() + "x" + lock.getHeight());
    }
}
