/*
 * Builds the screen of played challenges using the row machinery inherited from
 * AbstractGamesFragment. onCreateView fills the inherited view fields, reads the grey colour and
 * calls updateRows. The overrides supply played challenges in the order the DAO returns them and
 * alternate white and grey rows. When rendering ends, a white "empty" placeholder row is shown or
 * removed depending on how many rows the container holds.
 */
package com.obnomex.shot.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnomex.shot.R;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.widget.CustomTextView;

import java.util.List;

public class PlayedGamesFragment extends AbstractGamesFragment {
    private int oddRowColor;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        fragmentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_played_games, container, false);
        listHeader = fragmentLayout.findViewById(R.id.list_header);
        dataRowLayout = (LinearLayout) fragmentLayout.findViewById(R.id.playedGamesRowContainer);
        // The colour is read before updateRows, so getRowColor has it for every row.
        oddRowColor = getResources().getColor(R.color.itemListGrey);
        
        updateRows();
        return fragmentLayout;
    }
    
	@Override
	public void finishRenderChallenges() {
            // A placeholder row appears only when no row was added. Otherwise any existing
            // placeholder is removed once a row is beside it; a lone placeholder stays on later
            // calls.
            if (dataRowLayout.getChildCount() == 0) {
                createEmptyRow(dataRowLayout);
            } else {
                View emptyDataView = dataRowLayout.findViewById(R.id.empty_data);
                if (emptyDataView != null && dataRowLayout.getChildCount() > 1) {
                    dataRowLayout.removeView(emptyDataView);
                }
            }
	}
	
    protected void createEmptyRow(ViewGroup container) {
        // The container argument only supplies layout params; the row is always added to
        // dataRowLayout.
        CustomTextView emptyRowView = (CustomTextView) inflater.inflate(R.layout.empty_data, container, false);
        emptyRowView.setText(R.string.mainMenu_emptyPlayed);
        emptyRowView.setBackgroundColor(Color.WHITE);
        dataRowLayout.addView(emptyRowView);
    }

	@Override
	public List<Challenge> getChallenges() {
		// Unlike the current games list, this list is not sorted here.
		return challengeDao.findAll(ChallengeType.PLAYED);
	}
	
    @Override
    public int getRowColor(int position) {
        // Even positions are white and odd ones grey, so 0 white, 1 grey, 2 white.
        return ((position % 2) == 0 ? Color.WHITE : oddRowColor);
    }
}
