/*
 * Link-opening interstitial that also grants a reward when its action button is clicked.
 * loadConfig reads rewardId, rewardMethod and coins from the properties. The click listener wraps
 * the parent's listener: it reports the reward to the backend and credits the coins locally on a
 * background thread, while the parent's click behaviour runs at once.
 */
package com.obnomex.shot.interstitial;

import android.app.Activity;
import android.view.View;

import com.obnomex.mobile.commons.interstitial.impl.OpenLinkInterstitial;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.impl.NetworkBackendManager;
import com.obnomex.shot.backend.impl.RestCommandBuilder;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.utils.Logger;

import java.util.Properties;

public class RewardInterstitial extends OpenLinkInterstitial {

    private static final String METHOD = "rewardMethod";
    private static final String COIN = "coins";
    private static final String REWARD_ID = "rewardId";
    private Integer coins;
    private RestCommandBuilder.RestCommandType method;
    private Integer rewardId;
    
    @Override
    public void loadConfig(Properties props) {
      super.loadConfig(props);
      // Integer.valueOf throws NumberFormatException when rewardId or coins is missing or not a
      // number.
      rewardId = Integer.valueOf(props.getProperty(REWARD_ID));
      
      String sMethod = props.getProperty(METHOD);
      if (sMethod != null) {
        // The name is trimmed and upper-cased before the enum lookup, so surrounding spaces and
        // letter case in the property do not matter; a name with no matching constant makes
        // valueOf throw IllegalArgumentException.
        method = RestCommandBuilder.RestCommandType.valueOf(sMethod.trim().toUpperCase());
      }
      
      String sCoins = props.getProperty(COIN);
      coins = Integer.valueOf(sCoins);
      
      if (coins == null) {
        throw new RuntimeException("Bad insterstitial configuration. Invalid coins quantity: "
            + sCoins);
      }
      if (method == null) {
        throw new RuntimeException("Bad insterstitial configuration. Invalid method: " + sMethod);
      }
      if (rewardId == null) {
        throw new RuntimeException(
            "Bad insterstitial configuration. Invalid reward id: " + rewardId);
      }
      
    }
    
    @Override
    protected View.OnClickListener getActionClickListener(Activity activity) {
      final View.OnClickListener listener = super.getActionClickListener(activity);
      
      return new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          
          // Network and database work runs off the calling thread; coins are added to the local
          // stats only after giveReward returns without a BackendServiceException, which is logged
          // instead.
          new Thread(new Runnable() {

            @Override
            public void run() {
              try {
                BackendManager manager = NetworkBackendManager.getInstance();
                manager.giveReward(rewardId, method);
                
                StatsDao dao = StatsDao.getInstance();
                UserStats stats = dao.getStats();
                stats.addCoins(coins);
                dao.update(stats);
                
              } catch (BackendServiceException e) {
                Logger.e("Error when trying to give reward.", e);
              }
            }
          }).start();
          
          // Runs the parent's click behaviour right away, without waiting for the reward thread to
          // finish.
          listener.onClick(v);
          
        }
      };
    }
  
}
