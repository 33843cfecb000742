package com.obnomex.shot.ui.image;

import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;
import com.obnomex.shot.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Logs each image read. A failed network read is retried once.
 */
public class GameImageDownloader extends URLConnectionImageDownloader {

    @Override
    public InputStream getStreamFromNetwork(URI imageUri) throws IOException {
        InputStream streamFromNetwork = null;

        try {
            Logger.i("Download image from " + imageUri);
            streamFromNetwork = super.getStreamFromNetwork(imageUri);
        } catch (IOException e) {
            Logger.e("Error downloading image from "+imageUri, e);
            // If the retry also fails, its IOException goes to the caller.
            streamFromNetwork = super.getStreamFromNetwork(imageUri);
        }

        return streamFromNetwork;
    }

    @Override
    protected InputStream getStreamFromFile(URI imageUri) throws IOException {
        Logger.i("Reading image from file "+imageUri);
        
        return super.getStreamFromFile(imageUri);
    }

    @Override
    protected InputStream getStreamFromOtherSource(URI imageUri) throws IOException {
        Logger.i("Reading image from source "+imageUri);
        
        return super.getStreamFromOtherSource(imageUri);
    }

}
