/*
 * Builds the screen of received and sent challenges on top of the row machinery inherited from
 * AbstractGamesFragment. onCreateView fills the inherited view fields, reads the row colours, puts
 * a random-game row at the top of the row container and then calls updateRows. The overrides
 * supply the challenges, sorted, and a colour for each row position. The button in that first row
 * is the only view given this fragment as its click listener, and it opens the random game grid.
 */
package com.obnomex.shot.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.impl.RandomGameGridActivity;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.comparator.ChallengeComparator;

import java.util.Collections;
import java.util.List;

public class CurrentGamesFragment extends AbstractGamesFragment implements View.OnClickListener {

    private int firstRowColor;
    private int evenRowColor;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // The inherited view fields must be set before addRandomGameRow, which inflates into
        // dataRowLayout.
        fragmentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_current_games, container, false);
        listHeader = fragmentLayout.findViewById(R.id.list_header);
        dataRowLayout = (LinearLayout) fragmentLayout.findViewById(R.id.currentGamesRowContainer);
        
        // Both colours are read before updateRows, so getRowColor never returns the default 0 if
        // it is called during that update.
        firstRowColor = getResources().getColor(R.color.itemListGreen);
        evenRowColor = getResources().getColor(R.color.itemListGrey);
        // Adding this row before updateRows puts it in the container ahead of any challenge row.
        addRandomGameRow();
        updateRows();
        return fragmentLayout;
    }
    
    private void addRandomGameRow() {
        // Inflating with the container but without attaching gives the row that container's layout
        // params; addView attaches it below.
        View randomGameRow = inflater.inflate(R.layout.random_game_item, dataRowLayout, false);
        Button randomGameButton = (Button) randomGameRow.findViewById(R.id.randomGameButton);
        // The arguments are left, top, right and bottom, so the icon is drawn above the button
        // text.
        randomGameButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_icon_claim, 0, 0);
        randomGameButton.setOnClickListener(this);
        dataRowLayout.addView(randomGameRow);
    }

    @Override
    public List<Challenge> getChallenges() {
        // Collections.sort reorders this list in place, so the DAO must return a modifiable list
        // or the sort throws.
        List<Challenge> challenges = challengeDao.findAll(ChallengeType.RECEIVED, ChallengeType.SENT);
        Collections.sort(challenges, new ChallengeComparator());
        return challenges;
    }

	/**
	 * Nothing runs after rendering, so no placeholder row is added when the list is empty.
	 */
	@Override
	public void finishRenderChallenges() {
	}

	@Override
    public int getRowColor(int position) {
        // Position 0 gets the green colour, and after it even positions are grey and odd ones
        // white: 0 green, 1 white, 2 grey, 3 white.
        return (position == 0 ? firstRowColor : (position % 2) == 0 ? evenRowColor
                : Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        // Any click opens the grid, because only the random game button is registered with this
        // listener.
        Intent imageGallery = new Intent(getActivity(), RandomGameGridActivity.class);
        startActivity(imageGallery);
    }    
}
