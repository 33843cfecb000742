/*
 * Builds and holds one process-wide image loader. It is configured with a 10 MB size-limited disc
 * cache, two maximum-priority threads, power-of-two downsampling and the logging downloader. init
 * must run with a context before createImageLoader is used, because until then createImageLoader
 * returns null. Callers then share the instance from the latest init.
 */
package com.obnomex.shot.ui.image;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageLoaderFactory {
    private static ImageLoader         configuredLoader;
    private static DisplayImageOptions defaultOptions;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the total the disc cache may hold before it deletes
     * files to make room.
     */
    private static final int           MAX_SIZE_DISC_CACHE_IN_BYTES = 10 * 1024 * 1024; // 10 MB

    /**
     * The constructor is used only to fill the two static fields. init discards the object itself.
     */
    private ImageLoaderFactory(Context context) {

        File cacheDir = StorageUtils.getCacheDirectory(context);

        // Every caller gets this same instance: its stop() lets the loads under way finish, so a
        // screen that stops doesn't cancel those of the screen above it.
        configuredLoader = new ImageLoader() {
            @Override
            public void stop() {
            }
        };

        // IN_SAMPLE_POWER_OF_2 shrinks bitmaps by sample sizes of 2, 4, 8 and so on, not to an
        // exact target size.
        defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // Only one decoded size per URI is kept in memory, and disc cache files are named by the
        // hash code of the URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(2)
                .threadPriority(Thread.MAX_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .discCache(new TotalSizeLimitedDiscCache(cacheDir, MAX_SIZE_DISC_CACHE_IN_BYTES))
                .defaultDisplayImageOptions(defaultOptions)
                .imageDownloader(new GameImageDownloader(context)).build();

        configuredLoader.init(config);

    }

    /**
     * A second init replaces the static loader and options. Callers already holding the earlier
     * loader keep using it.
     */
    public static void init(Context context) {
        new ImageLoaderFactory(context);
    }

    public static ImageLoader createImageLoader() {
        return configuredLoader;
    }
}
