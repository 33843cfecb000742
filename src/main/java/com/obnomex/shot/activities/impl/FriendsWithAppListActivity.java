/*
 * Lists the friends who use the app, minus the excluded ids, as check rows and passes every check
 * change up to the hosting selector. The friends are loaded once from FriendsDao in onCreate. The
 * adapter keeps its own per-row flags and asks the parent's canSelect before accepting a new
 * check. It then calls this activity's onCheckedChanged, which forwards the user to addVgnUser or
 * removeVgnUser.
 */
package com.obnomex.shot.activities.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseListActivity;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.model.dto.VgnSocialUser;
import com.obnomex.shot.sound.Sound;
import com.obnomex.shot.sound.SoundManager;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.util.widget.SimpleAlphabetIndexer;

import java.util.Collections;
import java.util.List;

public class FriendsWithAppListActivity extends BaseListActivity implements OnCheckedChangeListener {
    /**
     * FriendSelectorActivity sets this before the tab is created; the empty default excludes
     * nothing.
     */
    protected static List<String> excludedVgnIds = Collections.emptyList();
    private FriendsDao friendsDao;
    private FriendSelectorActivity parentActivity;
    private List<VgnSocialUser> friends;
    private ImageLoader loader;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friends_list);
        loader = getImageLoader();
        options = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory()
                .showStubImage(R.drawable.default_pic).build();

        friendsDao = FriendsDao.getInstance();
        // The tab host that embeds this activity is its parent; the cast fails if the activity is
        // started outside FriendSelectorActivity.
        parentActivity = (FriendSelectorActivity) getParent();

        friends = friendsDao.getFriends(excludedVgnIds);
        FriendWithAppCursorAdapter adapter = new FriendWithAppCursorAdapter(this, friends, this);
        setListAdapter(adapter);
    }

    @Override
    public void onCheckedChanged(CompoundButton checkView, boolean isChecked) {
        // The adapter tags each checkbox with its row's user, so the tag is the user whose state
        // changed.
        VgnSocialUser user = (VgnSocialUser) checkView.getTag();
        if (isChecked) {
            parentActivity.addVgnUser(user);
        } else {
            parentActivity.removeVgnUser(user);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void cleanActivity() {

    }

    /**
     * Binds the fixed friends list to recycled rows and supplies alphabetical sections through
     * SimpleAlphabetIndexer for fast scrolling.
     */
    private class FriendWithAppCursorAdapter extends BaseAdapter implements SectionIndexer {
        private List<VgnSocialUser> friends;
        /**
         * Holds one flag per list position and is sized once from the list, so the list must not
         * change size while the adapter is in use.
         */
        private boolean[] itemSelection;
        private OnCheckedChangeListener checkListener;
        private SimpleAlphabetIndexer indexer;

        public FriendWithAppCursorAdapter(Context context, List<VgnSocialUser> friends, OnCheckedChangeListener checkListener) {
            itemSelection = new boolean[friends.size()];
            this.checkListener = checkListener;
            this.friends = friends;
            indexer = new SimpleAlphabetIndexer(friends);
        }

        public View newView(Context context, final int position, final ViewGroup parent) {
            View v = LayoutInflater.from(context).inflate(R.layout.friend_item, parent, false);
            fillItem(v, position);
            return v;
        }

        private void fillItem(final View view, final int position) {
            VgnSocialUser user = friends.get(position);

            TextView lblTitle = (TextView) view.findViewById(R.id.name);
            lblTitle.setText(user.getScreenName());

            final ImageView image = (ImageView) view.findViewById(R.id.profile_pic);
            // Cleared first so a recycled row never shows the previous friend's picture while the
            // new one loads; when there is no thumbnail URL, any load still bound to this view is
            // cancelled instead.
            image.setImageDrawable(null);
            String imageThumbnail = user.getThumbnailUrl();
            if (StringUtils.isNotEmpty(imageThumbnail)) {
                loader.displayImage(imageThumbnail, image, options);
            } else {
                loader.cancelDisplayTask(image);
            }

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
            checkBox.setTag(user);
            // Detach the listener while restoring the stored state so recycling doesn't fire it
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(itemSelection[position]);
            // A refused check toggles the box back, which calls this listener again with false.
            // For example, with 20 friends already picked, checking a row gets false from
            // canSelect and the toggle unchecks the box. The second call then stores false and
            // calls removeVgnUser, which finds nothing to remove, so the selection is unchanged.
            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean newState) {
                    if ((newState) && (!parentActivity.canSelect())) {
                        view.toggle();
                    } else {
                        // The flag is written only for accepted changes, so it matches the
                        // checkbox that is shown.
                        itemSelection[position] = newState;
                        checkListener.onCheckedChanged(view, newState);
                    }
                }
            });
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.getInstance().play(Sound.CLICK);
                }
            });

            // The row stores its checkbox as its tag, so a tap anywhere on the row toggles the box
            // and goes through the same checked-change listener as a direct tap.
            view.setTag(checkBox);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox checkbox = (CheckBox) v.getTag();
                    checkbox.toggle();
                    SoundManager.getInstance().play(Sound.CLICK);
                }
            });

        }

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the hash code of the user's vgn id, not from the row position.
            return friends.get(position).getVgnId().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is rebound in place; otherwise newView inflates a new row and binds
            // it.
            if (convertView != null) {
                fillItem(convertView, position);
            } else {
                convertView = newView(parent.getContext(), position, parent);
            }
            return convertView;
        }

        @Override
        public int getPositionForSection(int section) {
            return indexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return indexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            return indexer.getSections();
        }

    }

}
