package com.obnomex.mobile.commons.interstitial;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Properties;

/**
 * A full-screen offer shown on a placement. The InterstitialManager creates it from its config,
 * names it and binds it to the caller's callback.
 */
public abstract class Interstitial {

    public interface InterstitialCallback {
        void onStart(String i12lName);

        void onCancel(String i12lName);

        void onAction(String i12lName, String key);
    }

    public interface InterstitialAction {
        void perform(Interstitial interstitial, Activity activity);
    }

    protected String name;
    protected InterstitialCallback callback;

    /**
     * Reads this interstitial's own keys of the config.
     */
    public abstract void loadConfig(Properties props);

    /**
     * @return the view to show, or null (then nothing is shown and onStart is not called)
     */
    public View createView(LayoutInflater inflater, Activity activity, ViewGroup root) {
        View view = doCreateView(inflater, activity, root);
        if (view != null && callback != null) {
            callback.onStart(name);
        }
        return view;
    }

    /**
     * Called when the view is gone.
     */
    public void cleanup() {
    }

    protected abstract View doCreateView(LayoutInflater inflater, Activity activity, ViewGroup root);

    /**
     * @return what the action button does, or null for none
     */
    protected abstract InterstitialAction getAction();
}
