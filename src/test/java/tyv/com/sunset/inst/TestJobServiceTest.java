/*
 * Runs TestJobService directly against the channel "job" on the server that MainActivityTest
 * starts, with the name Ann saved in the prefs. Before each test two 700x400 posts are written,
 * MainActivity.data is reset to an empty array and a fresh service is built. runJob plays
 * JobScheduler's part: it clears pending jobs, calls onStartJob and checks that job 0 is pending
 * again. One test checks the part-of-day greeting and that it is not repeated; the other checks
 * that the fetched feed fills MainActivity.data and sets both wallpapers.
 */
package tyv.com.sunset.inst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tyv.com.sunset.inst.MainActivityTest.photo;
import static tyv.com.sunset.inst.RunApp.prefs;
import static tyv.com.sunset.inst.RunApp.waitFor;

import android.app.WallpaperManager;
import android.app.job.JobScheduler;
import android.graphics.Bitmap;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestJobServiceTest {
    private String[] photos;
    private TestJobService job;
    private JobScheduler scheduler;

    @Before
    public void saveChannelAndName() throws Exception {
        photos = new String[] {photo("job", "a.jpg", 700, 400), photo("job", "b.jpg", 700, 400)};
        // host is set only after the photo calls above have started the server, so it is read
        // after them.
        prefs().edit().putString("host", MainActivityTest.host)
                .putString("channel", "job").putString("getName", "Ann").commit();
        // a fresh start: nothing fetched yet
        MainActivity.data = new String[0];
        job = Robolectric.buildService(TestJobService.class).create().get();
        scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    /** Runs the job as JobScheduler does once it falls due, and checks that it is pending again. */
    private void runJob() {
        scheduler.cancelAll();
        // true means the job's work goes on after onStartJob returns.
        assertTrue(job.onStartJob(null));
        assertNotNull(scheduler.getPendingJob(0));
    }

    @Test
    public void greetsOncePerPartOfDay() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Same boundaries the job is expected to use; for example hour 14 falls in "Good Day" and
        // hour 3 in "Good Night".
        String part = hour < 5 || hour >= 23 ? "Good Night" : hour < 11 ? "Good Morning"
                : hour < 16 ? "Good Day" : hour < 19 ? "Good Afternoon" : "Good Evening";
        runJob();
        assertEquals(part + ", Ann!", ShadowToast.getTextOfLatestToast());
        assertEquals(part, prefs().getString("dayDivider", null));
        runJob();
        // Within the same part of the day the second run adds no toast, because the saved
        // dayDivider already matches.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void setsWallpaperFromTheFetchedFeedThenEnds() throws Exception {
        runJob();
        assertTrue(waitFor(() -> shadowOf(job).getIsJobFinished()));
        // The job ends without asking the system to retry; its next run comes from the job it
        // scheduled again.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertArrayEquals(photos, MainActivity.data);
        WallpaperManager wpm = WallpaperManager.getInstance(job);
        for (int flag : new int[] {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            Bitmap wallpaper = shadowOf(wpm).getBitmap(flag);
            // The full 700x400 photo, not the 640x365 that the s640x640 path would serve (scale
            // 640/700).
            assertEquals(700, wallpaper.getWidth());
            assertEquals(400, wallpaper.getHeight());
        }
    }
}
