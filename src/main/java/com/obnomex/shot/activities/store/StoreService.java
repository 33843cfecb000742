/*
 * Lazily created singleton that maps each StoreMode to its Store, built with the activity of the
 * first getInstance call. getStore rebinds the chosen store to the caller's activity, and cleanUp
 * drops the instance so the next call builds new stores.
 */
package com.obnomex.shot.activities.store;

import com.obnomex.shot.activities.store.impl.BombStore;

import java.util.HashMap;
import java.util.Map;

public class StoreService {

    private Map<PowerUpStoreActivity.StoreMode, Store> stores = new HashMap<PowerUpStoreActivity.StoreMode, Store>();

    private static StoreService myInstance;

    private StoreService(PowerUpStoreActivity activity) {
        stores.put(PowerUpStoreActivity.StoreMode.BOMBS, new BombStore(activity));
    }

    public static StoreService getInstance(PowerUpStoreActivity activity) {
        if (myInstance == null) {
            myInstance = new StoreService(activity);
        }

        return myInstance;
    }

    public static void cleanUp() {
        if (myInstance != null) {
            myInstance.stores = null;
        }
        myInstance = null;
    }

    public Store getStore(PowerUpStoreActivity.StoreMode mode, PowerUpStoreActivity activity) {
        Store store = stores.get(mode);
        // Rebinding matters because the stores were built with whichever activity first created
        // the singleton.
        store.updateActivity(activity);

        return store;
    }

}
