/*
 * Persists the signed-in user's profile (ids, name, thumbnail, language, last activity) in a
 * private SharedPreferences file. It serves that profile from a static in-memory copy. get loads
 * the copy from preferences once, and update writes preferences and replaces the copy, so both
 * paths stay consistent. The language is resolved lazily: a stored code wins; otherwise the device
 * locale or a default is chosen and saved. init must run before getInstance.
 */
package com.obnomex.shot.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.shot.model.Language;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.utils.Constants;

import java.util.Locale;

public class UserInfoDao {

    private static final String PREFERENCES_NAME = "user-info";
    private static final String NAME_KEY = "name";
    private static final String THUMBNAIL_KEY = "thumb";
    private static final String FBID_KEY = "fbid";
    private static final String USER_VGN_KEY = "vid";
    private static final String USER_ID_KEY = "uid";
    private static final String LOCALE_KEY = "localeCode";
    private static final String LAST_ACTIVITY_KEY = "lastActivity";
    private static UserInfoDao instance = null;
    private SharedPreferences preferences;
    /**
     * Static, so the cached profile survives a later init call and is shared by every instance.
     */
    private static UserInfo userInfo = null;

    public static void init(final Context context) {
        instance = new UserInfoDao(context);
    }

    public static UserInfoDao getInstance() {
        return instance;
    }

    private UserInfoDao(final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * info must not be null, because its getters are called at once. A null language leaves any
     * previously stored locale code in place. The cache is replaced only after commit has written
     * the values.
     */
    public void update(UserInfo info) {

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(USER_VGN_KEY, info.getVgnId());
        editor.putLong(USER_ID_KEY, info.getUserId());
        editor.putString(FBID_KEY, info.getFbId());
        editor.putString(THUMBNAIL_KEY, info.getThumbnail());
        editor.putString(NAME_KEY, info.getName());
        editor.putLong(LAST_ACTIVITY_KEY, info.getLastActivity());

        if (info.getLanguage() != null) {
            editor.putString(LOCALE_KEY, info.getLanguage().getCode());
        }

        editor.commit();
        userInfo = info;
    }

    /**
     * The first call builds the profile from preferences with defaults "Me", empty thumbnail and
     * fbid, vgnId -1, userId 0 and lastActivity 0. Later calls return that same object until
     * update replaces it.
     */
    public UserInfo get() {
        if (userInfo == null) {
            String name = preferences.getString(NAME_KEY, "Me");
            String thumb = preferences.getString(THUMBNAIL_KEY, "");
            String fbid = preferences.getString(FBID_KEY, "");
            long vgnId = preferences.getLong(USER_VGN_KEY, -1);
            long userId = preferences.getLong(USER_ID_KEY, 0);
            Language lang = getLanguage();
            long lastActivity = preferences.getLong(LAST_ACTIVITY_KEY, 0L);
            userInfo = new UserInfo(fbid, vgnId, userId, thumb, name, lang, lastActivity);
        }
        return userInfo;
    }

    /**
     * With no stored code, the device language is used; if Language does not recognise it,
     * Constants.DEFAULT_LOCALE is used instead. That choice is then saved, so later calls keep it
     * even if the device locale changes.
     */
    protected Language getLanguage() {
        String localeCode = preferences.getString(LOCALE_KEY, null);
        Language lang;
        if (localeCode != null) {
            lang = Language.getFromCode(localeCode);
        } else {
            String language = Locale.getDefault().getLanguage();
            lang = Language.getFromCode(language);
            if (lang == null) {
                lang = Constants.DEFAULT_LOCALE;
            }
            SharedPreferences.Editor e = preferences.edit();
            e.putString(LOCALE_KEY, lang.getCode());
            e.commit();
        }
        return lang;
    }

    /**
     * Returns the text before the first space, for example "Ana Maria Lopez" becomes "Ana". A name
     * that starts with a space yields an empty string, because split's first element is then
     * empty.
     */
    public String getShortName() {
        String name = get().getName();
        if (name.contains(" ")) {
            name = name.split(" ")[0];

        }
        return name;
    }
}
