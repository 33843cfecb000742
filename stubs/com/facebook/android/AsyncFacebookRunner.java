// Stand-in for the Facebook Android SDK's AsyncFacebookRunner (com.facebook.android, legacy SDK):
// runs Facebook requests on a background thread and reports to a RequestListener.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Runs each request or logout on a new thread, then passes its string response to the listener's
 * onComplete, or passes the FileNotFoundException, MalformedURLException or IOException it threw
 * to the matching listener method, along with the given state (null for logout).
 */
public class AsyncFacebookRunner {

    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                String response;
                try {
                    response = fb.request(graphPath, parameters, httpMethod);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                    return;
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                    return;
                } catch (IOException e) {
                    listener.onIOException(e, state);
                    return;
                }
                listener.onComplete(response, state);
            }
        }.start();
    }

    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                String response;
                try {
                    response = fb.logout(context);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, null);
                    return;
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, null);
                    return;
                } catch (IOException e) {
                    listener.onIOException(e, null);
                    return;
                }
                listener.onComplete(response, null);
            }
        }.start();
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
