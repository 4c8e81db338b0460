/*
 * Drives MainActivity end to end against a local InstagramServer, which it starts on first use in
 * a temporary folder and whose address it keeps in host. Each test writes JPEG posts into a
 * channel folder with photo, saves host and channel in the prefs, and launches through RunApp so
 * that FirstActivity opens MainActivity as on a device. Results are read from Robolectric shadows
 * (the pending job, started intents, toasts and wallpaper bitmaps) and from MainActivity's static
 * data and preview arrays.
 */
package tyv.com.sunset.inst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tyv.com.sunset.inst.RunApp.allShown;
import static tyv.com.sunset.inst.RunApp.launch;
import static tyv.com.sunset.inst.RunApp.prefs;
import static tyv.com.sunset.inst.RunApp.shown;
import static tyv.com.sunset.inst.RunApp.waitFor;

import android.Manifest;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.InstagramServer;
import tyv.com.sunset.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static File photos;
    /**
     * Stays null until channel starts the server; TestJobServiceTest reads it only after calling
     * photo, which has started it by then.
     */
    static String host;

    /** A channel's folder on the stand-in server, which starts on the first call. */
    static File channel(String name) throws Exception {
        // A null host means no server yet, so the folder and port are chosen once and reused by
        // every later call.
        if (host == null) {
            photos = Files.createTempDirectory("photos").toFile();
            int port;
            // Port 0 lets the system pick a free port, and the socket closes at the end of the
            // block so the server can bind that number next.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // main returns once its HttpServer is started, so requests are served in the
            // background for the rest of the run.
            InstagramServer.main(new String[] {photos.getPath(), String.valueOf(port)});
            host = "http://127.0.0.1:" + port + "/";
        }
        // Only names the folder: callers that need it to exist call mkdirs, and for a folder that
        // was never created the server answers 404.
        return new File(photos, name);
    }

    /** Writes a blue photo into the channel and returns the address that the feed gives for it. */
    static String photo(String channel, String name, int width, int height) throws Exception {
        channel(channel).mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.BLUE);
        graphics.fillRect(0, 0, width, height);
        // Saved as .jpg because the server lists only files with that ending.
        ImageIO.write(image, "jpg", new File(channel(channel), name));
        // The feed gives this path followed by an ig_cache_key query, so assertions against
        // MainActivity.data expect it without that query.
        return host + channel + "/s640x640/" + name;
    }

    /** Starts the app on the given channel, as FirstActivity opens MainActivity. */
    static MainActivity open(String channel) throws Exception {
        channel(channel);
        // commit writes synchronously, so the values are saved before launch creates the
        // activities.
        prefs().edit().putString("host", host).putString("channel", channel).commit();
        return launch();
    }

    @Test
    public void launchSchedulesTheJobAndAsksForStorage() throws Exception {
        MainActivity main = open("launch");
        JobScheduler scheduler = main.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(new ComponentName(main, TestJobService.class), job.getService());
        // With no diff_time saved, the job's window runs from 5000 ms to 20000 ms.
        assertEquals(5000, job.getMinLatencyMillis());
        assertEquals(20000, job.getMaxExecutionDelayMillis());
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Launching again replaces pending job 0, and the expected 90000 ms shows that a saved 90
        // counts as seconds.
        prefs().edit().putInt("diff_time", 90).commit();
        open("launch");
        assertEquals(90000, scheduler.getPendingJob(0).getMaxExecutionDelayMillis());
    }

    @Test
    public void backStartsFirstActivityAgain() throws Exception {
        MainActivity main = open("back");
        // Back should start an intent that filterEquals, which ignores extras, finds equal to the
        // launcher intent FirstActivity received, and it should finish MainActivity.
        main.Back();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.filterEquals(MainActivity.fa.getIntent()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void gridShowsTheChannelsThumbnails() throws Exception {
        // One landscape, one portrait and one square photo, so every thumbnail shape is covered.
        String[] full = {photo("grid", "a.jpg", 800, 600), photo("grid", "b.jpg", 600, 800), photo("grid", "c.jpg", 500, 500)};
        GridView grid = open("grid").findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getChildCount() == 3 && allShown(grid)));
        for (int i = 0; i < 3; i++) {
            // Thumbnails come from the s150x150 path, so no side exceeds 150; for example 800x600
            // is scaled by 150/800 to 150x112.
            assertTrue(Math.max(shown(grid, i).getWidth(), shown(grid, i).getHeight()) <= 150);
        }
        // data holds the full-size addresses in the feed's name order: a, b, c.
        assertArrayEquals(full, MainActivity.data);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapSetsThePhotoWithCaptionAsBothWallpapers() throws Exception {
        photo("tap", "a.jpg", 800, 600);
        photo("tap", "b.jpg", 600, 900);
        MainActivity main = open("tap");
        GridView grid = main.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getChildCount() == 2));
        // Taps position 1, b.jpg; the expected 600x900 is that photo at full size, not the 426x640
        // that the s640x640 path would serve (scale 640/900).
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("The image is selected", ShadowToast.getTextOfLatestToast());
        // The text must match exactly, leading space included; waitFor idles the looper until this
        // second toast appears.
        assertTrue(waitFor(() -> " Wallpaper is changed".equals(ShadowToast.getTextOfLatestToast())));

        WallpaperManager wpm = WallpaperManager.getInstance(main);
        for (int flag : new int[] {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            Bitmap wallpaper = shadowOf(wpm).getBitmap(flag);
            assertEquals(600, wallpaper.getWidth());
            assertEquals(900, wallpaper.getHeight());
            assertTrue(captioned(wallpaper));
        }
    }

    /** The "@channel" caption: white text on the blue photo. */
    static boolean captioned(Bitmap wallpaper) {
        for (int y = 0; y < wallpaper.getHeight(); y++) {
            for (int x = 0; x < wallpaper.getWidth(); x++) {
                // The photo is pure blue, so its red channel stays low even after JPEG
                // compression, while white caption pixels have red 255; any pixel above 128 counts
                // as caption.
                if (Color.red(wallpaper.getPixel(x, y)) > 128) {
                    return true;
                }
            }
        }
        // Reached only after every pixel of an uncaptioned wallpaper has been scanned.
        return false;
    }

    @Test
    public void failedOrEmptyFeeds() throws Exception {
        String[] data = {"x", "y"};
        String[] preview = {"p", "q"};
        // Seeds the static arrays so the test can tell whether a failed fetch replaced them.
        MainActivity.data = data;
        MainActivity.preview = preview;
        // The missing folder is never created, so the feed request gets a 404.
        open("missing");
        // There is no change to wait for, so the test sleeps a fixed second and then idles the
        // looper to run anything that was posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame: after a failed fetch the very same arrays must remain, not new ones.
        assertSame(data, MainActivity.data);
        assertSame(preview, MainActivity.preview);

        // An existing but empty folder gives a feed whose edges list is empty.
        channel("empty").mkdirs();
        GridView grid = open("empty").findViewById(R.id.gridview);
        // The adapter being set marks the end of the fetch, even though it has no cells.
        assertTrue(waitFor(() -> grid.getAdapter() != null));
        assertEquals(0, MainActivity.data.length);
        assertEquals(0, MainActivity.preview.length);
        assertEquals(0, grid.getChildCount());
    }
}
