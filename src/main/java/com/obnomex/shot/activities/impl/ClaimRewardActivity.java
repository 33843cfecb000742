/*
 * Shows how many coins the user can claim for a challenge, computed from the local counts of
 * friends who won and lost it, and lets the user claim them. The claim goes through
 * BackendService, whose result arrives as a broadcast; a receiver registered just before the call
 * handles it once and then removes itself. On success the challenge is deleted locally, the main
 * list is flagged for refresh and the screen closes.
 */
package com.obnomex.shot.activities.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.ChallengeResponderDao;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.service.BackendService;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.shot.widget.CustomButton;

public class ClaimRewardActivity extends BaseActivity {	
	private String challengeId;
	private ChallengeType type;	
	
	private ChallengeDao challengeDao = null;
	private ChallengeResponderDao challengeResponderDao = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The DAOs must exist before fillView reads the counts, and the layout must be set before
		// fillView looks up its text views.
		initialize();
		
		setContentView(R.layout.claim_coins);
		
		fillView();
	}
	
	@Override
	public String getActivityName() {
		return "claimReward";
	}
	
	private void initialize() {
		challengeResponderDao = ChallengeResponderDao.getInstance();
		challengeDao = ChallengeDao.getInstance();
	}
	
	private void fillView() {		
		challengeId = getIntent().getStringExtra("challengeId");
	    // A missing type extra falls back to -1 before the lookup.
	    type = ChallengeType.getFromId(getIntent().getIntExtra("challengeType", -1));
	    
	    int won = challengeResponderDao.countWinners(challengeId);
	    int lost = challengeResponderDao.countLosers(challengeId);
	    int played = won + lost;
	    
	    // Coins are a base plus a per-winner and a per-loser amount, for example base 10, 2 per
	    // win and 1 per loss with 3 winners and 2 losers gives 10 + 6 + 2 = 18.
	    int coins = getResources().getInteger(R.integer.payout_coins_base);
	    coins +=  getResources().getInteger(R.integer.payout_coins_per_user_won) * won;
	    coins += getResources().getInteger(R.integer.payout_coins_per_user_lost) * lost;

	    TextView txtCoinsWon = (TextView)findViewById(R.id.claimCoinsWon);
	    // Each text view holds a template whose variable is replaced with the number, so this
	    // relies on the layout text not having been filled yet.
	    txtCoinsWon.setText(StringUtils.replaceTextVars(txtCoinsWon.getText().toString(), Integer.toString(coins)));
	    
	    TextView txtFriendsPlayed = (TextView)findViewById(R.id.claimFriendsPlayed);
	    txtFriendsPlayed.setText(StringUtils.replaceTextVars(txtFriendsPlayed.getText().toString(), Integer.toString(played))); 
	    
	    TextView txtFriendsWon = (TextView)findViewById(R.id.claimFriendsWon);
	    txtFriendsWon.setText(StringUtils.replaceTextVars(txtFriendsWon.getText().toString(), Integer.toString(won)));
	}
	
	public void claimCoins(View view) {
		showLoadingDialog();
		
		CustomButton claimButton = (CustomButton)findViewById(R.id.claimCoinsButton);
		// Hiding the button stops a second claim while the first is pending; the receiver shows it
		// again.
		claimButton.setVisibility(View.INVISIBLE);
		
		// Register a broadcast receiver for the claim coins action
		ClaimRewardActivity.this.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering at once makes the receiver handle only the first matching
				// broadcast.
				ClaimRewardActivity.this.unregisterReceiver(this);
				try {
					if (BackendService.ClaimRewardIntent.isSuccessful(intent)) {
						// update db
						challengeDao.delete(challengeId, type);
						
						// refresh list
						MainActivity.updateOnResume();
						
						// close this screen
						finish();
					}
				}
				catch (Exception e) {
					ClaimRewardActivity.this.makeToast(R.string.genericPopUp_commandError_info);
					Logger.e("error getting coins " + e.getMessage());
				}
				
				// An unsuccessful result without an exception only dismisses the dialog and
				// restores the button, with no message.
				dismissLoadingDialog();
				
				CustomButton claimButton = (CustomButton)ClaimRewardActivity.this.findViewById(R.id.claimCoinsButton);
				claimButton.setVisibility(View.VISIBLE);
			}
		}, new IntentFilter("com.obnomex.shot.service.BACKEND_CLAIM_COINS"));
		
		// Call service method that will trigger the claim coins action
		BackendService.getInstance().claimCoins(challengeId);		
	}
	
	@Override
	public void cleanActivity() {
		challengeDao = null;
		challengeResponderDao = null;
	}
}
