/*
 * Caches decoded bitmaps by URL for Volley's ImageLoader in an LRU cache whose limit is counted in
 * bytes, because sizeOf reports each bitmap's byte size. The default limit fits three full-screen
 * images at four bytes per pixel.
 */
package bundle.android.utils.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageLoader.ImageCache;

// A Least Recently Used cache. Used Exclusively for Image Caching
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageCache {


    public static int calculateCacheSize(Context appContext) {
        final DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        final int bytesPerPixel = 4;
        // For example, a 1080 x 1920 screen gives 1080 * 1920 * 4 * 3 = 24,883,200 bytes, about 24
        // MB.
        return (width * height * bytesPerPixel) * 3;  // 4 bytes per pixel, 3 screens
    }

    public LruBitmapCache(Context c) {

        this(calculateCacheSize(c));
    }

    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }


    // Returns the size of a Bitmap in bytes
    @Override
    protected final int sizeOf(String key, Bitmap value) {
        // Must use the same unit as maxSize, bytes, or eviction would trigger at the wrong point.
        return value.getRowBytes() * value.getHeight();
    }


    @Override
    public final Bitmap getBitmap(String url) {
            // Returns null on a miss, which makes ImageLoader fetch the image over the network.
            return get(url);
    }


    @Override
    public final void putBitmap(String url, Bitmap bitmap) {
                put(url, bitmap);
            }
}
