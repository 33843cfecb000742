/*
 * Lists the user's Facebook friends, minus the excluded ids, as check rows and reports each check
 * change to the hosting selector by Facebook id. The friends are loaded once from
 * FacebookFriendsDao in onCreate. The adapter keeps the ids checked in this tab, listens to every
 * checkbox and asks the parent's canSelect before accepting a new check. Rows are recycled through
 * a ViewHolder, and each binding restores the check from the stored ids while the listener is
 * detached.
 */
package com.obnomex.shot.activities.impl;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseActivity;
import com.obnomex.shot.db.FacebookFriendsDao;
import com.obnomex.shot.model.FacebookUser;
import com.obnomex.shot.sound.Sound;
import com.obnomex.shot.sound.SoundManager;
import com.obnomex.shot.utils.Logger;
import com.obnomex.util.widget.SimpleAlphabetIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendsWithoutAppListActivity extends BaseActivity {
    /**
     * FriendSelectorActivity assigns this before the tab is created; the empty default excludes
     * nothing.
     */
    protected static List<String> excludedFacebookIds = Collections.emptyList();
    private FacebookFriendsDao facebookFriendsDao;
    private FriendSelectorActivity parentActivity;
    protected ListView friendsList;
    private ImageLoader loader;
    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friends_list);
        loader = getImageLoader();
        options = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory()
                .showStubImage(R.drawable.default_pic).build();

        facebookFriendsDao = FacebookFriendsDao.getInstance();
        // The cast assumes this activity runs inside FriendSelectorActivity's tab host.
        parentActivity = (FriendSelectorActivity) getParent();

        friendsList = (ListView) findViewById(android.R.id.list);

        List<FacebookUser> friends = facebookFriendsDao.findAll(excludedFacebookIds);

        FriendListAdapter adapter = new FriendListAdapter(this, friends);
        friendsList.setAdapter(adapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void cleanActivity() {
    }

    /**
     * Caches a row's child views so a recycled row can be rebound without looking them up again.
     */
    class ViewHolder {
        CheckBox check;
        ImageView profile_pic;
        TextView name;
    }

    public class FriendListAdapter extends BaseAdapter implements SectionIndexer, CompoundButton.OnCheckedChangeListener {
        private LayoutInflater inflater;
        /**
         * Holds the Facebook ids checked in this tab; a row's check state comes from whether its
         * id is in this list, not from its position.
         */
        private List<String> enabledChecks;
        private List<FacebookUser> friends;
        private SimpleAlphabetIndexer indexer;

        public FriendListAdapter(Context context, List<FacebookUser> friends) {
            super();
            inflater = LayoutInflater.from(context);
            enabledChecks = new ArrayList<String>();
            this.friends = friends;
            indexer = new SimpleAlphabetIndexer(friends);
        }

        /**
         * Builds a row and its holder, stores the holder as the row's tag and binds the user. A
         * tap on the row toggles its checkbox, which goes through onCheckedChanged just like a
         * direct tap.
         */
        public View newView(Context context, final FacebookUser user, final ViewGroup parent) {
            final View hView = inflater.inflate(R.layout.friend_item, null);
            final ViewHolder holder = new ViewHolder();

            holder.profile_pic = (ImageView) hView.findViewById(R.id.profile_pic);
            holder.name = (TextView) hView.findViewById(R.id.name);
            holder.check = (CheckBox) hView.findViewById(R.id.check);
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.getInstance().play(Sound.CLICK);
                }
            });

            hView.setTag(holder);
            hView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ViewHolder holder = (ViewHolder) v.getTag();
                    holder.check.toggle();
                    SoundManager.getInstance().play(Sound.CLICK);
                }
            });
            fillView(user, holder);

            return hView;
        }

        private void fillView(FacebookUser user, ViewHolder holder) {
            String imageUrl = user.getPic();
            holder.profile_pic.setImageDrawable(null);
            loader.displayImage(imageUrl, holder.profile_pic, options);

            String name = user.getName();
            holder.name.setText(name);
            String fbid = user.getId();
            // Detach the listener while restoring the stored state so recycling doesn't fire it
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(enabledChecks.contains(fbid));
            holder.check.setOnCheckedChangeListener(this);
            // The tag is set after the state is restored. The listener is detached during the
            // restore, so it reads the tag only on later changes, when the tag already holds this
            // row's id.
            holder.check.setTag(fbid);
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

        @Override
        public void onCheckedChanged(CompoundButton view, boolean newState) {
            // A refused check is toggled back, which calls this method again with false. For
            // example, with 20 friends already picked, checking a row toggles the box off. The
            // second call runs removeFbid and removes the id from enabledChecks, and since neither
            // holds the id, nothing changes.
            if ((newState) && (!parentActivity.canSelect())) {
                view.toggle();
            } else {
                String fbid = (String) view.getTag();
                Logger.w("checked for fbid: " + fbid + " - New state is: " + newState);
                if (newState) {
                    parentActivity.addFbid(fbid);
                    // The id is kept here as well as in the parent so the checkbox can be restored
                    // when its row is recycled.
                    enabledChecks.add(fbid);
                } else {
                    parentActivity.removeFbid(fbid);
                    enabledChecks.remove(fbid);
                }
            }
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
            // Plain positions serve as ids because the adapter never changes its list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FacebookUser user = friends.get(position);

            View result;
            // A recycled view already carries its holder, so only the data is rebound.
            if (convertView != null) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                fillView(user, holder);
                result = convertView;
            } else {
                result = newView(parent.getContext(), user, parent);
            }

            return result;
        }
    }
}
