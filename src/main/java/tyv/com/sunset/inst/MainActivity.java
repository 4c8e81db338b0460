/*
 * Shows a channel's recent posts as a grid of thumbnails and sets a chosen full image as the
 * wallpaper, with the channel handle drawn on it. getJson downloads the profile JSON on a worker
 * thread, fills the static arrays data and preview with matching full and thumbnail URLs, and
 * rebuilds the grid on the UI thread. A grid tap or the background job picks an index, and
 * setWallpaper downloads that URL on its own thread, stamps the caption through stream_file_bitmap
 * and passes the bitmap to WallpaperManager.
 */
package tyv.com.sunset.inst;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tyv.com.sunset.R;

public class MainActivity extends Activity implements View.OnClickListener {
    public static FirstActivity fa;
    GridView gridview;

    /**
     * Application context, set in onCreate; it is static so initer and setAdapter can reach it,
     * and it stays null in a process where onCreate has not run.
     */
    private static Context context;
    /*for examples*/
    static String[] data = {"a", "b", "c", "d", "e", "f"};
    /**
     * Thumbnail URLs for the grid, index-aligned with data above: getJson builds both from the
     * same posts and swaps them together. Both are static, so the instance made by SetImageToBkg
     * sees them. Before a successful fetch the entries are plain letters, which setWallpaper
     * rejects at its URL parse.
     */
    static String[] preview = {"a", "b", "c", "d", "e", "f"};
    private HashMap<String, String> userInfoHashmap = new HashMap<>();

    /*method for scheduler*/
    public static void SetImageToBkg(final Context context, final Runnable done){
        // This runs from the job with no visible UI. The fetch below runs on its own thread, and
        // a second thread waits for it, so the pick uses the fetched data, then waits for the
        // wallpaper change and runs done.
        SharedPreferences prefs = context.getSharedPreferences("Insta", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING);
        // The request URL is host, then channel, then "/?__a=1", so a host ending in "/" and
        // channel "abc" give ".../abc/?__a=1".
        String chan = prefs.getString("channel", InstagramApp.TAG_CHANNEL);
        // An activity must be made on a thread with a looper, so it is made here.
        final MainActivity main = new MainActivity();
        final Thread fetch = main.getJson(prefs.getString("host", "https://www.instagram.com/") + chan + "/?__a=1");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // join returns whether the fetch succeeded or failed, so the pick below may
                    // use older URLs.
                    fetch.join();
                    Random ran = new Random();
                    // nextInt needs a positive bound, so at least one entry is required here.
                    if (data.length > 0)  {
                        // For twelve posts x falls in 0 to 11, a valid index into data.
                        int x = ran.nextInt(data.length);
                        if (x >= 0) {
                            // Waiting on the wallpaper thread keeps done from running until the
                            // download and setBitmap calls have ended.
                            main.setimg(context, x).join();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // done also runs after an interrupted wait, so the caller's job still gets
                // finished.
                done.run();
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // schedule the background job
        Util.scheduleJob(this);
        setContentView(R.layout.main);
        verifyStoragePermissions(this);
        // context must be set before initer, which reads preferences through it.
        context = getApplicationContext();
        initer();
    }

    //downloading data
    private void initer() {
        SharedPreferences prefs = context.getSharedPreferences("Insta", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING);
        String chan = prefs.getString("channel", InstagramApp.TAG_CHANNEL);
        Log.i("check bkg initer", InstagramApp.TAG_CHANNEL + " | " + chan);
        // The returned thread is not kept; getJson itself refills the grid once the response is
        // parsed.
        getJson(prefs.getString("host", "https://www.instagram.com/") + chan + "/?__a=1");
    }

    //for using data from preview - setting in gridview from adapter
    void setAdapter() throws InterruptedException {
        Point size = new Point();
        // For the instance made by SetImageToBkg, which is never attached to a window,
        // getWindowManager returns null and the grid is skipped.
        if (getWindowManager() != null) {
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize(size);
            if (context != null) {
                gridview = findViewById(R.id.gridview);
                gridview.setNumColumns(3);
                gridview.setAdapter(new ImageAdapter(MainActivity.this, size, preview));
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // position indexes data directly because both arrays come from the same
                        // posts in the same order; the toast shows at once while the download
                        // runs.
                        setimg(context, position);
                        Toast.makeText(context, "The image is selected",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Starts the intent held by fa and finishes this activity; fa must be assigned first, or the
     * call throws NullPointerException.
     */
    public void Back() {
        startActivity(fa.getIntent());
        finish();
        Log.d("Map ", "Button click in Fragment2");
    }

//-NEW PERMISSION-----------------------------------------------------------------------------------
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Only write permission is checked, but read and write are both requested under code 1; the
     * request is asynchronous, so onCreate carries on before the user answers.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Redraws the decoded image into a new bitmap, since a Canvas needs a mutable bitmap and
     * decodeStream returns an immutable one. If the stream is not an image, decodeStream returns
     * null and getConfig throws, which setWallpaper's catch prints.
     */
    public Bitmap stream_file_bitmap(Context context, InputStream in) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
        Canvas newCanvas = new Canvas(newBitmap);
        newCanvas.drawBitmap(bitmap, 0, 0, null);

        SharedPreferences prefs = context.getSharedPreferences("Insta", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING);
        final String caption = "@" + prefs.getString("channel", InstagramApp.TAG_CHANNEL) ;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Font size is about 60% of the width spread over the caption, clamped to 13..24: width
        // 1080 and "@sunset" (7 chars) give 92, clamped to 24; width 150 with 10 chars gives 9,
        // raised to 13.
        int textSize = (int) (newBitmap.getWidth() * 0.6f / caption.length());
        paint.setTextSize(Math.max(13, Math.min(24, textSize)));
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(3.0f, 3.0f, 3.0f, Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect textBounds = new Rect();
        paint.getTextBounds(caption, 0, caption.length(), textBounds);
        Random txtRandom = new Random();
        // nextInt(3) yields 0, 1 or 2; for a height of 1920 the baselines are 50.4, 1557.2 and
        // 1814.
        switch(txtRandom.nextInt(3)){
            case 0:
                // text near the top
                newCanvas.drawText(caption, (newBitmap.getWidth() / 2 - 8), newBitmap.getHeight() * 0.02f + 12, paint);
                break;
            case 1:
                // text in the lower part, above the bottom border
                newCanvas.drawText(caption, (newBitmap.getWidth() / 2), newBitmap.getHeight() * 0.81f + 2, paint);
                break;
            case 2:
                // text for bottom
                newCanvas.drawText(caption, (newBitmap.getWidth() / 2), newBitmap.getHeight() * 0.95f - 10, paint);
                break;
            default:
                // text for bottom as a default
                newCanvas.drawText(caption, (newBitmap.getWidth() / 2), newBitmap.getHeight() * 0.95f - 10, paint);
                break;
        }
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(getApplicationContext(), "Channel : " + caption, Toast.LENGTH_LONG).show();
            }
        };
        return newBitmap;
    }

    /**
     * i must be below data.length, which holds for grid positions and for the random pick, or the
     * array access throws on the calling thread.
     */
    private Thread setimg(Context context, int i) {
        if (data.length > 0) {
            Log.v("first image", data.length + " | " + data[0]);
        }
        return setWallpaper(context, data[i]);
    }
    /**
     * Network and wallpaper calls run off the UI thread, and every failure is only printed.
     * Returns that thread.
     */
    private Thread setWallpaper(final Context cont, final String url) {
        Thread set = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url1;
                    try {
                        url1 = new URL(url);
                    } catch (MalformedURLException e) {
                        Log.v("error", "URL error " + url);
                        return;
                    }
                    WallpaperManager wpm = WallpaperManager.getInstance(cont);
                    Log.v("check URL", data.length + " | " + url);
                    // Removing the size segment asks for the larger image: ".../s640x640/abc.jpg"
                    // becomes ".../abc.jpg"; a URL with neither segment is used as is.
                    String fullUrl = url.replace("/s640x640/", "/").replace("/s150x150/", "/");
                    InputStream ins = new URL(fullUrl).openStream();
                    // From API 24 the system and lock screens are set separately, each from its
                    // own download; setBitmap gets no crop hint and allows backup. Older versions
                    // get one call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        wpm.setBitmap(stream_file_bitmap(cont, ins),
                                null, true, WallpaperManager.FLAG_SYSTEM);
                        ins.close();
                        // the first stream is consumed, open it again for the lock screen
                        ins = new URL(fullUrl).openStream();
                        wpm.setBitmap(stream_file_bitmap(cont, ins),
                                null, true, WallpaperManager.FLAG_LOCK);

                    } else {
                        wpm.setBitmap(stream_file_bitmap(cont, ins));
                    }
                    ins.close();
                    // Toasts need the main thread, so the notice is posted there. getBaseContext
                    // is null for an instance that was never attached, such as the one the job
                    // makes, which skips the toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (getBaseContext() != null) {
                                    Toast.makeText(getBaseContext(), " Wallpaper is changed", Toast.LENGTH_SHORT).show();
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        set.start();
        return set;
    }
    /**
     * Fetches the channel's profile JSON off the UI thread. On success it refills data and preview
     * and rebuilds the grid. Returns that thread.
     */
    public Thread getJson(final String poster) {
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(poster);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");

                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader reader = new InputStreamReader(in);
                    // read the output from the server
                    BufferedReader buffered = new BufferedReader(reader);
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    while ((inputStr = buffered.readLine()) != null)
                        responseStrBuilder.append(inputStr);
                    buffered.close();
                    // A missing graphql, user or edge_owner_to_timeline_media key throws
                    // JSONException, caught at the end, leaving data and preview as they were.
                    JSONObject responseJsonRoot = new JSONObject(responseStrBuilder.toString());
                    //get the entry data from the response
                    JSONObject media = responseJsonRoot.getJSONObject("graphql").getJSONObject("user").getJSONObject("edge_owner_to_timeline_media");
                    if (media.has("edges")) {
                        try {
                            JSONArray edges = media.getJSONArray("edges");

                            // Both arrays are filled aside and replaced together once every post
                            // is read, so a failed or malformed fetch keeps the old URLs. An empty
                            // "edges" array leaves both arrays empty.
                            String[] full = new String[edges.length()];
                            String[] thumbs = new String[edges.length()];
                            for (int i = 0; i < edges.length(); i++) {
                                JSONObject edgeObj = edges.getJSONObject(i);                                // Get node object
                                JSONObject nodeObj = edgeObj.getJSONObject("node");
                                String imageUrl = String.valueOf(nodeObj.get("display_url"));
                                // URLs carrying "?ig_cache_key" are cut after the first ".jpg":
                                // "h/p/abc.jpg?ig_cache_key=k" becomes "h/p/abc.jpg".
                                if (imageUrl.contains("?ig_cache_key")) {
                                    imageUrl = imageUrl.split(".jpg")[0]+".jpg";
                                }
                                full[i] = imageUrl;
                                // The first thumbnail entry becomes the preview. An empty
                                // thumbnail list throws JSONException, which ends the fetch.
                                imageUrl = String.valueOf(nodeObj.getJSONArray("thumbnail_resources").getJSONObject(0).get("src"));
                                thumbs[i] = imageUrl;
                                // for test reason
                                if (i < 2) {
                                    Log.d("First two MainPicks" + i, imageUrl);
                                }
                            }
                            data = full;
                            preview = thumbs;
                            // setAdapter touches views, so it runs on the UI thread; its
                            // exceptions are only printed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setAdapter();
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (MalformedURLException e) {
                    // Every failure here is only printed; the thread ends, any join on it returns,
                    // and both arrays stay unchanged.
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        fetch.start();
        return fetch;
    }
}
