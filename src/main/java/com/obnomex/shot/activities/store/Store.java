/*
 * Contract for one store kind: UI setup, item list, buying, and rebinding to its activity.
 */
package com.obnomex.shot.activities.store;

import com.obnomex.shot.model.Buyable;

import java.util.List;

public interface Store {

    void setUpUI();
    boolean buyItem(Buyable item);
    List<Buyable> getItems();
    void updateActivity(PowerUpStoreActivity activity);
}
