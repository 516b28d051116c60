/*
 * Holds the app-wide Volley objects and creates them on first use. getImageLoader builds the
 * request queue through getRequestQueue and wraps an LruCache whose size is counted in kilobytes.
 * getInstance returns the object stored in onCreate, so it is null until the Application has been
 * created.
 */
package com.renrilor.anime9.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue of the app and an image loader over it
 * with a memory cache of bitmaps.
 */
public class AppController extends Application {

    /**
     * Set only in onCreate, which runs only when this class is the application named in the
     * manifest.
     */
    private static AppController instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The application context keeps the queue from holding on to any activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // An eighth of the memory this process may use, counted in kilobytes.
            final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        // Measured in kilobytes to match the capacity. For example, a 200 × 200
                        // ARGB_8888 bitmap takes 160000 bytes and counts as 156.
                        return bitmap.getByteCount() / 1024;
                    }
                };

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
