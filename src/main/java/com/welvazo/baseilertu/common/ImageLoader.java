package com.welvazo.baseilertu.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shows images in list rows. A bitmap is taken from the memory cache, else from its local file,
 * else downloaded; the placeholder is shown until it arrives. Rows are recycled, so each view
 * remembers the key it was last asked for and a late result for another key is dropped.
 */
public class ImageLoader {

    // One loader thread: two rows with the same key never download or write the same file at
    // once, and the second finds the bitmap already cached.
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private int placeholderResId;
    private Map<ImageView, String> viewKeys = new WeakHashMap<ImageView, String>();

    public ImageLoader(Context context, int placeholderResId) {
        this.placeholderResId = placeholderResId;
    }

    /**
     * Loads the URL as it is, cached under the URL itself and not saved to a file.
     */
    public void displayImage(ImageView view, String url) {
        displayImage(view, url, null, url, 0, 0);
    }

    /**
     * Looks under cacheKey in the memory cache, then at imagePath, then downloads imageUrl. A
     * download is fitted to width x height, saved to imagePath and cached under cacheKey. A null
     * or empty path or URL skips that source.
     */
    public void displayImage(ImageView view, String cacheKey, String imagePath, String imageUrl, int width, int height) {
        viewKeys.put(view, cacheKey);

        Bitmap bitmap = CacheUtils.getBitmapFromMemCache(cacheKey);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }

        view.setImageResource(placeholderResId);

        boolean hasPath = imagePath != null && !imagePath.isEmpty();
        boolean hasUrl = imageUrl != null && !imageUrl.isEmpty();
        if (hasPath || hasUrl) {
            new LoadTask(view, cacheKey, imagePath, imageUrl, width, height).executeOnExecutor(EXECUTOR);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView view;
        private String cacheKey;
        private String imagePath;
        private String imageUrl;
        private int width;
        private int height;

        LoadTask(ImageView view, String cacheKey, String imagePath, String imageUrl, int width, int height) {
            this.view = view;
            this.cacheKey = cacheKey;
            this.imagePath = imagePath;
            this.imageUrl = imageUrl;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                Bitmap bitmap = CacheUtils.getBitmapFromMemCache(cacheKey);
                if (bitmap != null) {
                    return bitmap;
                }

                if (imagePath != null && !imagePath.isEmpty() && new File(imagePath).exists()) {
                    bitmap = BitmapFactory.decodeFile(imagePath);
                    if (bitmap != null) {
                        CacheUtils.addBitmapToMemoryCache(cacheKey, bitmap);
                        return bitmap;
                    }
                }

                if (imageUrl == null || imageUrl.isEmpty()) {
                    return null;
                }

                HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                InputStream in = connection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                    connection.disconnect();
                }
                if (bitmap == null) {
                    return null;
                }

                if (imagePath != null && !imagePath.isEmpty() && width > 0 && height > 0) {
                    // saveBitmap returns the fitted copy, which is what the rows show.
                    bitmap = ImageUtils.saveBitmap(bitmap, width, height, imagePath);
                }
                CacheUtils.addBitmapToMemoryCache(cacheKey, bitmap);
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            String currentKey = viewKeys.get(view);
            if (currentKey == null ? cacheKey == null : currentKey.equals(cacheKey)) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}
