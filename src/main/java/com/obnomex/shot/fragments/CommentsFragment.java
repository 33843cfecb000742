/*
 * Shows up to ten comments on the challenge's Facebook image, followed by a row whose button opens
 * a comment dialog. fillView runs an AsyncTask that fetches comments and commenter names, retrying
 * once, then builds one row per comment on the UI thread. Like buttons call FacebookService.
 * onComment inserts the user's new comment just above the comment-button row. The host must be a
 * ChallengeActivity, and onCreateView must run before fillView because it sets the inflater and
 * layouts.
 */
package com.obnomex.shot.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.mobile.commons.util.view.ViewUtils;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.ChallengeActivity;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.facebook.listeners.BaseRequestListener;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.ui.dialog.CommentDialog;
import com.obnomex.shot.ui.dialog.listeners.ChallengeOnCommentListener;
import com.obnomex.shot.ui.dialog.listeners.OnCommentListener;
import com.obnomex.shot.ui.image.FadeInImageLoadingListener;
import com.obnomex.shot.ui.image.ImageLoaderFactory;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends Fragment implements OnClickListener, OnCommentListener {

    /**
     * Passed as the limit to getComments.
     */
    private static final int MAX_COMMENTS = 10;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private LayoutInflater inflater;
    private View fragmentLayout;
    private ViewGroup fragmentContainer;
    private LinearLayout commentsLayout;
    private FacebookService facebookService;

    /**
     * Maps a commenter uid to a full name; filled on the background thread and read on the UI
     * thread.
     */
    private Map<String, String> commentersNames;
    /**
     * Set by readComments and read in onPostExecute only when the read succeeded.
     */
    private JSONArray jsonComments;
    /**
     * Inflated once in onCreateView. It is appended after the comments and later serves as the
     * insertion point in onComment.
     */
    private View commentRow;

    private ChallengeActivity parent;
    private AsyncTask<Void, Void, Boolean> task;

    /**
     * Shared by every like button; the comment id comes from the view tag. The liked image is
     * shown before the request completes, and the result is only logged.
     */
    private OnClickListener likeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String id = (String) v.getTag();
            ImageView imageView = (ImageView) v;
            ViewUtils.setBackgroundImage(getActivity(), imageView, R.drawable.stats_bt_liked60, true);

            facebookService.likeComment(id, new BaseRequestListener() {
                @Override
                public void onComplete(String response, Object state) {
                    Logger.i("Comment liked");
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoaderFactory.createImageLoader();
        facebookService = FacebookService.getInstance();
        commentersNames = new HashMap<String, String>();
        // Caches images on disk and in memory and shows default_pic until each picture loads.
        options = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory().showStubImage(R.drawable.default_pic)
                .build();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails if the host activity is not a ChallengeActivity.
        parent = (ChallengeActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentLayout = inflater.inflate(R.layout.fragment_comments, container, false);
        fragmentContainer = container;

        this.inflater = inflater;

        commentsLayout = (LinearLayout) fragmentLayout.findViewById(R.id.commentsLayout);

        // Inflated without attaching; it is added to commentsLayout only after a successful load.
        commentRow = inflater.inflate(R.layout.comment_row, fragmentContainer, false);
        Button commentButton = (Button) commentRow.findViewById(R.id.rowCommentButton);
        commentButton.setOnClickListener(this);

        return fragmentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
        }

    }

    /**
     * Runs on the background thread. It expects a JSON array of two result sets: index 0 holds the
     * comments and index 1 holds commenters with uid and name. Any Throwable makes it return
     * false.
     */
    private boolean readComments() {
        boolean success;
        try {
            success = true;
            String imageId = parent.getChallenge().getImageGraphId();

            String facebookResponse = facebookService.getComments(imageId, MAX_COMMENTS);

            JSONArray jsonQueriesResultset = new JSONArray(facebookResponse);

            jsonComments = jsonQueriesResultset.getJSONObject(0).getJSONArray("fql_result_set");
            JSONArray jsonCommenters = jsonQueriesResultset.getJSONObject(1).getJSONArray("fql_result_set");

            for (int i = 0; i < jsonCommenters.length(); i++) {
                JSONObject commenter = jsonCommenters.getJSONObject(i);
                String uid = commenter.getString("uid");
                String name = commenter.getString("name");

                // Repeated uids overwrite each other, and the map persists between calls, so the
                // retry simply adds to it.
                commentersNames.put(uid, name);
            }

        } catch (Throwable e) {
            Logger.e("Error fetching comments", e);
            success = false;
        }
        return success;
    }

    public void fillView() {
        task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Tries at most twice before the failure message is shown.
                boolean result = readComments();

                // Try again if it failed
                if (!result) {
                    result = readComments();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                TextView mLoading = (TextView) commentsLayout.findViewById(R.id.loadingComments);

                if (result) {

                    // With no comments, the loading label stays and shows the no-comments text
                    // instead.
                    if (jsonComments.length() > 0) {
                        commentsLayout.removeView(mLoading);

                        // Walks the result set backwards, so the last entry becomes the top row.
                        // Example: for indexes 0, 1 and 2, rows are added as 2, 1, 0, each colored
                        // by its own index.
                        for (int i = jsonComments.length() - 1; i >= 0; i--) {
                            try {
                                JSONObject comment = jsonComments.getJSONObject(i);
                                View row = inflater.inflate(R.layout.comment_item, fragmentContainer, false);

                                String message = comment.getString("text");

                                // Strip the fan page name appended to the message
                                if (message != null && message.endsWith(Constants.FAN_PAGE_NAME)) {
                                    // Removes a trailing FAN_PAGE_NAME, so a message ending with
                                    // it is shown without that suffix.
                                    message = message.substring(0, message.length() - Constants.FAN_PAGE_NAME.length());
                                }

                                TextView friendComment = (TextView) row.findViewById(R.id.friendComment);
                                friendComment.setText(message);

                                String fromUid = comment.getString("fromid");

                                String fromName = commentersNames.get(fromUid);
                                // Keeps the first word of the name, or an empty string when the
                                // commenter was not in the second result set.
                                String shortName = fromName != null ? fromName.split(" ")[0] : "";

                                TextView friendTitle = (TextView) row.findViewById(R.id.friendTitle);
                                friendTitle.setText(StringUtils.replaceTextVars(
                                        getString(R.string.comment_someoneComment), shortName));

                                ImageView friendImage = (ImageView) row.findViewById(R.id.friendImage);

                                imageLoader.displayImage(facebookService.getPicUrl(fromUid), friendImage, options,
                                        new FadeInImageLoadingListener(getActivity(), friendImage));

                                ImageView likeButton = (ImageView) row.findViewById(R.id.likeButton);

                                // A like button is shown only when the user has not liked the
                                // comment and Facebook allows it. Otherwise it shows the liked
                                // image.
                                if (!comment.getBoolean("user_likes") && comment.getBoolean("can_like")) {
                                    String id = comment.getString("id");
                                    likeButton.setVisibility(View.VISIBLE);

                                    likeButton.setTag(id);
                                    likeButton.setOnClickListener(likeClickListener);
                                } else {
                                    ViewUtils.setBackgroundImage(getActivity(), likeButton,
                                            R.drawable.stats_bt_liked60, true);
                                }

                                setRowColor(row, i);
                                commentsLayout.addView(row);
                            } catch (JSONException e) {
                                Logger.e("Could not fill comment row", e);
                            }

                        }

                    } else {
                        mLoading.setText(getString(R.string.common_noComments));
                    }

                    // Added only on success, whether or not there were comments.
                    commentsLayout.addView(commentRow);

                } else {
                    // On failure the comment-button row is not added.
                    mLoading.setText(getString(R.string.errorPopup_generic));
                    Logger.e("Error fetching comments");
                }

            }
        };
        task.execute();
    }

    @Override
    public void onClick(View view) {
        FragmentActivity context = getActivity();
        // The listener calls back onComment on this fragment for the new comment.
        CommentDialog dialog = new CommentDialog(context, false, new ChallengeOnCommentListener(context,
                parent.getChallenge(), this));
        dialog.show();
    }

    @Override
    public void onComment(String comment) {
        UserInfo userInfo = UserInfoDao.getInstance().get();

        View row = inflater.inflate(R.layout.comment_item, fragmentContainer, false);

        TextView friendComment = (TextView) row.findViewById(R.id.friendComment);
        friendComment.setText(comment);

        TextView friendTitle = (TextView) row.findViewById(R.id.friendTitle);
        friendTitle.setText(StringUtils.replaceTextVars(getString(R.string.comment_someoneComment),
                userInfo.getShortName()));

        ImageView friendImage = (ImageView) row.findViewById(R.id.friendImage);

        imageLoader
                .displayImage(userInfo.getThumbnail(), friendImage, options, new FadeInImageLoadingListener(getActivity(), friendImage));

        ImageView likeButton = (ImageView) row.findViewById(R.id.likeButton);
        likeButton.setVisibility(View.GONE);

        // The label is still present only when there were no comments.
        TextView mLoading = (TextView) commentsLayout.findViewById(R.id.loadingComments);
        if (mLoading != null) {
            commentsLayout.removeView(mLoading);
        }

        // Inserting at commentRow's index pushes commentRow down, so it stays last.
        int index = commentsLayout.indexOfChild(commentRow);
        // Example: commentRow at index 3 gives color index 4, which is even, so the row is grey.
        setRowColor(row, index + 1);
        commentsLayout.addView(row, index);

    }

    /**
     * Odd indexes are white and even ones grey, e.g. 0 is grey and 1 is white.
     */
    protected void setRowColor(View row, int i) {
        if (i % 2 != 0) {
            row.setBackgroundColor(Color.WHITE);
        } else {
            row.setBackgroundColor(getResources().getColor(R.color.itemListGrey));
        }
    }
}
