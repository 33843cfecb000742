/*
 * Downloader used by the shared image loader. It logs where each image is read from and retries a
 * failed network fetch once. File reads and reads from other sources go straight to the base
 * downloader after logging.
 */
package com.obnomex.shot.ui.image;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.obnomex.shot.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

public class GameImageDownloader extends BaseImageDownloader {

    public GameImageDownloader(Context context) {
        super(context);
    }

    @Override
    public InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        InputStream streamFromNetwork = null;

        try {
            Logger.i("Download image from " + imageUri);
            // If this first attempt throws an IOException, the error is logged and the fetch is
            // repeated once with the same arguments. An exception from the second attempt
            // propagates to the loader.
            streamFromNetwork = super.getStreamFromNetwork(imageUri, extra);
        } catch (IOException e) {
            Logger.e("Error downloading image from "+imageUri, e);
            streamFromNetwork = super.getStreamFromNetwork(imageUri, extra);
        }

        return streamFromNetwork;
    }

    @Override
    protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
        Logger.i("Reading image from file "+imageUri);
        
        return super.getStreamFromFile(imageUri, extra);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        Logger.i("Reading image from source "+imageUri);
        
        return super.getStreamFromOtherSource(imageUri, extra);
    }

}
