package com.obnomex.shot.facebook.listeners;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.obnomex.shot.utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/*
 * Helper class containing public methods implementation
 * for RequestListener
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
    /**
     * Every error callback ends in onError, which only logs. onComplete is left abstract.
     */
    @Override
    public void onIOException(IOException e, Object state) {
        onError(e);
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        onError(e);
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        onError(e);
    }

    @Override
    public void onFacebookError(FacebookError e, Object state) {
        onError(e);
    }

    public void onError(Exception e) {
        Logger.e("Error on request listener", e);
    }
}
