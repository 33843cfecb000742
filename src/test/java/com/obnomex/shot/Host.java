package com.obnomex.shot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Dialog;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
    /** The activities that a newer one covers: paused, then stopped once it shows. */
    private static final Set<ActivityController<?>> stopped = new HashSet<ActivityController<?>>();

    private Host() {
    }

    /** Call before the app starts its first AsyncTask (each test's setUp). */
    public static void install() {
        activities.clear();
        stopped.clear();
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
        ActivityController<T> controller = start(cls, intent);
        settle();
        return controller.get();
    }

    /** As a device does: the activity on top pauses, the new one shows, and the covered one stops. */
    private static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<?> under = topController();
        if (under != null) {
            under.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        if (under != null) {
            under.stop();
            stopped.add(under);
        }
        return controller;
    }

    /**
     * Idles the main looper and waits for background tasks until all is quiet, running each
     * service that the app started.
     */
    public static void settle() {
        int quiet = 0;
        for (int i = 0; i < 2000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (destroyFinished() || runStartedServices() || running.get() > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else {
                quiet++;
            }
            sleep(15);
        }
    }

    /**
     * As the system does, destroys the activities that have finished (their onDestroy runs). When the
     * one on top finishes and starts no other, the one under it restarts and resumes before it stops.
     */
    public static boolean destroyFinished() {
        boolean destroyed = false;
        for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                if (!stopped.remove(controller)) {
                    controller.pause();
                    ActivityController<?> under = topController();
                    if (under != null && shadowOf(app()).peekNextStartedActivity() == null
                            && stopped.remove(under)) {
                        under.restart().resume();
                    }
                    controller.stop();
                }
                controller.destroy();
                destroyed = true;
            }
        }
        return destroyed;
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
                Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create()
                        .startCommand(0, 1).get();
                if (service instanceof IntentService) {
                    // it handles the intent on its own looper: wait until it has
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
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
            current = start(cls, next).get();
            settle();
        }
        return current;
    }

    /** The activity on top: the last one started that has not finished. */
    public static Activity top() {
        ActivityController<?> top = topController();
        return top == null ? null : top.get();
    }

    private static ActivityController<?> topController() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** The next activity the app asked for, without following it. */
    public static Intent nextStarted() {
        settle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The user leaves the activity for another screen and comes back to it (onStop, then onStart). */
    public static void comeBack(Activity activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
            }
        }
        settle();
    }

    /** Settles until the condition holds (for work on the app's own threads), at most about 10 s. */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            settle();
            sleep(50);
        }
        return condition.getAsBoolean();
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
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** The visible view under root (e.g. a dialog's decor view) that shows the given text. */
    public static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The view of a dialog that shows exactly the given text. */
    public static View withText(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        return null;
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
