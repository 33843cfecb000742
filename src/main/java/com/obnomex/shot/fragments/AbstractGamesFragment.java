/*
 * Renders a list of challenges as rows in a LinearLayout and reuses the row views between
 * refreshes. updateRows starts an AsyncTask whose background step asks the subclass for challenges
 * and pairs each one with a pooled or newly inflated view. The UI step then fills each row as a
 * play, claim or statistics row and appends it. The final step detaches leftover rows, recolors
 * every row by position and calls finishRenderChallenges. Row buttons carry a ChallengeTag and
 * open the game, claim or statistics screen, marking the challenge as seen in PRData. Subclasses
 * must have set inflater and dataRowLayout before calling updateRows, since this class only reads
 * them.
 */
package com.obnomex.shot.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.impl.ClaimRewardActivity;
import com.obnomex.shot.activities.impl.GamePlayActivity;
import com.obnomex.shot.activities.impl.StatisticsActivity;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeTag;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.ui.image.ImageLoaderFactory;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.shot.widget.CustomImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class AbstractGamesFragment extends Fragment {

    /**
     * Formats expirations as day/month, e.g. 5 March becomes "05/03". It is used only from
     * onProgressUpdate, on the UI thread.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM");

    /**
     * These UI strings are loaded once in onCreate, so filling rows does no resource lookups.
     */
    private String sExpires;
    private String sStats;
    private String sSays;
    private String sExpired;
    private String sPlay;
    private String sClaim;

    /**
     * Text color of the claim button, resolved once in onCreate.
     */
    private int colorBrown;

    protected View listHeader;
    protected LayoutInflater inflater;
    protected ImageLoader imageLoader;
    protected RelativeLayout fragmentLayout;
    protected LinearLayout dataRowLayout;

    /**
     * Snapshot taken in onCreate; its last-activity time is the threshold in hasNews.
     */
    protected UserInfo userInfo;
    protected ChallengeDao challengeDao;
    /**
     * Holds the ids of challenges the user has opened; hasNews reads it and fillIntentExtras adds
     * to it.
     */
    private PRData prData;

    /**
     * Pool of row views, in row order, kept across updateRows calls. It grows when a refresh has
     * more challenges than the pool holds and never shrinks. Surplus views are only detached from
     * the layout and can be reused by a later refresh.
     */
    private List<View> views;
    /**
     * The most recent refresh task, cancelled in onDestroy.
     */
    private AsyncTask<Void, Object, Void> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        challengeDao = ChallengeDao.getInstance();
        imageLoader = ImageLoaderFactory.createImageLoader();
        views = new ArrayList<View>();
        userInfo = UserInfoDao.getInstance().get();

        prData = PRData.get();

        sExpires = getString(R.string.mainMenu_expires);
        sStats = getString(R.string.mainMenu_gameStlot_btnView);
        sSays = getString(R.string.common_says);
        sExpired = getString(R.string.mainMenu_expired);
        sPlay = getString(R.string.common_buttons_play);
        sClaim = getString(R.string.mainMenu_gameStlot_btnClaim);

        colorBrown = getResources().getColor(R.color.brownText);
    }

    /**
     * Called on the background thread; the order of the returned list is the order of the rows.
     */
    public abstract List<Challenge> getChallenges();

    /**
     * Called on the UI thread once all rows are added, leftovers are removed and colors are final.
     */
    public abstract void finishRenderChallenges();

    /**
     * Receives a row position: first the child count at append time, then the final index during
     * the recolor pass.
     */
    public abstract int getRowColor(int childCount);

    /**
     * Each call builds a new task and replaces task. Example: with 5 pooled views and 3
     * challenges, 3 views are reused and 2 are detached. With 7 challenges, all 5 are reused and 2
     * more are inflated and added to the pool.
     */
    public void updateRows() {
        task = new AsyncTask<Void, Object, Void>() {

            private List<View> viewsToRemove;

            @Override
            protected void onPreExecute() {
                // Created on the UI thread before the background step fills it, so every run
                // starts with an empty list.
                viewsToRemove = new ArrayList<View>();
            }

            @Override
            protected Void doInBackground(Void... params) {
                List<Challenge> challenges = getChallenges();
                // A ListIterator is used so newly inflated views can be inserted into the pool at
                // the cursor. That cursor is at the end, because hasNext was false.
                ListIterator<View> viewIterator = views.listIterator();

                for (Challenge challenge : challenges) {
                    final View view;
                    // Tells the UI step that the view may still be attached to dataRowLayout from
                    // an earlier refresh.
                    boolean recycling = false;

                    if (viewIterator.hasNext()) {
                        // Reuse an existing view
                        view = viewIterator.next();
                        recycling = true;
                    } else {
                        // Creates a new view if there is no existing view
                        // available
                        view = inflater.inflate(R.layout.challenge_item, dataRowLayout, false);

                        // Store view components references in tag to avoid
                        // recurrent calls to findViewById()
                        ViewHolder holder = new ViewHolder();
                        holder.lblTitle = (TextView) view.findViewById(R.id.received_lblTitle);
                        holder.lblSubtitle = (TextView) view.findViewById(R.id.received_lblSubtitle);
                        holder.image = (CustomImageView) view.findViewById(R.id.received_lblImg);
                        holder.button = (Button) view.findViewById(R.id.received_play_button);
                        holder.lblExpiry = (TextView) view.findViewById(R.id.received_expires);

                        view.setTag(holder);
                        // Adding at the exhausted cursor appends to the pool, keeping pool order
                        // equal to row order for the next reuse.
                        viewIterator.add(view);
                    }

                    // The three values are unpacked by position in onProgressUpdate, so the order
                    // here must match the casts there.
                    publishProgress(challenge, view, recycling);
                }

                // Fill viewsToRemove
                while (viewIterator.hasNext()) {
                    viewsToRemove.add(viewIterator.next());
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // The casts depend on the argument order of publishProgress.
                Challenge challenge = (Challenge) values[0];
                View view = (View) values[1];
                boolean recycling = (Boolean) values[2];

                // Removing and then re-adding moves a reused view to the end, so rows end up in
                // challenge order.
                if (recycling) {
                    // If it was recycled, we must remove it
                    // from the layout before processing
                    dataRowLayout.removeView(view);
                }

                // Received challenges get a play row; every other type a claim or statistics row.
                ChallengeType type = challenge.getType();
                if (type == ChallengeType.RECEIVED) {
                    fillPlayRow(view, challenge);
                } else {
                    boolean isClaimable = challenge.isClaimable();
                    if (isClaimable) {
                        fillClaimRow(view, challenge);
                    } else {
                        fillStatisticsRow(view, challenge, type);
                    }
                }

                // The child count still includes leftover views that have not been detached yet,
                // so this color is provisional and is recomputed in onPostExecute.
                view.setBackgroundColor(getRowColor(dataRowLayout.getChildCount()));
                dataRowLayout.addView(view);
            }

            @Override
            protected void onPostExecute(Void result) {
                // Gets rid of unreused views
                for (View remainingView : viewsToRemove) {
                    // Runs after all progress updates, so only views with no challenge this time
                    // are removed.
                    remainingView.invalidate();
                    dataRowLayout.removeView(remainingView);
                }

                // Set view's background color based on its order
                for (int i = 0; i < dataRowLayout.getChildCount(); i++) {
                    dataRowLayout.getChildAt(i).setBackgroundColor(getRowColor(i));
                }

                finishRenderChallenges();
            }
        };

        task.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // task is null when updateRows was never called.
        if (task != null) {
            task.cancel(true);
        }
        imageLoader.stop();
    }

    /**
     * Fills a row for a challenge that is neither received nor claimable: expiry hidden, an orange
     * statistics button, and a tap opens StatisticsActivity.
     */
    private void fillStatisticsRow(View view, Challenge challenge, ChallengeType type) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final String creator = challenge.getCreatorName();
        // Keeps the first word of the creator name, e.g. "Ana Lopez" gives "Ana". A null name
        // gives an empty string, so the title is a space followed by sSays.
        final String creatorName = creator != null ? creator.split(" ")[0] : "";
        holder.lblTitle.setText(creatorName + " " + sSays);

        final String hint = challenge.getHint();
        holder.lblSubtitle.setText(hint);

        final String imageThumbnail = challenge.getThumbnailUrl();

        holder.image.setHasNews(hasNews(challenge));

        // An empty thumbnail URL starts no image load.
        if (StringUtils.isNotEmpty(imageThumbnail)) {
            imageLoader.displayImage(imageThumbnail, holder.image);
        }

        // The expiry label is hidden and cleared because a reused view may previously have been a
        // play row.
        holder.lblExpiry.setVisibility(View.GONE);
        holder.lblExpiry.setText("");

        // Restores the fixed button height, which a reused claim row may have changed to
        // MATCH_PARENT.
        LayoutParams params = (LayoutParams) holder.button.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.main_screen_button_height);
        holder.button.setLayoutParams(params);
        holder.button.setText(sStats);
        holder.button.setTextColor(Color.WHITE);
        holder.button.setBackgroundResource(R.drawable.main_scroll_list_bt_orange);
        // Removes the top icon that fillClaimRow may have set on this same button.
        holder.button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // The tag is what showStats and fillIntentExtras read on click.
        holder.button.setTag(new ChallengeTag(challenge));
        holder.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the news badge at once; the seen mark itself is recorded in
                // fillIntentExtras.
                holder.image.setHasNews(false);
                showStats(v);
            }
        });
    }

    /**
     * A challenge is news when it changed after the user's last activity and has not been opened.
     * Example: lastUpdate 2000 and lastActivity 1500 with an id not yet seen gives true; opening
     * the challenge makes it false from then on.
     */
    protected boolean hasNews(Challenge challenge) {
        return (challenge.getLastUpdate() > userInfo.getLastActivity())
                && !prData.containsSeenChallenge(challenge.getId());
    }

    /**
     * Fills a row for a received challenge: the expiry label is visible and a blue play button
     * starts GamePlayActivity.
     */
    private void fillPlayRow(View view, Challenge challenge) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        final String creator = challenge.getCreatorName();
        final String creatorName = creator != null ? creator.split(" ")[0] : "";

        holder.lblTitle.setText(creatorName + " " + sSays);

        final String hint = challenge.getHint();
        holder.lblSubtitle.setText(hint);

        final String imageThumbnail = challenge.getThumbnailUrl();

        holder.image.setHasNews(hasNews(challenge));

        if (StringUtils.isNotEmpty(imageThumbnail)) {
            imageLoader.displayImage(imageThumbnail, holder.image);
        }

        holder.lblExpiry.setVisibility(View.VISIBLE);

        // Expired challenges show sExpired; otherwise the day/month expiration is substituted into
        // the sExpires template.
        if (challenge.isExpired()) {
            holder.lblExpiry.setText(sExpired);
        } else {
            String formatedExpiration = formatter.format(challenge.getExpiration());
            holder.lblExpiry.setText(StringUtils.replaceTextVars(sExpires, formatedExpiration));
        }

        // Resets the height, as in fillStatisticsRow, in case the view was a claim row.
        LayoutParams params = (LayoutParams) holder.button.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.main_screen_button_height);
        holder.button.setLayoutParams(params);
        holder.button.setText(sPlay);
        holder.button.setTextColor(Color.WHITE);
        holder.button.setBackgroundResource(R.drawable.main_scroll_list_bt_blue);
        holder.button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.image.setHasNews(false);
                play(v);
            }
        });
        // The tag is set before any click can happen, so play and fillIntentExtras always find it.
        holder.button.setTag(new ChallengeTag(challenge));
    }

    /**
     * Fills a row for a claimable challenge: brown text, a claim icon above the label, and the
     * button stretched to the full row height.
     */
    private void fillClaimRow(View view, Challenge challenge) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        final String id = challenge.getId();

        final String creator = challenge.getCreatorName();
        final String creatorName = creator != null ? creator.split(" ")[0] : "";
        holder.lblTitle.setText(creatorName + " " + sSays);

        final String hint = challenge.getHint();
        holder.lblSubtitle.setText(hint);

        final String imageThumbnail = challenge.getThumbnailUrl();

        holder.image.setHasNews(hasNews(challenge));

        if (StringUtils.isNotEmpty(imageThumbnail)) {
            imageLoader.displayImage(imageThumbnail, holder.image);
        }

        // Only hides the expiry label; the other row types set its text themselves.
        holder.lblExpiry.setVisibility(View.GONE);
        holder.button.setText(sClaim);
        holder.button.setTextColor(colorBrown);
        holder.button.setBackgroundResource(R.drawable.main_scroll_list_bt_claim);
        // Puts the claim icon in the top compound-drawable slot; the other row types clear all
        // four slots.
        holder.button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_icon_claim, 0, 0);
        holder.button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.image.setHasNews(false);
                claim(v, id);
            }
        });
        // Changes the height in place, overriding the fixed height the other row types apply to a
        // reused button.
        holder.button.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        holder.button.setTag(new ChallengeTag(challenge));
    }

    /**
     * Opens statistics for the tapped challenge. Player and challenge statistics are turned off
     * only for public challenges.
     */
    private void showStats(View v) {
        Intent intent = new Intent(getActivity(), StatisticsActivity.class);
        fillIntentExtras(v, intent);
        intent.putExtra("refererActivity", AbstractGamesFragment.class.getName());

        ChallengeTag tag = (ChallengeTag) v.getTag();
        // typeId comes from the ChallengeTag set when the row was filled.
        boolean isPublic = tag.typeId == ChallengeType.PUBLIC.getId();

        intent.putExtra("showPlayers", !isPublic);
        intent.putExtra("showChallengeStats", !isPublic);

        startActivity(intent);
    }

    /**
     * Starts the game for the tapped challenge with request code 1000.
     */
    public void play(View v) {
        Intent intent = new Intent(getActivity(), GamePlayActivity.class);
        intent.putExtra("refererActivity", AbstractGamesFragment.class.getName());
        fillIntentExtras(v, intent);
        startActivityForResult(intent, 1000);
    }

    public void claim(View v, String id) {
        Intent intent = new Intent(getActivity(), ClaimRewardActivity.class);
        fillIntentExtras(v, intent);
        startActivity(intent);
    }

    /**
     * Copies id and type from the button's ChallengeTag and marks the challenge as seen, so
     * hasNews is false for it on later refreshes.
     */
    private void fillIntentExtras(View v, Intent intent) {
        ChallengeTag tag = (ChallengeTag) v.getTag();
        intent.putExtra("challengeId", tag.id);
        intent.putExtra("challengeType", tag.typeId);

        prData.addSeenChallenge(tag.id);
    }

    /**
     * Caches each row's child views in the view tag, so reused rows skip findViewById.
     */
    class ViewHolder {
        TextView lblTitle;
        TextView lblSubtitle;
        TextView lblExpiry;
        CustomImageView image;
        Button button;
    }

}
