/*
 * Holds the behaviour shared by the game activities; the holder forwards its lifecycle, dialog and
 * helper calls here. It draws the title and main bars, runs the managed loading, not-enough-coins
 * and more-games dialogs, wraps interstitials in a dialog, shows toasts, and tears down the view
 * tree. State shared across calls includes a tracker that getTracker creates on demand and onStop
 * releases, the loading dialog with its timeout timer, the coin values read when the coin dialog
 * is built, and the list of title-bar views. onCreate must run before initTitleBar, addAdView and
 * onDestroy, because it creates that list and the banner manager.
 */
package com.obnomex.shot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.mobile.commons.interstitial.Interstitial;
import com.obnomex.mobile.commons.interstitial.InterstitialManager;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.impl.FavouritesActivity;
import com.obnomex.shot.activities.impl.GameSettingsActivity;
import com.obnomex.shot.activities.impl.RankingActivity;
import com.obnomex.shot.activities.store.CoinsPurchaseActivity;
import com.obnomex.shot.activities.store.PowerUpStoreActivity;
import com.obnomex.shot.ads.BannerManager;
import com.obnomex.shot.tracking.Tracker;
import com.obnomex.shot.ui.dialog.LoadingDialog;
import com.obnomex.shot.ui.dialog.RiddlePicDialog;
import com.obnomex.shot.ui.image.ImageLoaderFactory;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.shot.utils.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivityDelegate<E extends RiddlePicActivity> {
    /**
     * Managed dialog ids: onCreateDialog and onPrepareDialog switch on them, and onCreateDialog
     * returns null for any other id.
     */
    protected static final int DIALOG_LOADING = 1001;

    protected static final int DIALOG_NOT_ENOUGH_COINS = 1002;
    
    protected static final int DIALOG_MORE_GAMES = 3001;

    /**
     * Bundle keys written by showLoadingDialog and read back in onPrepareDialog.
     */
    private static final String DIALOG_LOADING_TITLE_KEY = "loadingTitleKey";
    private static final String DIALOG_LOADING_SUBTITLE_KEY = "loadingSubtitleKey";

    /**
     * Shared no-op listener for the three-argument showAlertDialog: pressing the button just
     * closes the dialog.
     */
    protected static final DialogInterface.OnClickListener NO_CALLBACK = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // NO-OP
        }
    };

    protected Activity activity;

    protected E holder;

    protected Tracker tracker;

    private Dialog loadingDialog;

    /**
     * Written by showNotEnoughCoinsDialog before the dialog is created and read during creation;
     * reset to 0 on dismissal.
     */
    protected int notEnoughCoinsAvailable, notEnoughCoinsRequired;

    protected ImageLoader imageLoader;

    private BannerManager bannerManager;

    /**
     * The timeout task and its timer come from the latest showLoadingDialog call; cancelling the
     * timer also drops the task.
     */
    TimerTask cancelDialogAftertime;

    private Timer cancelDialogTimer;

    /**
     * True from the interstitial's onStart callback until its dialog is dismissed.
     */
    protected boolean interstitialRunning = false;

    protected Interstitial currentI12l = null;

    /**
     * Title-bar views unbound in onDestroy; the list is null until onCreate creates it.
     */
    private List<View> viewsToDestroy;

    /**
     * The holder is asked for its activity here, during construction, so getActivity must already
     * work at that point.
     */
    public BaseActivityDelegate(E holder) {
        this.holder = holder;
        this.activity = holder.getActivity();
        this.imageLoader = ImageLoaderFactory.createImageLoader();
    }

    /**
     * Looks views up by id, so the content view must be set and onCreate must have run first. With
     * a listener, the next-riddle stub is inflated; an inflated stub leaves the hierarchy, so that
     * path can run only once per layout.
     */
    protected void initTitleBar(int titleRes, int backRes, final OnNextListener listener) {
        final TextView title = (TextView) activity.findViewById(R.id.bar_title);
        title.setText(activity.getString(titleRes));
        viewsToDestroy.add(title);

        final Button back = (Button) activity.findViewById(R.id.backArrow);
        back.setText(activity.getString(backRes));
        viewsToDestroy.add(back);

        if (listener != null) {
            ViewStub nextRiddleStub = (ViewStub) activity.findViewById(R.id.next_layout);
            nextRiddleStub.inflate();
            viewsToDestroy.add(nextRiddleStub);
            // Looked up only after inflation, since the button belongs to the stub's layout.
            Button next = (Button) activity.findViewById(R.id.nextRiddleButton);
            viewsToDestroy.add(nextRiddleStub);

            next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onNext();
                }
            });
        }
    }

    protected void initTitleBar(int titleRes) {
        initTitleBar(titleRes, R.string.common_buttons_back, null);
    }

    public void finishBack() {
        activity.finish();
    }

    public AlertDialog showItemsDialog(int title, CharSequence[] labels, DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder.setTitle(activity.getString(title)).setItems(labels, callback).create();
        dialog.show();
        return dialog;
    }

    /**
     * Not cancelable, so the back key cannot close it; only the button can.
     */
    public AlertDialog showAlertDialog(int title, int text, int buttonText, DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder.setTitle(activity.getString(title)).setMessage(activity.getString(text))
                .setCancelable(false).setPositiveButton(activity.getString(buttonText), callback).create();
        dialog.show();
        return dialog;
    }

    public AlertDialog showAlertDialog(int title, int text, int buttonText) {
        return showAlertDialog(title, text, buttonText, NO_CALLBACK);
    }

    /**
     * Created on demand; after onStop releases the instance, the next call fetches a new one.
     */
    public Tracker getTracker() {
        if (this.tracker == null) {
            this.tracker = Tracker.getInstance(activity);
        }
        return this.tracker;
    }

    /**
     * Returns null when the manager has no interstitial for the placement or the interstitial
     * builds no view. Otherwise the dialog ignores the back key, so it closes only through the
     * interstitial's own cancel or action callbacks.
     */
    public Dialog createInterstitialDialog(final String placementId) {
        final RiddlePicDialog interstitialDialog = new RiddlePicDialog(activity) {
            @Override
            public void onBackPressed() {
                // back button not allowed
            }
        };
        final Interstitial i12l = InterstitialManager.getInstance().getInterstitial(placementId,
                new Interstitial.InterstitialCallback() {
            @Override
            public void onCancel(String i12lName) {
                // Tracking and cancel are wrapped together, so a failure in either still lets the
                // holder hear onInterstitialFinished.
                try {
                    getTracker().trackEvent(R.string.category_interstitials, R.string.action_i12l_closed, i12lName);
                    interstitialDialog.cancel();
                } catch (Exception e) {
                    // nothing to do
                }
                holder.onInterstitialFinished();
            }

            @Override
            public void onStart(String i12lName) {
                getTracker().trackEvent(R.string.category_interstitials, R.string.action_i12l_shown, i12lName);
                interstitialRunning = true;
                holder.onInterstitialStarted();
            }

            @Override
            public void onAction(String i12lName, String key) {
                getTracker().trackEvent(R.string.category_interstitials, R.string.action_i12l_clicked, key);
                interstitialDialog.cancel();
            }
        });
        if (i12l == null) {
            return null;
        }
        View v = i12l.createView(activity.getLayoutInflater(), activity, null);
        if (v == null) {
            return null;
        }

        interstitialDialog.init(v);
        // cancel leads to dismiss, so this listener runs on both the cancel and the action path,
        // resetting the flag and cleaning up the interstitial.
        interstitialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                interstitialRunning = false;
                i12l.cleanup();
            }
        });
        currentI12l = i12l;
        return interstitialDialog;
    }

    /**
     * Not cancelable, and the only button finishes the activity, so confirming the error always
     * leaves the screen.
     */
    public AlertDialog showErrorAndFinish(int text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog = builder.setTitle(activity.getString(R.string.errorPopup_generic))
                .setMessage(activity.getString(text)).setCancelable(false)
                .setPositiveButton(activity.getString(R.string.common_buttons_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).create();
        dialog.show();
        return dialog;
    }

    public void back(View v) {
        activity.finish();
    }

    public void showLoadingDialog() {
        // -1 for both texts selects the default title and subtitle; the timeout is 45000 ms, that
        // is 45 seconds.
        showLoadingDialog(-1, -1, 45000);
    }

    public void showLoadingDialog(int title, int subtitle) {
        showLoadingDialog(title, subtitle, 45000);
    }

    /**
     * A title or subtitle of -1 selects the default texts. If the dialog is already showing, only
     * its texts change and the old timeout is cancelled, so only the newest timer fires. Each call
     * starts a new non-daemon Timer, whose thread ends when the dialog is dismissed or shown again.
     */
    public void showLoadingDialog(int title, int subtitle, long timeoutInMillis) {
        // The first call, or any call after dismissal, goes through showDialog, and
        // onPrepareDialog then applies the texts from the Bundle. A dialog that is already up is
        // updated in place instead.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            Bundle args = new Bundle();
            args.putInt(DIALOG_LOADING_TITLE_KEY, title);
            args.putInt(DIALOG_LOADING_SUBTITLE_KEY, subtitle);
            activity.showDialog(DIALOG_LOADING, args);
        } else {
            updateLoadingDialogTexts(loadingDialog, title, subtitle);
            if (cancelDialogTimer != null) {
                cancelDialogTimer.cancel();
            }
        }
        // Runs on the timer's thread once the timeout passes; dismissLoadingDialog cancels that
        // timer, and makeToast posts to the UI thread.
        cancelDialogAftertime = new TimerTask() {
            @Override
            public void run() {
                dismissLoadingDialog();
                makeToast(R.string.errorPopup_info);
            }
        };
        cancelDialogTimer = new Timer(false);
        cancelDialogTimer.schedule(cancelDialogAftertime, timeoutInMillis);
    }

    public void dismissLoadingDialog() {
        // Activity.dismissDialog throws for an id that was never shown; that exception is logged
        // here rather than passed on.
        try {
            activity.dismissDialog(DIALOG_LOADING);
            if (cancelDialogTimer != null) {
                cancelDialogTimer.cancel();
            }
        } catch (Exception e) {
            Logger.w("could not close loading dialog: " + e.getMessage());
        }
    }

    /**
     * These values are stored before showDialog because creating the dialog reads them. The dialog
     * of an earlier show is removed, so that it is created anew with these values.
     */
    public void showNotEnoughCoinsDialog(int available, int required) {
        this.notEnoughCoinsAvailable = available;
        this.notEnoughCoinsRequired = required;
        activity.removeDialog(DIALOG_NOT_ENOUGH_COINS);
        activity.showDialog(DIALOG_NOT_ENOUGH_COINS);
    }

    /**
     * Clears the coin values and dismisses without a catch, so the dialog must have been shown
     * through showDialog beforehand.
     */
    public void dismissNotEnoughCoinsDialog() {
        this.notEnoughCoinsAvailable = 0;
        this.notEnoughCoinsRequired = 0;
        activity.dismissDialog(DIALOG_NOT_ENOUGH_COINS);
    }

    /**
     * Called before each show of a managed dialog; only the loading dialog refreshes state, taking
     * its texts from the Bundle passed to showDialog.
     */
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case DIALOG_LOADING:
            int titleRes = args.getInt(DIALOG_LOADING_TITLE_KEY, -1);
            int subtitleRes = args.getInt(DIALOG_LOADING_SUBTITLE_KEY, -1);
            updateLoadingDialogTexts(dialog, titleRes, subtitleRes);
            break;
        default:
            break;
        }
    }

    protected void updateLoadingDialogTexts(Dialog dialog, int titleRes, int subtitleRes) {
        TextView title = (TextView) dialog.findViewById(R.id.loadingTitle);
        TextView subtitle = (TextView) dialog.findViewById(R.id.loadingSubtitle);
        // Both ids must be set to use them: for example, title 5 with subtitle -1 shows the
        // default title and the default subtitle.
        if ((titleRes != -1) && (subtitleRes != -1)) {
            title.setText(titleRes);
            subtitle.setText(subtitleRes);
        } else {
            title.setText(R.string.common_loadingTitle);
            subtitle.setText(R.string.common_loadingSubtitle);
        }
    }

    /**
     * The Activity calls this only the first time an id is shown (or the first time after
     * removeDialog); later shows reuse that dialog.
     */
    public Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
        case DIALOG_LOADING:
            d = createLoadingDialog();
            break;
        case DIALOG_NOT_ENOUGH_COINS:
            d = createNotEnoughCoinsDialog();
            break;
        case DIALOG_MORE_GAMES:
        	d = createMoreGamesDialog();
        default:
            break;
        }
        return d;
    }
    
    protected Dialog createMoreGamesDialog() {
        // onStop is overridden empty to skip RiddlePicDialog's own handling, and the back key just
        // dismisses.
        Dialog d = new RiddlePicDialog(activity, R.layout.dialog_more_games) {
        	@Override
            protected void onStop() {
                // block original behaviour from superclass
            }
            
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
        d.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				tracker.trackPageView("moregames");
			}
		});
        // Each game entry opens its link through Utility; the first goes to the market, the other
        // two to web pages.
        d.findViewById(R.id.elemental).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.showMarket(activity, activity.getString(R.string.moreGames_elementalUrl));
			}
		});
        d.findViewById(R.id.candy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.showPage(activity, activity.getString(R.string.moreGames_candyUrl));
			}
		});
        d.findViewById(R.id.shaking).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.showPage(activity, activity.getString(R.string.moreGames_shakingUrl));
			}
		});
        return d;
    }

    /**
     * The managed dialog is created once and shown again by later calls, so showLoadingDialog asks
     * it whether it is currently up.
     */
    protected Dialog createLoadingDialog() {
        loadingDialog = new LoadingDialog(activity);
        return loadingDialog;
    }

    /**
     * The message text is filled in when the dialog is created, which is why
     * showNotEnoughCoinsDialog removes the old dialog first.
     */
    protected Dialog createNotEnoughCoinsDialog() {
        Dialog d = new RiddlePicDialog(activity, R.layout.dialog_notenoughcoins) {
            @Override
            protected void onStop() {
                super.onStop();
            }

            @Override
            protected void onStart() {
                super.onStart();
            }
        };

        Button button = (Button) d.findViewById(R.id.dialog_accept);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the coin purchase screen, then closes this dialog, which also resets the
                // coin values.
                Intent intent = new Intent(activity.getApplicationContext(), CoinsPurchaseActivity.class);
                activity.startActivity(intent);
                dismissNotEnoughCoinsDialog();
            }
        });

        TextView txt = (TextView) d.findViewById(R.id.customTextView2);
        // The second value passed is the shortfall: with 30 coins available and 50 required, the
        // method receives 30 and 20.
        txt.setText(StringUtils.replaceTextVars(txt.getText().toString(), notEnoughCoinsAvailable,
                notEnoughCoinsRequired - notEnoughCoinsAvailable));

        View closeBtn = d.findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNotEnoughCoinsDialog();
            }
        });
        return d;
    }

    public void makeToast(final int messageResourceId) {
        // Posts to the UI thread, so this can be called from the loading timeout's timer thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, activity.getResources().getString(messageResourceId), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    public void makeToast(final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a dialog only when the holder allows interstitials, the manager has content for the
     * placement and createInterstitialDialog returns a dialog.
     */
    public void manageInterstitials(boolean showInterstitials, String placementId) {
        if (showInterstitials) {
            boolean showInterstitial = InterstitialManager.getInstance().hasSomethingToShow(placementId);
            if (showInterstitial) {
                Dialog dialog = createInterstitialDialog(placementId);
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
    }

    public String getActivityDefaultName() {
        // replaceAll removes every occurrence: "RankingActivity" gives "Ranking", and
        // "ActivityListActivity" gives "List".
        return this.activity.getClass().getSimpleName().replaceAll("Activity", "");
    }

    /**
     * Expects all five bar views in the current layout; each opens the store, settings, favourites
     * or ranking screen, or the more-games dialog.
     */
    public void setMainBarListeners() {
        View imgCart = activity.findViewById(R.id.bar_icon_cart);
        imgCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStore();
            }
        });

        View imgSettings = activity.findViewById(R.id.bar_icon_settings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettings();
            }
        });

        View imgFavourites = activity.findViewById(R.id.bar_icon_star);
        imgFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFavourites();
            }
        });

        View imgRanking = activity.findViewById(R.id.bar_icon_ranking);
        imgRanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRanking();
            }
        });
        
        View textMoreGames = activity.findViewById(R.id.bar_button_more_games);
        textMoreGames.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		showMoreGames();
        	}
        });

    }

    public void onCreate() {
        // The volume keys then control the music stream; the 32-bit window format plus dithering
        // smooth colour gradients.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        activity.getWindow().setFormat(PixelFormat.RGBA_8888);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        // Creates the list and banner manager that initTitleBar, addAdView and onDestroy depend
        // on.
        this.viewsToDestroy = new ArrayList<View>();
        bannerManager = BannerManager.getInstance(activity);
    }

    public void onStart(String placementId) {
        // Called for its side effect of filling the tracker field, which the next line reads
        // directly.
        getTracker();
        tracker.trackPageView(holder.getActivityName());
        manageInterstitials(holder.canShowInterstitials(), placementId);
    }

    public void onResume() {

    }

    public void onPause() {
    }

    public void addAdView(final ViewGroup group, final ViewGroup.LayoutParams params) {
        bannerManager.addAdView(activity, group, params);
    }

    /**
     * Stops the image loader and releases the tracker, so getTracker fetches a fresh one on the
     * next onStart.
     */
    public void onStop() {
        imageLoader.stop();

        if (currentI12l != null) {
            currentI12l = null;
        }
        if (tracker != null) {
            Tracker.releaseInstance(activity);
            tracker = null;
        }
    }

    /**
     * Releases the banner, unbinds the tracked title-bar views, then walks the whole window tree
     * from its root.
     */
    public void onDestroy() {
        bannerManager.releaseAdView(activity);
        for (View view : viewsToDestroy) {
            Utility.unbindDrawables(view);
        }
        viewsToDestroy.clear();
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            View root = contentView.getRootView();
            unbindDrawables(root);
        }
    }

    /**
     * Clears drawable callbacks so that drawables no longer point back at their views. AdapterView
     * is skipped for setOnClickListener and removeAllViews because both throw on it. Per-view
     * exceptions are swallowed so the walk still reaches the children.
     */
    protected void unbindDrawables(View view) {
        try {
            Drawable bkg = view.getBackground();
            if (bkg != null) {
                bkg.setCallback(null);
            }
            if (view instanceof ImageView) {
                Drawable d = ((ImageView) (view)).getDrawable();
                if (d != null) {
                    d.setCallback(null);
                }
            }
            if (!(view instanceof AdapterView<?>)) {
                view.setOnClickListener(null);
            }
        } catch (Exception e) {
            // ignore
        }

        if (view instanceof ViewGroup) {
            // Children are visited before removeAllViews; removing them first would leave them
            // unvisited.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            if (!(view instanceof AdapterView<?>)) {
                try {
                    ((ViewGroup) view).removeAllViews();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    protected void showMoreGames() {
        // Built once through onCreateDialog, then shown again as the same dialog on later calls.
        activity.showDialog(DIALOG_MORE_GAMES);
    }

    protected void startRanking() {
        Intent myIntent = new Intent(activity, RankingActivity.class);
        activity.startActivity(myIntent);
    }

    protected void startStore() {
        Intent intent = new Intent(activity.getApplicationContext(), PowerUpStoreActivity.class);
        activity.startActivity(intent);
    }

    protected void startSettings() {
        Intent intent = new Intent(activity.getApplicationContext(), GameSettingsActivity.class);
        activity.startActivity(intent);
    }

    protected void startFavourites() {
        Intent intent = new Intent(activity.getApplicationContext(), FavouritesActivity.class);
        activity.startActivity(intent);
    }

    protected void trackMemory() {
        // Logs native heap size, allocated bytes and free bytes from android.os.Debug, but only in
        // debug mode.
        if (PRData.get().isDebugMode()) {
            StringBuffer msg = new StringBuffer();
            msg.append("This=").append(holder.getActivityName()).append(", NativeHeapSize=")
                    .append(android.os.Debug.getNativeHeapSize()).append(", NativeAllocSize=")
                    .append(android.os.Debug.getNativeHeapAllocatedSize()).append(", NativeFreeSize=")
                    .append(android.os.Debug.getNativeHeapFreeSize());

            Logger.e("memory", msg.toString());
        }
    }

    /**
     * The loader created in the constructor; onStop stops it.
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Called when the next-riddle button that initTitleBar adds is clicked.
     */
    public interface OnNextListener {
        void onNext();
    }
}
