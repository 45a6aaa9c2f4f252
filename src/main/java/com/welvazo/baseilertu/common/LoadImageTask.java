/*
 * Downloads one image on a background thread from the URL passed as the first execute argument.
 * Before execute, setPath can make it save a resized copy to disk and setCacheKey can make it put
 * a bitmap in CacheUtils' memory cache. Both hooks are read from fields in doInBackground, so they
 * take effect only if set before the task starts. The downloaded bitmap is the task's result;
 * onPostExecute does nothing with it here.
 */
package com.welvazo.baseilertu.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadImageTask extends AsyncTask<String, String, Bitmap> {

    private boolean saveToPath = false;
    private String path;

    private int maxWidth;
    private int maxHeight;

    private boolean saveToCache = false;
    private String cacheKey;


    /**
     * Enables saving: the bitmap is shrunk to fit width by height, using ImageUtils.resizeImage
     * rules, and written to path, with the format chosen by its extension.
     */
    public void setPath(String path, int width, int height) {
        this.saveToPath = true;
        this.path = path;

        this.maxWidth = width;
        this.maxHeight = height;
    }

    public void setCacheKey(String key) {
        this.saveToCache = true;
        this.cacheKey = key;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * An empty URL gives null without any network call. Not-found, malformed-URL and other errors
     * are logged and also give null, and saving and caching happen only when decoding produced a
     * bitmap.
     */
    @Override
    protected Bitmap doInBackground(String... param) {
        try {
            Bitmap bitmap = null;
            String url = param[0];

            if (!url.isEmpty()) {
                try {
                    URL thumb_u = new URL(url);
                    HttpURLConnection thumb_http = (HttpURLConnection)thumb_u.openConnection();
                    // A custom User-agent header is sent with the request.
                    thumb_http.setRequestProperty("User-agent", "Mozilla/4.0");
                    thumb_http.connect();
                    InputStream thumb_in = thumb_http.getInputStream();
                    bitmap = BitmapFactory.decodeStream(thumb_in);
                } catch (FileNotFoundException e) {
                    Log.e("getBitmapFromURL", "FileNotFound: " + e.getMessage());
                } catch (MalformedURLException e) {
                    Log.e("getBitmapFromURL", "MalformedURLException, url: '" + url + "'");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (bitmap != null) {
                    // The saved copy goes to the cache; the downloaded bitmap is returned
                    Bitmap savedBitmap = bitmap;
                    if (saveToPath) {
                        savedBitmap = ImageUtils.saveBitmap(bitmap, this.maxWidth, this.maxHeight, path);
                    }

                    if (saveToCache) {
                        CacheUtils.addBitmapToMemoryCache(this.cacheKey, savedBitmap);
                    }
                }
            }

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap result) {
    }
}
