package com.obnomex.shot.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.obnomex.shot.R;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One banner view is shared by all activities until the activity it was made in is destroyed. It
 * is moved to each new layout and reloaded every minute while it exists.
 */
public class BannerManager {
	private static final String TAG = "BannerManager";

	private static final int RELOAD_TIME = 60000; //a minute

	private static BannerManager instance;
	
	/**
	 * The instance is created lazily without synchronization. The context is used only to read the
	 * test device list.
	 */
	public static BannerManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new BannerManager(ctx);
		}
		return instance;
	}
	
	private String[] testDevices;

	private Timer timer;

	private AdView banner;

	private WeakReference<Activity> lastKnownActivity;

	private WeakReference<ViewGroup> lastKnownLayout;

	private BannerManager(Context ctx) {
		testDevices = ctx.getString(R.string.admob_testDevices).split(",");
		start();
	}

	private void start() {
		timer = new Timer();
		// This runs on the timer thread and starts at once, but it does nothing until addAdView
		// has created the banner.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (banner != null) {
					reloadAd();
				}
			}
		}, 0, RELOAD_TIME);
	}

	protected void reloadAd() {
		Logger.d(TAG, "Reloading add");
		
		final AdRequest request = getAdRequest();

		// The ad is loaded on the UI thread of the last activity. If that activity is gone,
		// reloads stop until addAdView is called again.
		if (lastKnownActivity != null) {
			Activity activity = lastKnownActivity.get();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// releaseAdView may have dropped the banner since.
						if (banner != null) {
							banner.loadAd(request);
						}
					}
				});
			} else {
				lastKnownActivity.clear();
			}
		}
	}

	protected AdRequest getAdRequest() {
		final AdRequest request = new AdRequest();
		request.addTestDevice(AdRequest.TEST_EMULATOR);
		for (String testDevice : testDevices) {
			request.addTestDevice(testDevice);
		}
		return request;
	}

	public void addAdView(Activity activity, ViewGroup layout, ViewGroup.LayoutParams layoutParams) {
		// Paid users never get a banner.
		if (!PRData.get().isPaid()) {
			
			if (banner == null) {
				banner = (AdView) activity.getLayoutInflater().inflate(R.layout.banner, null);
				banner.setBackgroundColor(Color.BLACK);
				banner.loadAd(getAdRequest());
			} else {
				// A view can have only one parent, so the reused banner is removed from the
				// previous layout before it is added again.
				lastKnownActivity.clear();
				if (lastKnownLayout.get() != null) {
					lastKnownLayout.get().removeView(banner);
				}
				lastKnownLayout.clear();
			}

			lastKnownActivity = new WeakReference<Activity>(activity);
			lastKnownLayout = new WeakReference<ViewGroup>(layout);
			
			banner.setLayoutParams(layoutParams);
			
			layout.addView(banner);
			
			banner.requestLayout();
			layout.requestLayout();
		}
	}

	/**
	 * Called when an activity is destroyed. The banner holds the activity it was made in, so it is
	 * dropped with that activity and the next addAdView makes a new one.
	 */
	public void releaseAdView(Activity activity) {
		if (banner != null && banner.getContext() == activity) {
			banner = null;
		}
	}

}
