/*
 * Each call builds a POST with RestCommandBuilder that carries the game code. It sends the POST to
 * a URL derived from the backend base in setVgnBackend and reads the JSON reply through the shared
 * RestHelper. The base comes from preferences or a resource when init creates the instance, and
 * getInstance returns null until init has run. The convert and cached-user lookups run on the
 * caller's thread, while updateVgnCache posts from a thread of its own.
 */
package com.obnomex.shot.backend.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnomex.shot.R;
import com.obnomex.shot.backend.VgnService;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.model.dto.VgnSocialUser;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts social network ids to VGN ids and reads/updates the VGN neighbor cache.
 */
public class DefaultVgnService implements VgnService {

	/**
	 * Sent as the "net" value in the convert and cache-update requests.
	 */
	private static final String DEFAULT_NET = "facebook";
	private static VgnService instance = null;

	private String vgnConvertServiceUrl;
	private String vgnCacheUserUrl;
	private String vgnGetCachedUserUrl;
	private RestHelper restHelper;
	private String vgnGameCode;

	/**
	 * Replaces any earlier instance, so later getInstance calls return the new one.
	 */
	public static void init(Context context) {
		instance = new DefaultVgnService(context);
	}

	public static VgnService getInstance() {
		return instance;
	}

	private DefaultVgnService(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    // A "vgnStage" entry in the default shared preferences overrides the resource default
	    // backend.
	    String vgnBackend = pref.getString("vgnStage", context.getString(R.string.default_vgn));
		setVgnBackend(vgnBackend);
		vgnGameCode = context.getString(R.string.vgn_game_code);
		restHelper = new RestHelper(context);
	}

	/**
	 * Recomputes all three endpoint URLs from the base, so calling it later redirects every
	 * following request.
	 */
	public void setVgnBackend(String vgnBackend) {
		this.vgnConvertServiceUrl = vgnBackend + "/social/convert/toVgnIds.do";
		this.vgnCacheUserUrl = vgnBackend + "/social/neighbor/updateCache.do";
		this.vgnGetCachedUserUrl = vgnBackend + "/social/neighbor/getFromCache.do";
	}

	@Override
	public Map<String, String> toVgnIds(Collection<String> socialIdPairs) throws BackendServiceException {
		try {
			// An empty collection returns an immutable empty map and sends no request.
			if (socialIdPairs.isEmpty()) {
				return Collections.emptyMap();
			}
			String urlString = vgnConvertServiceUrl;
			JSONObject body = new JSONObject();
			body.put("ids", new JSONArray(socialIdPairs));
			body.put("net", DEFAULT_NET);

			HttpUriRequest request = new RestCommandBuilder(urlString, RestCommandBuilder.RestCommandType.POST).addParam("v_gc",
					vgnGameCode).addParam("v_sid", null).addParam("ids", body.toString()).build();

			JsonObject obj = restHelper.executeRequest(request, "toVgnIds", false);

			// The response ids come in the same order as the requested social ids
			JsonArray ids = obj.getAsJsonArray("ids");
			// Pairs ids by position: for ["a","b"] and a reply of ["7","9"] the map is {a=7, b=9}.
			// A shorter reply throws inside the loop and is wrapped below. A duplicated social id
			// keeps its last VGN id.
			Iterator<String> iterator = socialIdPairs.iterator();
			Map<String, String> result = new HashMap<String, String>();
			int i = 0;
			while (iterator.hasNext()) {
				String socialId = iterator.next();
				result.put(socialId, ids.get(i).getAsString());
				i++;
			}
			return result;
		} catch (Exception e) {
			throw new BackendServiceException("Error when trying to convert vgn ids", e);
		}
	}

	@Override
	public Map<String, String> toVgnIds(String csvSocialIds) throws BackendServiceException {
		if (StringUtils.isEmpty(csvSocialIds)) {
			return Collections.emptyMap();
		}
		List<String> idsPair = new ArrayList<String>();
		// split does not trim, so "1, 2" yields " 2". Trailing empty parts are dropped, so "1,2,"
		// gives two ids.
		String[] ids = csvSocialIds.split(",");
		for (String id : ids) {
			idsPair.add(id);
		}
		return toVgnIds(idsPair);
	}

	@Override
	public void updateVgnCache(final UserInfo userInfo) {
		// Runs on a new thread and returns at once. Failures are only logged, so callers never
		// learn whether the cache was updated.
		new Thread(new Runnable() {
			public void run() {
				try {
					JsonObject neighbor = new JsonObject();
					neighbor.addProperty("net", DEFAULT_NET);
					neighbor.addProperty("vgnid", userInfo.getVgnId());
					neighbor.addProperty("photo", userInfo.getGraphThumbnail());
					neighbor.addProperty("name", userInfo.getName());

					HttpUriRequest request = new RestCommandBuilder(vgnCacheUserUrl, RestCommandBuilder.RestCommandType.POST).addParam(
							"v_gc", vgnGameCode).addParam("v_sid", null).addParam("neighbor", neighbor.toString())
							.build();
					restHelper.executeRequest(request, "updateVgnCache", false);
					Logger.i("vgn cache succesfully updated");
				} catch (Exception e) {
					Logger.w("vgn cache not updated");
				}
			}
		}).start();
	}

	@Override
	public Map<Long, VgnSocialUser> getVgnSocialUser(List<Long> vgnIds) throws BackendServiceException {

		try {
			Map<Long, VgnSocialUser> result = new HashMap<Long, VgnSocialUser>();

			JSONObject body = new JSONObject();
			body.put("vgnIds", new JSONArray(vgnIds));
			HttpUriRequest request = new RestCommandBuilder(vgnGetCachedUserUrl, RestCommandBuilder.RestCommandType.POST).addParam("v_gc",
					vgnGameCode).addParam("v_sid", null).addParam("vgnids", body.toString()).build();

			JsonObject obj = restHelper.executeRequest(request, "getVgnUser", false);

			// Results are keyed by the vgnId in each reply entry, so ids that the reply omits are
			// absent from the map.
			JsonArray jsonFriends = obj.get("neighbors").getAsJsonArray();
			for (int i = 0; i < jsonFriends.size(); i++) {
				JsonObject friend = jsonFriends.get(i).getAsJsonObject();
				Long vgnId = friend.get("vgnId").getAsLong();
				String screenName = friend.get("screenName").getAsString();
				String photoLink = friend.get("photoLink").getAsString();
				VgnSocialUser vgnUser = new VgnSocialUser(vgnId, null, screenName, photoLink);
				result.put(vgnId, vgnUser);
			}

			return result;
		} catch (Exception e) {
			throw new BackendServiceException("Error when trying to get cached vgn users data", e);
		}

	}

	@Override
	public VgnSocialUser getVgnSocialUser(Long vgnId) throws BackendServiceException {
		// Gives null when the reply has no entry for this id.
		return getVgnSocialUser(Arrays.asList(vgnId)).get(vgnId);
	}

}
