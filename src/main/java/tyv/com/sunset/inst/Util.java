/*
 * Schedules the single background job that runs TestJobService, with a run window partly read from
 * preferences.
 */
package tyv.com.sunset.inst;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class Util {
    public static void scheduleJob(Context context) {
        // the job runs TestJobService
        ComponentName serviceComponent = new ComponentName(context, TestJobService.class);
        // Id 0 is reused on every call, so scheduling again replaces the pending job.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        SharedPreferences prefs = context.getSharedPreferences("Insta", Context.MODE_PRIVATE);
        int diff = prefs.getInt("diff_time", 20);
        Log.d("LOLOUT", String.valueOf(diff));
        builder.setMinimumLatency(5 * 1000); // in milliseconds delay before the Job is run
        // The job runs no sooner than 5 s and no later than diff_time seconds after scheduling;
        // with the default 20 that is between 5 and 20 s.
        builder.setOverrideDeadline(diff * 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(builder.build());
        }
    }

}
