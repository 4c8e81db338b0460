/*
 * Feeds a GridView with one ImageView per address in the given array. getView recycles cells and
 * uses each view's tag to tie a cell to the address it should show. A new thread downloads and
 * decodes the image, then posts the bitmap to the main looper, which sets it only if the tag still
 * matches. The array is kept as passed in, so getCount and getItem follow its contents.
 */
package tyv.com.sunset.inst;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Square cells, three to a row, each loading its thumbnail off the UI thread.
 */
public class ImageAdapter extends BaseAdapter {
    private Context context;
    private int side;
    private String[] urls;

    public ImageAdapter(Context context, Point size, String[] urls) {
        this.context = context;
        // A third of the given width, with the remainder dropped: 1080 gives 360, and 1000 gives
        // 333.
        this.side = size.x / 3;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.length;
    }

    @Override
    public Object getItem(int position) {
        return urls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on every recycled view having been made here.
        final ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
        imageView.setLayoutParams(new GridView.LayoutParams(side, side));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final String url = urls[position];
        // The cell already belongs to this address, so no second download is started for it.
        if (url.equals(imageView.getTag())) {
            return imageView;
        }
        // a reused cell shows nothing until its own thumbnail arrives
        imageView.setTag(url);
        imageView.setImageBitmap(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // Views may be touched only on the UI thread, so the bitmap is posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The cell may have been recycled for another address while the
                            // download ran; a stale bitmap is dropped.
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    // On a failed download the cell keeps the empty image set earlier.
                    e.printStackTrace();
                }
            }
        }).start();
        return imageView;
    }
}
