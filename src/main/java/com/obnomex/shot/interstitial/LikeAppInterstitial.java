/*
 * Two-button interstitial with no action of its own: getAction returns null, and the class
 * otherwise only exposes three public key constants.
 */
package com.obnomex.shot.interstitial;

import com.obnomex.mobile.commons.interstitial.Interstitial;
import com.obnomex.mobile.commons.interstitial.impl.TwoButtonWithWaitInterstitial;

public class LikeAppInterstitial extends TwoButtonWithWaitInterstitial {
	public final static String FB_LIKEAPP_APPID_KEY = "";
	public final static String FB_LIKEAPP_LIKED_KEY = "";
	public final static String FB_LIKEAPP_ENABLED_KEY = "";
	
	@Override
	protected Interstitial.InterstitialAction getAction() {
		 return null;
	}

}
