package com.obnomex.mobile.commons.interstitial;

import android.content.Context;
import android.util.Log;

import com.obnomex.shot.utils.PRData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Knows which interstitials each placement shows, taking them in turn. They are created by
 * reflection from the config res/raw/interstitials.properties:
 * <ul>
 * <li>placement.&lt;placementId&gt; = comma-separated interstitial names</li>
 * <li>&lt;name&gt;.class = the Interstitial class; every other &lt;name&gt;.&lt;key&gt; reaches its
 * loadConfig as &lt;key&gt;</li>
 * <li>i12l.paid = true shows none at all</li>
 * </ul>
 * A player who has paid sees none.
 */
public class InterstitialManager {

    private static final String TAG = "i12l";

    private static final String CONFIG_RESOURCE = "interstitials";
    private static final String PLACEMENT_PREFIX = "placement.";
    private static final String CLASS_KEY = "class";

    private static InterstitialManager instance;

    private final Map<String, List<Interstitial>> placements = new HashMap<String, List<Interstitial>>();
    private final Map<String, Integer> nextIndex = new HashMap<String, Integer>();
    private boolean appPaid;

    /**
     * Reads the config shipped with the app. Until then the manager has nothing to show.
     */
    public static synchronized void init(Context context) {
        Properties config = new Properties();
        int configId = context.getResources().getIdentifier(CONFIG_RESOURCE, "raw", context.getPackageName());
        try {
            InputStream in = context.getResources().openRawResource(configId);
            try {
                config.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the interstitials config", e);
        }
        instance = new InterstitialManager(config);
    }

    public static synchronized InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager(new Properties());
        }
        return instance;
    }

    private InterstitialManager(Properties config) {
        appPaid = Boolean.parseBoolean(config.getProperty(I12lParams.I12L_PROP_APP_PAID, "false").trim());
        Map<String, Interstitial> created = new HashMap<String, Interstitial>();
        for (String key : config.stringPropertyNames()) {
            if (!key.startsWith(PLACEMENT_PREFIX)) {
                continue;
            }
            List<Interstitial> list = new ArrayList<Interstitial>();
            for (String name : config.getProperty(key).split(",")) {
                name = name.trim();
                if (name.length() == 0) {
                    continue;
                }
                if (!created.containsKey(name)) {
                    created.put(name, create(name, config));
                }
                if (created.get(name) != null) {
                    list.add(created.get(name));
                }
            }
            placements.put(key.substring(PLACEMENT_PREFIX.length()), list);
        }
    }

    /**
     * @return the interstitial configured under name, or null if its config is bad
     */
    private static Interstitial create(String name, Properties config) {
        String prefix = name + ".";
        Properties props = new Properties();
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                props.setProperty(key.substring(prefix.length()), config.getProperty(key));
            }
        }
        try {
            Interstitial i12l = (Interstitial) Class.forName(props.getProperty(CLASS_KEY, "").trim()).newInstance();
            i12l.loadConfig(props);
            i12l.name = name;
            return i12l;
        } catch (Exception e) {
            Log.e(TAG, "Bad config for interstitial " + name, e);
            return null;
        }
    }

    private boolean isPaid() {
        return appPaid || PRData.get().isPaid();
    }

    public synchronized boolean hasSomethingToShow(String placementId) {
        List<Interstitial> list = placements.get(placementId);
        return list != null && !list.isEmpty() && !isPaid();
    }

    /**
     * @return the placement's next interstitial, bound to callback, or null if there is none
     */
    public synchronized Interstitial getInterstitial(String placementId, Interstitial.InterstitialCallback callback) {
        if (!hasSomethingToShow(placementId)) {
            return null;
        }
        List<Interstitial> list = placements.get(placementId);
        Integer index = nextIndex.get(placementId);
        int current = (index == null) ? 0 : index % list.size();
        nextIndex.put(placementId, current + 1);

        Interstitial i12l = list.get(current);
        i12l.callback = callback;
        return i12l;
    }
}
