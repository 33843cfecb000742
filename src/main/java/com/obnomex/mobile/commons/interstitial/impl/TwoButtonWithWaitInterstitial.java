/*
 * Builds a dark vertical panel in code with a title, a text, an optional action button and a close
 * button, labelled from properties that loadConfig reads, so loadConfig must run before
 * doCreateView. Close reports onCancel to the callback, and the action button reports onAction and
 * then runs the subclass's getAction. When a wait is set, close starts disabled and a main-looper
 * handler enables it later, and cleanup removes that pending runnable.
 */
package com.obnomex.mobile.commons.interstitial.impl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnomex.mobile.commons.interstitial.Interstitial;

import java.util.Properties;

/**
 * A title, a text, an action button and a close button. The close button is enabled only after
 * the configured wait.
 * Config keys: title, text, actionButton, closeButton, wait (seconds).
 */
public abstract class TwoButtonWithWaitInterstitial extends Interstitial {

    private static final String TITLE = "title";
    private static final String TEXT = "text";
    private static final String ACTION_BUTTON = "actionButton";
    private static final String CLOSE_BUTTON = "closeButton";
    private static final String WAIT = "wait";

    private String title;
    private String text;
    private String actionButtonText;
    private String closeButtonText;
    private int waitSeconds;

    /**
     * Bound to the main looper so that the delayed enable runs on the UI thread, where the button
     * may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that cleanup can cancel the pending enable; it is null when no wait was scheduled or
     * after cleanup.
     */
    private Runnable enableClose;

    @Override
    public void loadConfig(Properties props) {
        title = props.getProperty(TITLE, "");
        text = props.getProperty(TEXT, "");
        actionButtonText = props.getProperty(ACTION_BUTTON, "");
        closeButtonText = props.getProperty(CLOSE_BUTTON, "");
        // A missing wait means 0, so there is no delay, and spaces are trimmed so " 5 " gives 5. A
        // value that is not a number throws NumberFormatException.
        waitSeconds = Integer.parseInt(props.getProperty(WAIT, "0").trim());
    }

    @Override
    protected View doCreateView(LayoutInflater inflater, Activity activity, ViewGroup root) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xDD000000);
        // This is 24 dp in pixels: at density 2.0 it is 48 px, and the cast truncates any
        // fraction.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, padding, 0, padding);
        layout.addView(textView);

        // If the subclass returns no action, no action button is added.
        if (getAction() != null) {
            Button actionButton = new Button(activity);
            actionButton.setText(actionButtonText);
            actionButton.setOnClickListener(getActionClickListener(activity));
            layout.addView(actionButton);
        }

        final Button closeButton = new Button(activity);
        closeButton.setText(closeButtonText);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel(name);
                }
            }
        });
        layout.addView(closeButton);

        // A zero or negative wait leaves close enabled at once. With wait 5 the enable runs after
        // 5 * 1000L = 5000 ms, and the long literal keeps the product in long arithmetic.
        if (waitSeconds > 0) {
            closeButton.setEnabled(false);
            enableClose = new Runnable() {
                public void run() {
                    closeButton.setEnabled(true);
                }
            };
            handler.postDelayed(enableClose, waitSeconds * 1000L);
        }
        return layout;
    }

    /**
     * Reports the click and performs the action.
     */
    protected View.OnClickListener getActionClickListener(final Activity activity) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    // The callback hears of the click before the action runs, with name passed as
                    // both arguments.
                    callback.onAction(name, name);
                }
                InterstitialAction action = getAction();
                if (action != null) {
                    action.perform(TwoButtonWithWaitInterstitial.this, activity);
                }
            }
        };
    }

    @Override
    public void cleanup() {
        // Does nothing when no wait was scheduled or when cleanup already ran.
        if (enableClose != null) {
            handler.removeCallbacks(enableClose);
            enableClose = null;
        }
    }
}
