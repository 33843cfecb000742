package com.obnomex.shot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What a device does around the app, for the start and the tests: runs AsyncTasks on a thread pool
 * whose work it can wait for, idles the main looper, starts the services and activities that the app
 * asks for, and reads a screen's visible texts.
 */
public final class Host {

    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

    private Host() {
    }

    /** Call before the app starts its first AsyncTask (each test's setUp). */
    public static void install() {
        activities.clear();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches an activity as the system would and settles what it starts. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        settle();
        return controller.get();
    }

    /**
     * Idles the main looper and waits for background tasks until all is quiet, running each
     * service that the app started.
     */
    public static void settle() {
        int quiet = 0;
        for (int i = 0; i < 2000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (runStartedServices() || running.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else {
                quiet++;
            }
            sleep(15);
        }
    }

    /** Settles until the condition holds (work the app runs on its own threads), for at most 20 s. */
    public static boolean settleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        settle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(50);
            settle();
        }
        return condition.getAsBoolean();
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    public static void deliverResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    private static boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> cls = classOf(intent);
            // as on a device, a start of what is not a service is ignored
            if (cls != null && Service.class.isAssignableFrom(cls)) {
                Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
                ran = true;
            }
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Follows the activities that the app starts, one after another, until it starts no more, and
     * returns the last one (or the given one when it starts nothing).
     */
    public static Activity follow(Activity from) {
        Activity current = from;
        Intent next;
        settle();
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = classOf(next);
            if (cls == null) {
                continue;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            activities.add(controller);
            current = controller.get();
            settle();
        }
        return current;
    }

    /** The next activity the app asked for, without following it. */
    public static Intent nextStarted() {
        settle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Clicks a view as a user would and settles what follows. */
    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void click(View view) {
        view.performClick();
        settle();
    }

    /** The visible view of a screen that shows the given text. */
    public static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The visible texts of a view tree, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
