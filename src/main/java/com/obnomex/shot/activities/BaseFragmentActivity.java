/*
 * Gives a support-library FragmentActivity the RiddlePicActivity behaviour by forwarding lifecycle
 * callbacks, title-bar setup, dialogs, toasts and ad views to one BaseActivityDelegate owned by
 * each instance. Each lifecycle override runs the framework's super call first and then the
 * matching delegate step, so the delegate acts on an activity that has already been created,
 * started, resumed or destroyed. The class is abstract, and it leaves cleanActivity and
 * getActivity to subclasses. Subclasses may also override getPlacementId and the interstitial
 * hooks.
 */
package com.obnomex.shot.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.tracking.Tracker;

public abstract class BaseFragmentActivity extends FragmentActivity implements RiddlePicActivity {
  /**
   * Built during field initialization with this, so the delegate exists before onCreate runs. It
   * is never reassigned, so it lives exactly as long as this activity.
   */
  private BaseActivityDelegate<RiddlePicActivity> delegate = new BaseActivityDelegate<RiddlePicActivity>(this);
  
  public Tracker getTracker() {
    return delegate.getTracker();
  }

  protected void initTitleBar(final int text) {
    delegate.initTitleBar(text);
  }

  protected void initTitleBar(final int text, final int backButton) {
    delegate.initTitleBar(text, backButton, null);
  }

  /**
   * The two-argument overload calls this path with a null nextListener. The one-argument overload
   * uses a separate delegate method.
   */
  protected void initTitleBar(final int text, final int backButton, final BaseActivityDelegate.OnNextListener nextListener) {
    delegate.initTitleBar(text, backButton, nextListener);
  }

  @Override
  protected void onStop() {
    super.onStop();
    delegate.onStop();
  }

  protected ImageLoader getImageLoader() {
    return delegate.getImageLoader();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The placement id is read on every start rather than cached. A subclass override can
    // therefore return a different value each time the activity becomes visible.
    String placementId = getPlacementId();
    delegate.onStart(placementId);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    delegate.onPrepareDialog(id, dialog, args);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  /**
   * This override and the finish and onBackPressed ones add nothing beyond super, so navigation
   * behaves as in FragmentActivity.
   */
  @Override
  public void startActivity(Intent intent) {
    super.startActivity(intent);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected final void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
    cleanActivity();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    return delegate.onCreateDialog(id);
  }

  public void finishBack() {
    delegate.finishBack();
  }

  protected AlertDialog showItemsDialog(int titleResourceId, CharSequence[] items, DialogInterface.OnClickListener listener) {
    return delegate.showItemsDialog(titleResourceId, items, listener);
  }

  protected AlertDialog showAlertDialog(int titleResourceId, int messageResourceId, int buttonMessageResourceId, DialogInterface.OnClickListener listener) {
    return delegate.showAlertDialog(titleResourceId, messageResourceId, buttonMessageResourceId, listener);
  }

  protected AlertDialog showAlertDialog(int titleResourceId, int messageResourceId, int closeButtonMessageResourceId) {
    return delegate.showAlertDialog(titleResourceId, messageResourceId, closeButtonMessageResourceId);
  }

  protected AlertDialog showErrorAndFinish(int messageResourceId) {
    return delegate.showErrorAndFinish(messageResourceId);
  }

  /**
   * The public void method taking a View matches the form Android requires for onClick handlers
   * named in layout XML. It finishes directly, whereas finishBack goes through the delegate.
   */
  public void back(View v) {
    finish();
  }

  public void showLoadingDialog() {
    delegate.showLoadingDialog();
  }

  public void dismissLoadingDialog() {
    delegate.dismissLoadingDialog();
  }

  public void showNotEnoughCoinsDialog(int available, int required) {
    delegate.showNotEnoughCoinsDialog(available, required);
  }

  public void dismissNotEnoughCoinsDialog() {
    delegate.dismissNotEnoughCoinsDialog();
  }

  protected void makeToast(int messageResourceId) {
    delegate.makeToast(messageResourceId);
  }
  
  protected void makeToast(String message) {
    delegate.makeToast(message);
  }

  @Override
  public String getActivityName() {
    return delegate.getActivityDefaultName();
  }

  protected void setMainBarListeners() {
    delegate.setMainBarListeners();
  }

  @Override
  public boolean canShowInterstitials() {
    // by default, we do not show interstitials
    return false;
  }

  /**
   * Empty defaults. Subclasses that enable interstitials or react to stats changes override these
   * callbacks.
   */
  @Override
  public void onInterstitialStarted() {
  }

  @Override
  public void onInterstitialFinished() {
  }

  @Override
  public void onUserStatsUpdated() {
  }

  public void addAdView(ViewGroup container, ViewGroup.LayoutParams params) {
    delegate.addAdView(container, params);
  }
  
  /**
   * Default value when a subclass does not override this method. onStart passes whatever this
   * returns to the delegate.
   */
  protected String getPlacementId() {
    return "noPlacement";
  }
  
}
