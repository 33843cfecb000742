/*
 * Downloads the user's Facebook friends, stores every one of them, and separately stores those
 * that have the app installed together with the current user, each tagged with a platform id
 * looked up through VgnService. syncFriends fetches the raw response and hands it to
 * processFriends, which parses, converts ids and then replaces both tables. The collaborators are
 * fetched once, when init builds the singleton.
 */
package com.obnomex.shot.service;

import android.content.Context;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obnomex.shot.backend.VgnService;
import com.obnomex.shot.backend.impl.DefaultVgnService;
import com.obnomex.shot.db.FacebookFriendsDao;
import com.obnomex.shot.db.FriendsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.facebook.FacebookService;
import com.obnomex.shot.model.FacebookUser;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.model.dto.VgnSocialUser;
import com.obnomex.shot.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsService {
	
	private static FacebookFriendsService instance = null;
	
	private FacebookService facebookService = FacebookService.getInstance();
	private FacebookFriendsDao facebookFriendsDao = FacebookFriendsDao.getInstance();
	private FriendsDao friendsDao = FriendsDao.getInstance();
	private VgnService vgnService = DefaultVgnService.getInstance();
	private Context context;

	private FacebookFriendsService(Context context) {
		this.context = context;
	}
	
	public static void init(Context context) {
		instance = new FacebookFriendsService(context);
	}
	
	public static FacebookFriendsService getInstance() {
		return instance;
	}
	
	/**
	 * Catches every exception, including any from processFriends, so callers see nothing beyond
	 * the log.
	 */
	public void syncFriends() {
		try {
			String response = facebookService.getFriends();
			processFriends(response);
		} catch (Exception e) {
			Logger.e("Error loading facebook friends", e);
		}
	}

	public void processFriends(String response) {
		try {
			JSONObject result = Util.parseJson(response);
			JSONArray friends = result.getJSONArray("data");
			List<FacebookUser> facebookFriends = new ArrayList<FacebookUser>();
			Map<String, VgnSocialUser> withApp = new HashMap<String, VgnSocialUser>();
			List<String> socialIdsToConvert = new ArrayList<String>(); 
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.getJSONObject(i);
				String name = friend.getString("name");
				String id = friend.getString("id");
				JSONObject pictureData = friend.optJSONObject("picture");
				String picture;
				// The picture field may be either a nested object holding data.url or a plain
				// string; both forms are accepted.
				if (pictureData == null)
					picture = friend.getString("picture");
				else
					picture = pictureData.getJSONObject("data").getString("url");
				boolean hasApp = false;
				// A missing installed flag counts as not installed, so such friends go only into
				// the Facebook friends table.
				if (friend.has("installed"))
					hasApp = friend.getBoolean("installed");
				if (hasApp) {
					// The platform id starts null and is filled in after the batch conversion
					// below.
					VgnSocialUser gameUser = new VgnSocialUser(null, id, name, picture);
					socialIdsToConvert.add(id);
					withApp.put(id, gameUser);
				}
				facebookFriends.add(new FacebookUser(id, name, picture));
			}
			
			//add current user
			UserInfo userInfo = UserInfoDao.getInstance().get();
			// The current user is keyed by Facebook id too, so if that id also appears among
			// friends, this entry replaces the friend's.
			socialIdsToConvert.add(userInfo.getFbId());
			withApp.put(userInfo.getFbId(), new VgnSocialUser(null, userInfo.getFbId(), userInfo.getName(), userInfo.getThumbnail()));
			
			// convert social ids into vgn ids.
			Map<String, String> convertedVgnIds = vgnService.toVgnIds(socialIdsToConvert);
			for (Map.Entry<String, VgnSocialUser> entry : withApp.entrySet()) {
				String socialId = entry.getKey();
				VgnSocialUser user = entry.getValue();
				String vgnId = convertedVgnIds.get(socialId);
				// Ids absent from the conversion result or not numeric leave the user with a null
				// platform id; the user is still stored.
				if(NumberUtils.isNumber(vgnId)) {
					user.setVgnId(Long.valueOf(vgnId));
				} else {
					Logger.w("User is not already registered in vgn platform. User: " + user.toString() + " - Vgn converted id: " + vgnId);
				}
			}
			
			// Deletes run only after parsing and conversion succeed, so a caught error leaves the
			// previous rows in place.
			facebookFriendsDao.deleteAll();
			facebookFriendsDao.insertOrReplace(facebookFriends);
			
			friendsDao.deleteAll();
			friendsDao.insertOrReplace(withApp.values());
			
			Logger.i("Facebook Friends Service executed succesfully");
		} catch (FacebookError e) {
			Logger.e("Facebook Error when trying to fetch friends", e);
		} catch (JSONException e) {
			Logger.e("Json error when trying to fetch friends", e);
		} catch (BackendServiceException e) {
			Logger.e("Error converting vgn ids", e);
		}
	}

}
