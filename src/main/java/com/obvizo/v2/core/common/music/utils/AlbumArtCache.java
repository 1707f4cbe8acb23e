package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * One cache of album art for the app, filled in the background from the art's URL.
 */
public class AlbumArtCache {
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mBigImages = new LruCache<>(20);
    private final Set<String> mLoading = Collections.synchronizedSet(new HashSet<>());

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * The cached image for url, or null; on a miss the image is loaded in the background, so that
     * a later call returns it.
     */
    public Bitmap getBigImage(String url) {
        Bitmap image = mBigImages.get(url);
        if (image == null && mLoading.add(url)) {
            new Thread(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap loaded = BitmapFactory.decodeStream(in);
                    if (loaded != null) {
                        mBigImages.put(url, loaded);
                    }
                } catch (IOException e) {
                    // Left uncached; the next call tries again.
                } finally {
                    mLoading.remove(url);
                }
            }).start();
        }
        return image;
    }
}
