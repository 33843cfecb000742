/*
 * Shared top bar for store screens: it shows a title, inflates the coin area from a stub with a
 * coin icon, and prints the coin count read from the stats store. Subclasses call setTopBar after
 * setting their content view, and call updateActualCoins whenever coins change.
 */
package com.obnomex.shot.activities.store;

import android.view.ViewStub;
import android.widget.ImageView;

import com.obnomex.mobile.commons.util.view.ViewUtils;
import com.obnomex.shot.R;
import com.obnomex.shot.activities.BaseListActivity;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.widget.CustomTextView;

public abstract class BaseStoreActivity extends BaseListActivity {

    protected void setTopBar(int titleResourceId) {
        CustomTextView topBarTitle = (CustomTextView) findViewById(R.id.bar_title);
        topBarTitle.setText(Constants.getString(titleResourceId));
        // A ViewStub can be inflated only once, so setTopBar should run once per content view.
        ViewStub stub = (ViewStub) findViewById(R.id.bar_stub);
        stub.inflate();
        ImageView extraIcon = (ImageView) findViewById(R.id.top_bar_extra_icon);
        ViewUtils.setBackgroundImage(this, extraIcon, R.drawable.icon_coin, true);

        this.updateActualCoins();
    }

    protected void updateActualCoins() {
        CustomTextView extraText = (CustomTextView) findViewById(R.id.top_bar_extra_text);
        UserStats userStats = StatsDao.getInstance().getStats();
        extraText.setText(String.valueOf(userStats.getCoins()));
    }

    @Override
    public String getActivityName() {
        return "store";
    }
}
