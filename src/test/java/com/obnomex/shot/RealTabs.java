package com.obnomex.shot;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Host behaviour for tab screens (tests only): Robolectric's own TabActivity/TabHost shadows are
 * fakes, so these let the real TabActivity, TabHost and TabSpec run, and start each tab's activity
 * as the device's LocalActivityManager would, embedded in its parent. Use with {@code @Config(shadows =
 * {RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class,
 * RealTabs.ChildManager.class})}.
 */
public final class RealTabs {

    private RealTabs() {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(LocalActivityManager.class)
    public static class ChildManager {

        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> started =
                new HashMap<String, ActivityController<? extends Activity>>();

        /** Creates the tab's activity once, as a child of the manager's parent, and hands back its window. */
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> child = started.get(id);
            if (child == null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                child = Robolectric.buildActivity(cls, intent);
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
                Shadows.shadowOf(child.get()).setParent(parent);
                child.create().start().postCreate(null).resume();
                started.put(id, child);
            }
            return child.get().getWindow();
        }
    }
}
