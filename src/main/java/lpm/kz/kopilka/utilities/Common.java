package lpm.kz.kopilka.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads images into views, keeping decoded bitmaps in a memory cache keyed by URL.
 */
public class Common {

    private static LruCache<String, Bitmap> cache;

    /**
     * Makes the cache once, sized to an eighth of the heap; later calls keep the existing one.
     */
    public static void initCache() {
        if (cache == null) {
            cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * execute(url) loads the image (from the cache if there) and sets it into the view, unless the
     * activity is finishing. A failed download leaves the view as it was.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private final Activity activity;
        private final ImageView imageView;

        public DownloadImageTask(Activity activity, ImageView imageView) {
            this.activity = activity;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                Bitmap bitmap = cache != null ? cache.get(urls[0]) : null;
                if (bitmap == null) {
                    InputStream inputStream = new URL(urls[0]).openStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null && cache != null) {
                        cache.put(urls[0], bitmap);
                    }
                }
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && !activity.isFinishing()) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
