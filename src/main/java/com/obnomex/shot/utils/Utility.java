package com.obnomex.shot.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Debug;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.obnomex.shot.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Utility {

    /**
     * Format of dates stored as text in the database, in UTC. Calls are synchronized because DAOs
     * use it from several threads.
     */
    public static final DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) {
        {
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    // Time zone of the game server, whose day starts the daily riddles.
    private static final TimeZone SERVER_TIME_ZONE = TimeZone.getTimeZone("UTC");

    // Letter tiles in a row of the game's letter table.
    private static final int LETTERS_PER_ROW = 8;

    private Utility() {
    }

    /**
     * Opens url in the browser.
     */
    public static void showPage(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a market://details?id=... url in the store app, or its web page when no store app is
     * installed.
     */
    public static void showMarket(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showPage(context, url.replace("market://", "https://play.google.com/store/apps/"));
        }
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Side of a square tile of the letter table, LETTERS_PER_ROW tiles to a row.
     */
    public static int calculateLetterWidth(Context context) {
        return calculateLetterWidth(context, LETTERS_PER_ROW);
    }

    /**
     * Side of a square tile so that a word of that many letters fits in one row of the screen
     * width, with room for the tiles' margins. Words shorter than a table row get tiles of the
     * table's size.
     */
    public static int calculateLetterWidth(Context context, int letters) {
        int count = Math.max(letters, LETTERS_PER_ROW);
        float density = context.getResources().getDisplayMetrics().density;
        int margin = Math.max(4, (int) (2 * density + 0.5f));
        return (getDeviceWidth(context) - margin * count) / count;
    }

    /**
     * Shows the like button as liked and stops further likes.
     */
    public static void applyLikedStyle(Button button) {
        button.setBackgroundResource(R.drawable.stats_bt_liked60);
        button.setEnabled(false);
    }

    /**
     * Writes a heap dump to the app's external files folder (the internal one when there is no
     * external storage). A failure is only logged.
     */
    public static void saveMemoryDump(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File file = new File(dir, "memory-" + System.currentTimeMillis() + ".hprof");
        try {
            Debug.dumpHprofData(file.getAbsolutePath());
            Logger.i("Memory dump written to " + file);
        } catch (IOException e) {
            Logger.e("Could not write memory dump", e);
        }
    }

    /**
     * Clears drawable callbacks and click listeners of view and its children, then empties the
     * groups, so the views can be freed. A null view is ignored.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        try {
            Drawable bkg = view.getBackground();
            if (bkg != null) {
                bkg.setCallback(null);
            }
            if (view instanceof ImageView) {
                Drawable d = ((ImageView) view).getDrawable();
                if (d != null) {
                    d.setCallback(null);
                }
            }
            // AdapterView throws on setOnClickListener and removeAllViews.
            if (!(view instanceof AdapterView<?>)) {
                view.setOnClickListener(null);
            }
        } catch (Exception e) {
            // ignore
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView<?>)) {
                try {
                    group.removeAllViews();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The next 12:00 local time: today if it is still morning, else tomorrow.
     */
    public static long getNextMiddayTime() {
        Calendar now = Calendar.getInstance();
        Calendar midday = (Calendar) now.clone();
        midday.set(Calendar.HOUR_OF_DAY, 12);
        midday.set(Calendar.MINUTE, 0);
        midday.set(Calendar.SECOND, 0);
        midday.set(Calendar.MILLISECOND, 0);
        if (!midday.after(now)) {
            midday.add(Calendar.DAY_OF_MONTH, 1);
        }
        return midday.getTimeInMillis();
    }

    /**
     * The start of the server's current day, in epoch milliseconds.
     */
    public static long getServerMidnightTime() {
        Calendar midnight = Calendar.getInstance(SERVER_TIME_ZONE);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }
}
