/*
 * Contract shared by the base activities, covering cleanup, naming, interstitial and stats
 * callbacks, loading and coin dialogs, ad views, and access to the underlying Activity.
 */
package com.obnomex.shot.activities;

import android.app.Activity;
import android.view.ViewGroup;

public interface RiddlePicActivity {

  /**
   * The base activities call this from their final onDestroy, so implementers put teardown here.
   */
  public void cleanActivity();

  public String getActivityName();

  public boolean canShowInterstitials();

  public void onInterstitialStarted();

  public void onInterstitialFinished();

  public void onUserStatsUpdated();

  public void showLoadingDialog();

  public void dismissLoadingDialog();

  public void showNotEnoughCoinsDialog(int available, int required);

  public void dismissNotEnoughCoinsDialog();

  public Activity getActivity();

  public void addAdView(ViewGroup container, ViewGroup.LayoutParams params);

}
