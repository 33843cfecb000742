/*
 * Shows two tabs of friends that can be checked and returns the picks to the caller. onCreate
 * passes the caller's comma-separated exclusion lists to the tab activities through their static
 * fields, then adds one tab per list. Each tab reaches this activity as its parent, calls
 * canSelect before accepting a new check and reports changes through addVgnUser, removeVgnUser,
 * addFbid and removeFbid. selectFriends sends both selection sets and the chosen privacy back with
 * RESULT_OK.
 */
package com.obnomex.shot.activities.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseTabActivity;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.model.dto.VgnSocialUser;
import com.obnomex.shot.ui.dialog.PrivacyDialog;
import com.obnomex.shot.utils.StringUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class FriendSelectorActivity extends BaseTabActivity {
    /**
     * The first two keys name CSV extras read from the launching intent; the last three name
     * extras written into the result intent.
     */
    public static final String EXCLUDED_VGN_IDS = "excludedVgnIds";
    public static final String EXCLUDED_FACEBOOK_IDS = "excludedFacebookIds";
    public static final String FRIENDS_WITH_APP_RESPONSE = "vgnids";
    public static final String FRIENDS_WITHOUT_APP_RESPONSE = "fbids";
    public static final String PRIVACY_SETTING = "privacy";

    /**
     * Starts at DEFAULT; only the privacy dialog changes it, and the value goes into the result as
     * it stands.
     */
    protected PrivacySetting selectedPrivacy = PrivacySetting.DEFAULT;
    protected Set<VgnSocialUser> vgnUsersSelected;
    protected Set<String> fbIdsSelected;
    private Button button;
    private ImageView selectPrivacyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_tab_holder);

        vgnUsersSelected = new HashSet<VgnSocialUser>();
        fbIdsSelected = new HashSet<String>();
        button = (Button) findViewById(R.id.selectButton);
        selectPrivacyButton = (ImageView) findViewById(R.id.selectPrivacyButton);

        initTitleBar(R.string.selectFriends_title);
        // Runs after the sets and the button exist, since it reads both; with both sets empty it
        // makes the button unclickable.
        onSelect();

        UserInfo userInfo = UserInfoDao.getInstance().get();

        String excludedVgnIdsCsv = getIntent().getStringExtra(EXCLUDED_VGN_IDS);
        String excludedFacebookIdsCsv = getIntent().getStringExtra(EXCLUDED_FACEBOOK_IDS);

        // Tab activities read their exclusion lists from static fields; the current user is always excluded
        FriendsWithAppListActivity.excludedVgnIds = StringUtils.parseStringCsv(excludedVgnIdsCsv);
        // The list that parseStringCsv returns must accept add, because the current user's id is
        // appended to it here.
        FriendsWithAppListActivity.excludedVgnIds.add(String.valueOf(userInfo.getVgnId()));

        // Each static list is assigned before the tab whose activity reads it in onCreate is
        // added.
        addTab(getString(R.string.selectFriends_btnFavourites), FriendsWithAppListActivity.class);

        FriendsWithoutAppListActivity.excludedFacebookIds = StringUtils.parseStringCsv(excludedFacebookIdsCsv);
        addTab(getString(R.string.selectFriends_btnAll), FriendsWithoutAppListActivity.class);
    }

    /**
     * Builds a tab whose content is an intent for the given activity class and whose indicator is
     * an inflated tab_indicator view showing the label.
     */
    private void addTab(String label, Class<?> c) {
        final TabHost tabHost = getTabHost();

        Intent intent = new Intent(this, c);
        TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);
        final LayoutInflater inflater = LayoutInflater.from(this);
        View tabIndicator = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(label);

        spec.setIndicator(tabIndicator);
        spec.setContent(intent);
        tabHost.addTab(spec);
    }

    /**
     * Opens the dialog on the current setting; the listener stores the new choice, shows the
     * friends icon for DEFAULT and the custom icon for any other value, then dismisses the dialog.
     */
    public void selectPrivacy(View view) {
        PrivacyDialog dialog = new PrivacyDialog(this, selectedPrivacy, new PrivacyDialog.OnChangePrivacyListener() {
            @Override
            public void onChange(Dialog dialog, PrivacySetting newPrivacy) {
                selectedPrivacy = newPrivacy;
                if (selectedPrivacy == PrivacySetting.DEFAULT) {
                    selectPrivacyButton.setImageResource(R.drawable.privacy_icon_friends_100);
                } else {
                    selectPrivacyButton.setImageResource(R.drawable.privacy_icon_custom_100);
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void selectFriends(View view) {
        // An empty selection shows an alert and leaves the activity open; otherwise the result is
        // set and the activity finishes.
        if (fbIdsSelected.isEmpty() && vgnUsersSelected.isEmpty()) {
            showAlertDialog(R.string.errorPopup_generic, R.string.freeStyle_noFriendsSelected, R.string.common_buttons_ok);
        } else {
            Intent intent = new Intent();
            intent.putExtra(FRIENDS_WITH_APP_RESPONSE, (Serializable) vgnUsersSelected);
            intent.putExtra(FRIENDS_WITHOUT_APP_RESPONSE, (Serializable) fbIdsSelected);
            intent.putExtra(PRIVACY_SETTING, selectedPrivacy);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Clickable only while at least one friend from either tab is selected.
     */
    public void onSelect() {
        if (fbIdsSelected.isEmpty() && vgnUsersSelected.isEmpty()) {
            button.setClickable(false);
        } else {
            button.setClickable(true);
        }
    }

    /**
     * Allows a new check only while the combined count is below 20, so at most 20 friends can be
     * picked. For example, 12 app users plus 8 Facebook ids makes 20, so the next check is refused
     * with a toast.
     */
    public boolean canSelect() {
        boolean result = true;

        if ((vgnUsersSelected.size() + fbIdsSelected.size() >= 20)) {
            makeToast(R.string.selectFriends_maximumReached);
            result = false;
        }

        return result;
    }

    /**
     * Because these are sets, adding a user who is already selected or removing one who is absent
     * changes nothing, but each call still refreshes the button.
     */
    public void addVgnUser(VgnSocialUser vgn) {
        vgnUsersSelected.add(vgn);
        onSelect();
    }

    public void removeVgnUser(VgnSocialUser vgn) {
        vgnUsersSelected.remove(vgn);
        onSelect();
    }

    public void addFbid(String fbid) {
        fbIdsSelected.add(fbid);
        onSelect();
    }

    public void removeFbid(String fbid) {
        fbIdsSelected.remove(fbid);
        onSelect();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Drops both sets; the selection methods must not run after this because they would find null.
     */
    @Override
    public void cleanActivity() {
        vgnUsersSelected = null;
        fbIdsSelected = null;
    }

    @Override
    public String getActivityName() {
        return "friendsselector";
    }

    /**
     * Privacy choices, each holding the string resource id of its label.
     */
    public enum PrivacySetting {
        DEFAULT(R.string.selectFriends_privacy_allFriends),
        SELECTED_FRIENDS(R.string.selectFriends_privacy_someFriends);

        private int text;

        PrivacySetting(int text) {
            this.text = text;
        }

        public int getText() {
            return text;
        }
    }
}
