/*
 * Runs each time the scheduled job fires: it schedules the next run, shows a greeting once per
 * part of the day and starts a wallpaper change through MainActivity.SetImageToBkg, ending the job
 * only when that change is over. The last greeting is kept in the "Insta" preferences so it is not
 * repeated.
 */
package tyv.com.sunset.inst;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Objects;

public class TestJobService extends JobService {
    public static Context context;
    private static final String TAG = "SyncService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        Intent tryService = new Intent(getApplicationContext(), Util.class);
        context = this;
        getApplicationContext().startService(tryService);
        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);
        // 0 - 23
        String dayDevider = "Good Night";
        // Hours map to greetings: 5-10 morning, 11-15 day, 16-18 afternoon, 19-22 evening; any
        // other hour, such as 23 or 3, keeps "Good Night".
        if(timeOfDay >= 5 && timeOfDay < 11){
            dayDevider = "Good Morning";
        }else if(timeOfDay >= 11 && timeOfDay < 16){
            dayDevider = "Good Day";
        }else if(timeOfDay >= 16 && timeOfDay < 19){
            dayDevider = "Good Afternoon";
        }else if(timeOfDay >= 19 && timeOfDay < 23){
            dayDevider = "Good Evening";
        }else if(timeOfDay >= 24 && timeOfDay < 5){
            dayDevider = "Good Night";
        }
        SharedPreferences prefs = context.getSharedPreferences("Insta", Context.MODE_PRIVATE);
        String restoredText = prefs.getString("getName", "my friend");
        String lastDivider = prefs.getString("dayDivider", "");
        // reschedule the job
        Util.scheduleJob(getApplicationContext());
        //if last greeting is not equal to current
        if(!Objects.equals(lastDivider, dayDevider)){
            // The toast appears only when the part of the day differs from the stored one, e.g.
            // the first run after 11 switches from morning to day; the new value is then saved.
            Toast.makeText(getApplicationContext(), dayDevider + ", " + restoredText +"!", Toast.LENGTH_SHORT).show();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("dayDivider", dayDevider);
            prefsEditor.apply();

        }

        // The wallpaper change goes on off the main thread, and the job ends once it is over.
        MainActivity.SetImageToBkg(context, new Runnable() {
            @Override
            public void run() {
                jobFinished(params, false);
            }
        });

        // true tells the system the work goes on in another thread; jobFinished in the callback
        // ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // ask for a reschedule
        return true;
    }

}
