/*
 * Shows one row per responder of the challenge held by the host ChallengeActivity, with name,
 * result icon and picture. onAttach keeps that activity, onCreate prepares the image loader, DAO
 * and stripe colours, and onCreateView inflates the layout and keeps the inflater. fillView is
 * public and uses the inflater and layout, so it can only run after onCreateView. After adding the
 * rows it removes the loading label from the layout.
 */
package com.obnomex.shot.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.mobile.commons.util.view.ViewUtils;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.ChallengeActivity;
import com.obnomex.shot.db.ChallengeResponderDao;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeResponder;
import com.obnomex.shot.ui.image.ImageLoaderFactory;
import com.obnomex.shot.utils.StringUtils;

import java.util.List;

public class PlayersFragment extends Fragment {
    private ViewGroup fragmentLayout;
    /**
     * Set in onAttach; the cast fails with ClassCastException if the host is not a
     * ChallengeActivity.
     */
    private ChallengeActivity parent;
	private ImageLoader imageLoader;
	private ChallengeResponderDao challengeResponderDao;
	/**
	 * Kept from onCreateView so fillView can inflate rows later.
	 */
	private LayoutInflater inflater;
	/**
	 * Colours for the left and right halves of odd rows only; even rows keep the layout's own
	 * backgrounds.
	 */
	private int rowLeftColor;
	private int rowRightColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoaderFactory.createImageLoader();
		challengeResponderDao = ChallengeResponderDao.getInstance();
		rowLeftColor = getResources().getColor(R.color.statsRowOddLeft);
		rowRightColor = getResources().getColor(R.color.statsRowOddRight);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    parent = (ChallengeActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentLayout = (ViewGroup) inflater.inflate(R.layout.fragment_players, container, false);
		this.inflater = inflater;
		return fragmentLayout;
	}
	
	public void fillView() {
		// Each call adds rows for every responder again; existing rows are not cleared first.
		Challenge currChallenge = parent.getChallenge();
		List<ChallengeResponder> responders = challengeResponderDao.findRespondersByChallenge(currChallenge.getId());
		for(int i = 0; i < responders.size(); i++) {
			// Inflated with no parent, so the row gets no layout params until addView gives it the
			// layout's defaults.
			View responderView = inflater.inflate(R.layout.responder_item, null);
			ChallengeResponder responder = responders.get(i);
			Integer misses = responder.getMisses();
			// A null miss count means the responder has not played yet, and this is checked before
			// isWonGame, so pending wins over won or lost.
			boolean pending = misses == null;
			String name = responder.getName();
			TextView nameView = (TextView) responderView.findViewById(R.id.responder_name);
			nameView.setText(name);
			ImageView imageResult = (ImageView) responderView.findViewById(R.id.responder_result);
			if(pending) {
				ViewUtils.setBackgroundImage(getActivity(), imageResult, R.drawable.responder_icon_pending, true);
			} else if(responder.isWonGame()) {
				ViewUtils.setBackgroundImage(getActivity(), imageResult, R.drawable.responder_icon_won, true);
			} else {
				ViewUtils.setBackgroundImage(getActivity(), imageResult, R.drawable.responder_icon_lost, true);
			}
			ImageView image = (ImageView) responderView.findViewById(R.id.responder_image);
			String imageUrl = responder.getImageUrl();
			// With no URL the image view keeps whatever the layout shows and no load is started.
			if(StringUtils.isNotEmpty(imageUrl)) {
				imageLoader.displayImage(imageUrl, image);
			}
			setRowColor(responderView, i);
			fragmentLayout.addView(responderView);
		}
		// The label is removed only after all rows are added, so it stays visible while the loop
		// runs.
		View loadingLabel = fragmentLayout.findViewById(R.id.loadingPlayers);
		fragmentLayout.removeView(loadingLabel);
	}
	
	protected void setRowColor(View view, int rowPosition) {
		// Only odd positions are restyled: rows 1 and 3 get both colours, rows 0 and 2 keep their
		// inflated backgrounds.
		if((rowPosition % 2) != 0) {
			View leftContainer = view.findViewById(R.id.responder_leftContainer);
			View rightContainer = view.findViewById(R.id.responder_rightContainer);
			leftContainer.setBackgroundColor(rowLeftColor);
			rightContainer.setBackgroundColor(rowRightColor);
		}
	}
}
