/*
 * Shows a Flurry fullscreen ad instead of building an interstitial view locally. loadConfig must
 * run first, because it reads and checks the hookName property that doCreateView later passes to
 * FlurryAgent.getAd. A successful ad request sets the shared MainActivity.showingInterstitial
 * flag.
 */
package com.obnomex.shot.interstitial;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAgent;
import com.obnomex.mobile.commons.interstitial.Interstitial;
import com.obnomex.mobile.commons.interstitial.impl.TwoButtonWithWaitInterstitial;
import com.obnomex.shot.activities.impl.MainActivity;
import com.obnomex.shot.utils.Logger;

import java.util.Properties;

public class FlurryInterstitial extends TwoButtonWithWaitInterstitial {
	
	private static final String HOOK_NAME = "hookName";
	private static final int FLURRY_TIMEOUT = 10000;
	private String hookName;


	@Override
	public void loadConfig(Properties props) {
		super.loadConfig(props);

		hookName = props.getProperty(HOOK_NAME);
		// A missing, empty or whitespace-only hookName stops configuration with a
		// RuntimeException.
		if (hookName == null
		 || "".equalsIgnoreCase(hookName.trim())) {
			throw new RuntimeException("Hook name cannot be null. Please define it in i12l config!");
		}
		
	}
	
	@Override
	protected View doCreateView(LayoutInflater inflater, Activity activity, ViewGroup root) {
		
		try {
			// getAd needs a ViewGroup, but this LinearLayout is never attached, and the method
			// returns null whatever the ad result.
			ViewGroup fakeLayout = new LinearLayout(activity);
            boolean result = FlurryAgent.getAd(activity, hookName, fakeLayout, FlurryAdSize.FULLSCREEN, FLURRY_TIMEOUT);
            Logger.i("Flurry AD result:" + result);
            if (result) {
            	MainActivity.showingInterstitial = true;
            }
		} catch (Exception e) {
			// Any failure is logged and swallowed, so a failed ad request leaves
			// showingInterstitial unchanged.
			Logger.e("Error showing flurry interstitial", e);
		}

		return null;
	}

	@Override
	protected Interstitial.InterstitialAction getAction() {
		return null;
	}

	
}
