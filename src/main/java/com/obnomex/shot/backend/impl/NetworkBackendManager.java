/*
 * Talks to the game backend over HTTP for the app. Each public call builds a request with
 * RestCommandBuilder against the configured host, runs it through RestHelper and turns the JSON
 * reply into model objects with Gson. A single instance is created by init and handed out by
 * getInstance. Authorized calls go through getVat, which logs in via loginBackend when no session
 * is held or the held one has expired. loadGameData instead logs in and fetches startup data in
 * one POST and keeps the session it returns. Every new session passes through saveSession, so the
 * field and the preferences stay in step.
 */
package com.obnomex.shot.backend.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnomex.shot.R;
import com.obnomex.shot.backend.BackendManager;
import com.obnomex.shot.backend.VgnService;
import com.obnomex.shot.backend.impl.RestCommandBuilder.RestCommandType;
import com.obnomex.shot.db.PowerUpDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.exception.BackendServiceException;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.Language;
import com.obnomex.shot.model.UserStats;
import com.obnomex.shot.model.backend.Session;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.model.dto.ChallengesDataDto;
import com.obnomex.shot.model.dto.ChangeSettingsDto;
import com.obnomex.shot.model.dto.ConfigDto;
import com.obnomex.shot.model.dto.GameDataDto;
import com.obnomex.shot.model.dto.GetFavouritesChallengesDto;
import com.obnomex.shot.model.dto.GetPublicChallengesDto;
import com.obnomex.shot.model.dto.InitDto;
import com.obnomex.shot.model.dto.RankingDto;
import com.obnomex.shot.model.dto.ResolveChallengeDto;
import com.obnomex.shot.model.dto.StartDto;
import com.obnomex.shot.model.dto.UserDataDto;
import com.obnomex.shot.network.GsonFactory;
import com.obnomex.shot.network.WebServiceURLs;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;
import com.obnomex.shot.utils.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Backend client. Every call except login and loadGameData sends the "vat" session token, which
 * getVat obtains on demand. The session is kept both in the vat field and in the "obnomex-session"
 * preferences file, so it survives restarts.
 */
public class NetworkBackendManager implements BackendManager {

	/**
	 * Preference keys that saveSession writes and readPreviousSession reads back;
	 * invalidateSession removes only the token and expiration keys.
	 */
	private static final String SESSION_VGN_ID_KEY = "vgnid";
	private static final String SESSION_USER_ID_KEY = "userid";
	private static final String SESSION_EXPIRATION_KEY = "vat-expiration";
	private static final String SESSION_VAT_KEY = "vat";
	/**
	 * Request parameter name for the session token; it has the same text as SESSION_VAT_KEY but is
	 * used only for request parameters.
	 */
	private static final String VAT_PARAM = "vat";
	
	/**
	 * Set by init, so getInstance returns null until init has run. Each init call replaces it with
	 * a fresh manager that rereads the stored session.
	 */
	private static NetworkBackendManager instance = null;

	private Context context;
	private RestHelper restHelper;
	private Gson gson;
	/**
	 * Base URL put in front of every WebServiceURLs path when each call runs, so setHost affects
	 * all later requests.
	 */
	private String host;
	/**
	 * Current session, or null when none was stored or after invalidateSession; checkVat replaces
	 * it when it is null or expired.
	 */
	private Session vat;
	private SharedPreferences preferences;
	private VgnService vgnService;
	
	/**
	 * Reads the backend URL from the default preferences (key backendUrl, falling back to the
	 * default_backend string resource). It then restores any stored session, so a restarted app
	 * can skip login until that token expires.
	 */
	private NetworkBackendManager(Context ctx) {
		this.context = ctx;
		this.restHelper = new RestHelper(ctx);
		this.gson = GsonFactory.createGson();
		this.vgnService = DefaultVgnService.getInstance();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.host = pref.getString("backendUrl", ctx.getString(R.string.default_backend));
		this.preferences = ctx.getSharedPreferences("obnomex-session",
				Context.MODE_PRIVATE);
		readPreviousSession();
	}

	public static void init(Context context) {
		NetworkBackendManager.instance = new NetworkBackendManager(context);
	}

	public static BackendManager getInstance() {
		return instance;
	}

	/**
	 * Rebuilds the session only when both the token and the expiration strings are non-empty; a
	 * missing user or vgn id falls back to -1. After invalidateSession the token key is gone, so
	 * nothing is restored and vat stays null.
	 */
	private void readPreviousSession() {
		long userId = this.preferences.getLong(SESSION_USER_ID_KEY, -1l);
		long vgnId = this.preferences.getLong(SESSION_VGN_ID_KEY, -1l);
		String vat = this.preferences.getString(SESSION_VAT_KEY, null);
		String date = this.preferences.getString(SESSION_EXPIRATION_KEY, null);
		
		if (StringUtils.isNotEmpty(vat) && StringUtils.isNotEmpty(date)) {
			this.vat = new Session(userId, vgnId, vat, date);
		}
	}

	/**
	 * Writes the session with commit, which finishes before it returns, and then makes that
	 * session the current one.
	 */
	private void saveSession(Session session) {
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString(SESSION_VAT_KEY, session.getToken());
		editor.putLong(SESSION_USER_ID_KEY, session.getUserId());
		editor.putLong(SESSION_VGN_ID_KEY, session.getVgnId());
		editor.putString(SESSION_EXPIRATION_KEY, session.getExpirationFormatted());
		editor.commit();
		this.vat = session;
	}
	
	/**
	 * Synchronized so that two threads, such as one started by checkChallengeAsync and the caller,
	 * do not both log in at once; the second one finds the fresh session. A failed login throws
	 * before anything is saved, so vat keeps its old value.
	 */
	protected synchronized void checkVat() throws BackendServiceException {
		if (vat == null || vat.isExpired()) {
			Session session = loginBackend();
			saveSession(session);
		}
	}

	/**
	 * Returns the token of a valid session, logging in first if needed; callers send it as the vat
	 * request parameter.
	 */
	public String getVat() throws BackendServiceException {
		checkVat();
		return vat.getToken();
	}
	
	/**
	 * Posts the social credentials from buildAuthJson to the vat URL and reads the session object
	 * from the reply. No vat parameter is sent because no session exists yet.
	 */
	private Session loginBackend() throws BackendServiceException {
		String url = this.host + WebServiceURLs.getVatUrl();
		
		HttpUriRequest request = new RestCommandBuilder(url,
				RestCommandType.POST)
				.addParam("auth", buildAuthJson().toString())
				.build();
		
		JsonObject jsonSession = restHelper.executeRequest(request, "login").get("session")
				.getAsJsonObject();
		return readSessionFromResponse(jsonSession);
	}

	/**
	 * Builds a Session from token, userId and vgnId, reading no expiration from the reply, and
	 * stores it with saveSession. As a result both loginBackend and loadGameData leave the new
	 * session current and persisted.
	 */
	private Session readSessionFromResponse(JsonObject jsonSession) {
		String token = jsonSession.get("token").getAsString();
		long userId = jsonSession.get("userId").getAsLong();
		long vgnId = jsonSession.get("vgnId").getAsLong();

		Session session = new Session(userId, vgnId, token);
		saveSession(session);
		return session;
	}

	/**
	 * Pairs the access token kept in the facebook-session preferences with the social id from the
	 * stored user info; the token is null when that preference is absent.
	 */
	private JsonObject buildAuthJson() {
		String accessToken = this.context.getSharedPreferences(
				"facebook-session", Context.MODE_PRIVATE).getString(
				"access_token", null);
		String socialId = UserInfoDao.getInstance().get().getFbId();

		JsonObject auth = new JsonObject();
		auth.addProperty("socialId", socialId);
		auth.addProperty("token", accessToken);

		return auth;
	}

	@Override
	public ChallengeDTO getChallenge(String id) throws BackendServiceException {
		String url = this.host + WebServiceURLs.getChallengeUrl(id);
		HttpUriRequest request = new RestCommandBuilder(url,
				RestCommandType.GET)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject jsResponse = this.restHelper.executeRequest(request, "getChallenge");

		Logger.i("Get challenge data response: " + jsResponse.toString());

		return this.gson.fromJson(jsResponse.get("challenge"),
				ChallengeDTO.class);
	}

	@Override
	public UserStats giveReward(int rewardId) throws BackendServiceException {
		return giveReward(rewardId, RestCommandType.POST);
	}

	@Override
	public UserStats giveReward(int rewardId, RestCommandType type)
			throws BackendServiceException {
		String effectiveUrl = this.host + WebServiceURLs.getRewardUrl(rewardId);
		HttpUriRequest request = new RestCommandBuilder(effectiveUrl, type)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject jsResponse = this.restHelper.executeRequest(request, "giveReward");

		Logger.i("Call command generic response: " + jsResponse.toString());

		return this.gson.fromJson(jsResponse.get("stats"),
				UserStats.class);
	}

	@Override
	public GameDataDto loadGameData() throws BackendServiceException {
		String url = this.host + WebServiceURLs.getVatUrl();

		JsonObject auth = buildAuthJson();
		JsonElement inputActions = buildActionsJson();
		JsonObject device = buildDeviceJson();

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam("auth", auth.toString())
				.addParam("actions", inputActions.toString())
				.addParam("device", device.toString())
				.build();

		JsonObject connectResponse = this.restHelper.executeRequest(request, "init");

		// the session part carries the access token, so only the actions are logged
		Logger.i("Init response: " + connectResponse.get("actions"));

		// Checked before the session is read, so a top-level error reply is reported as a
		// BackendServiceException.
		if (connectResponse.has("error")) {
			throw new BackendServiceException(
					"Error response getting session: "
							+ connectResponse.toString());
		}

		GameDataDto actionsDto = new GameDataDto();
		
		JsonObject session = connectResponse.get("session").getAsJsonObject();
		// Stores the new session as current and persisted before any action is read, so it is kept
		// even if an action check below throws.
		actionsDto.setSession(readSessionFromResponse(session));
		
		JsonObject actions = connectResponse.get("actions").getAsJsonObject();
		// An error on the actions block, or on any single result, aborts the whole load; results
		// already parsed are dropped along with the unreturned dto.
		if (actions.has("error")) {
			throw new BackendServiceException("Actions error response: " + actions.toString());
		}
		
		Iterator<JsonElement> it = actions.get("results").getAsJsonArray().iterator();
		while (it.hasNext()) {
			JsonObject actionResult = it.next()
					.getAsJsonObject();
			if (actionResult.has("error")) {
				throw new BackendServiceException("Single action error response: " + actionResult.toString());
			}

			String actionName = actionResult.get("name").getAsString();
			
			JsonObject result = actionResult.get("result").getAsJsonObject();
			
			// Results are matched by name, ignoring case. Names other than config, init and start
			// are ignored, and an action missing from the reply leaves its dto field unset.
			if ("config".equalsIgnoreCase(actionName)) {
				ConfigDto config = this.gson.fromJson(result, ConfigDto.class);
				actionsDto.setConfigDto(config);
			}
			else if ("init".equalsIgnoreCase(actionName)) {
				InitDto initDto = this.gson.fromJson(result, InitDto.class);
				// Stores the init result's sk in the static WebServiceURLs.SK field, shared across
				// the process, before the dto is filled.
				WebServiceURLs.SK = initDto.getSk();
				actionsDto.setInitDto(initDto);
			}
			else if ("start".equalsIgnoreCase(actionName)) {
				StartDto startDto = this.gson.fromJson(result, StartDto.class);
				actionsDto.setStartDto(startDto);
			}
		}

		return actionsDto;

	}

	/**
	 * Describes the device. The os object is added with addProperty as its toString text, so the
	 * posted device JSON holds os as an escaped string rather than a nested object.
	 */
	private JsonObject buildDeviceJson() {
		JsonObject result = new JsonObject();
		result.addProperty("brand", Build.MANUFACTURER);
		result.addProperty("model", Build.MODEL);
		JsonObject os = new JsonObject();
		os.addProperty("name", "ANDROID");
		os.addProperty("version", Build.VERSION.RELEASE);
		result.addProperty("os", os.toString());
		return result;
	}

	/**
	 * Asks for the config action (with os ANDROID), then init, then start; loadGameData matches
	 * the replies by name, not by position.
	 */
	private JsonElement buildActionsJson() {
		JsonArray actions = new JsonArray();
		{
			JsonObject config = new JsonObject();
			config.addProperty("name", "config");
			JsonObject configOptions = new JsonObject();
			configOptions.addProperty("os", "ANDROID");
			config.add("options", configOptions);
			actions.add(config);
		}
		{
			JsonObject init = new JsonObject();
			init.addProperty("name", "init");
			actions.add(init);
		}
		{
			JsonObject start = new JsonObject();
			start.addProperty("name", "start");
			actions.add(start);
		}
		return actions;
	}

	@Override
	public ChallengeDTO submitChallenge(ChallengeDTO challenge,
			String vgnSelectedUsersCsv, String facebookSelectedUsersCsv,
			int customId, boolean isPublic, boolean hidden) throws BackendServiceException {
		// Maps the Facebook ids of the chosen friends through vgnService and sends only the map's
		// values, comma-joined, as receiversWithoutApp; vgnSelectedUsersCsv goes as receivers
		// unchanged.
		Map<String, String> mappedVgnIds = this.vgnService
				.toVgnIds(facebookSelectedUsersCsv);
		String receiversWithoutAppVgns = StringUtils.join(
				mappedVgnIds.values(), ",");

		String url = this.host + WebServiceURLs.getSubmitChallengeUrl();

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.addParam("hint", challenge.getHint())
				.addParam("word", challenge.getWord())
				.addParam("imageUrl", challenge.getImageUrl())
				.addParam("thumbnailUrl", challenge.getThumbnailUrl())
				.addParam("imageId", challenge.getImageId())
				.addParam("public", String.valueOf(isPublic))
				.addParam("customId", String.valueOf(customId))
				.addParam("receivers", vgnSelectedUsersCsv)
				.addParam("hidden", String.valueOf(hidden))
				.addParam("receiversWithoutApp", receiversWithoutAppVgns)
				.build();

		JsonObject json = restHelper.executeRequest(request, "submitChallenge");

		Logger.i("Submit photo result: " + json);

		JsonObject challengeJson = json.get("challenge").getAsJsonObject();

		return this.gson.fromJson(challengeJson,
				ChallengeDTO.class);
	}

	@Override
	public void likeChallenge(Challenge challenge) throws BackendServiceException {
		// Posts only the vat to the challenge's like URL; the reply is logged and nothing is
		// returned.
		String url = this.host + WebServiceURLs.getLikeChallengeUrl(challenge.getId());

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject json = this.restHelper.executeRequest(request, "like");

		Logger.i("Like challenge result: " + json);
	}
	
	
	@Override
	public void commentChallenge(String challengeId) throws BackendServiceException {
		String url = this.host + WebServiceURLs.getCommentChallengeUrl(challengeId);

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject json = this.restHelper.executeRequest(request, "comment");

		Logger.i("Comment challenge result: " + json);
	}

	@Override
	public ResolveChallengeDto resolveChallenge(Challenge challenge,
			Integer misses, List<Integer> powerupsConsumed) throws BackendServiceException {
		// misses goes through String.valueOf, so a null Integer is sent as the text null. The ids
		// of consumed power-ups are comma-joined, and the whole reply maps to ResolveChallengeDto.
		String url = this.host + WebServiceURLs.getResolveChallengeUrl(challenge.getId());
		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.addParam("misses", String.valueOf(misses))
				.addParam("powerups", StringUtils.join(powerupsConsumed, ","))
				.build();

		JsonObject json = this.restHelper.executeRequest(request, "resolve");

		Logger.i("Resolve challenge result: " + json);

		return this.gson.fromJson(json,
				ResolveChallengeDto.class);
	}

	/**
	 * Changes the base URL for later calls only; it is not written back to preferences, so a new
	 * init reads backendUrl again.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public void invalidateSession() {
		this.vat = null;
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.remove(SESSION_VAT_KEY);
		editor.remove(SESSION_EXPIRATION_KEY);
		editor.commit();
	}

	@Override
	public int claimCoins(String... challengeIds) throws BackendServiceException {
		String url = this.host + WebServiceURLs.getChallengeClaimUrl();

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.addParam("ids", StringUtils.toCSV(challengeIds))
				.build();

		JsonObject jsonResult = this.restHelper.executeRequest(request, "claim");

		Logger.i("Claim challenge result: " + jsonResult);

        return jsonResult.get("stats").getAsJsonObject().get("coins").getAsInt();
	}
	
	@Override
	public UserDataDto buyPack(int packId) throws BackendServiceException {
		String url = this.host + WebServiceURLs.getBuyPackUrl(packId);
		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject response = this.restHelper.executeRequest(request, "buyPack");

		Logger.i("Submit photo result: " + response);

		UserDataDto userData = this.gson.fromJson(response, UserDataDto.class);
		
        if (userData.getStats() != null) {
            StatsDao.getInstance().update(userData.getStats());
        }
        if (userData.getSuggestedChallenges() != null && userData.getSuggestedChallenges().size() > 0) {
        	PRData.get().updateSuggestedChallenges(context, userData.getSuggestedChallenges());
        }
        if (userData.getPowerUps() != null && userData.getPowerUps().size() > 0) {
            PowerUpDao.getInstance().persist(userData.getPowerUps());
        }
        
		return userData;
	}
	
	@Override
	public ChallengesDataDto refreshChallenges() throws BackendServiceException {
		String url = this.host + WebServiceURLs.getUpdateChallengesUrl();

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.GET)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject response = this.restHelper.executeRequest(request, "updateChallenges");

		Logger.i("Refresh challenges result: " + response);

		return this.gson.fromJson(response, ChallengesDataDto.class);
	}
	
	@Override
	public void registerPush(String token) throws BackendServiceException {
		String url = this.host + WebServiceURLs.getPushRegistrationUrl();

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.addParam("token", token)
				.build();

		JsonObject jsResponse = this.restHelper.executeRequest(request, "registerPush");

		Logger.i("Post registration response: " + jsResponse.toString());
	}
	
	@Override
	public void unregisterPush() throws BackendServiceException {
		String url = this.host + WebServiceURLs.getPushRegistrationUrl();

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.DELETE)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject jsResponse = this.restHelper.executeRequest(request, "unregisterPush");

		Logger.i("Delete registration response: " + jsResponse.toString());
	}
	
	@Override
	public ChangeSettingsDto updateSettings(Language newLanguage) throws BackendServiceException {
		String url = this.host + WebServiceURLs.getUpdateSettingsUrl();

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.addParam("language", newLanguage.getCode())
				.build();

		JsonObject jsResponse = this.restHelper.executeRequest(request, "updateSettings");

		Logger.i("Post registration response: " + jsResponse.toString());

		return this.gson.fromJson(jsResponse, ChangeSettingsDto.class);
	}

	@Override
	public RankingDto getRanking() throws BackendServiceException {
		String url = this.host + WebServiceURLs.getRankingUrl();

		HttpUriRequest request = new RestCommandBuilder(url,
				RestCommandType.GET)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject jsResponse = this.restHelper.executeRequest(request, "ranking");

		Logger.i("Get ranking data response: " + jsResponse.toString());

		return this.gson.fromJson(jsResponse, RankingDto.class);
	}

	@Override
	public ChallengeDTO shareChallenge(ChallengeDTO dto,
			String vgnSelectedUsersCsv, String facebookSelectedUsersCsv,
			int customId, boolean hidden) throws BackendServiceException {
		String url = this.host + WebServiceURLs.getShareChallengeUrl(dto.getChallengeId());

		Map<String, String> mappedVgnIds = this.vgnService
				.toVgnIds(facebookSelectedUsersCsv);
		String receiversWithoutAppVgns = StringUtils.join(
				mappedVgnIds.values(), ",");

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.addParam("imageUrl", dto.getImageUrl())
				.addParam("thumbnailUrl", dto.getThumbnailUrl())
				.addParam("imageId", dto.getImageId())
				.addParam("receivers", vgnSelectedUsersCsv)
				.addParam("customId", String.valueOf(customId))
				.addParam("hidden", String.valueOf(hidden))
				.addParam("receiversWithoutApp", receiversWithoutAppVgns)
				.build();

		JsonObject json = this.restHelper.executeRequest(request, "share");

		Logger.i("Share challenge result: " + json);

		JsonObject challengeJson = json.get("challenge").getAsJsonObject();

		return this.gson.fromJson(challengeJson,
				ChallengeDTO.class);
	}

	@Override
	public void wakeUpFriends(Challenge challenge) throws BackendServiceException {
		String url = this.host + WebServiceURLs.getWakeUpChallengeUrl(challenge.getId());

		HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
				.addParam(VAT_PARAM, getVat())
				.build();

		this.restHelper.executeRequest(request, "wakeup");
	}

	@Override
	public List<ChallengeDTO> getFavouritesChallenges() throws BackendServiceException {
		String url = this.host + WebServiceURLs.getFavouritesChallengesUrl();

		HttpUriRequest request = new RestCommandBuilder(url,
				RestCommandType.GET)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject result = this.restHelper.executeRequest(request, "favourites");

		GetFavouritesChallengesDto fullDto = this.gson.fromJson(result,
				GetFavouritesChallengesDto.class);

		return fullDto.getFavourites();
	}

	@Override
	public GetPublicChallengesDto getPublicChallenges() throws BackendServiceException {
		String url = this.host + WebServiceURLs.getPublicChallengesUrl();

		HttpUriRequest request = new RestCommandBuilder(url,
				RestCommandType.GET)
				.addParam(VAT_PARAM, getVat())
				.build();

		JsonObject result = this.restHelper.executeRequest(request, "publicChallenges");

		return this.gson.fromJson(result,
				GetPublicChallengesDto.class);
	}

	@Override
	public void checkChallengeAsync(final String challengeId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String url = host + WebServiceURLs.getCheckChallengeUrl(challengeId);

					HttpUriRequest request = new RestCommandBuilder(url, RestCommandType.POST)
							.addParam(VAT_PARAM, getVat())
							.build();

					restHelper.executeRequest(request, "publicChallenges");
				} catch (BackendServiceException e) {
					Logger.e("Error checking challenge", e);
				}
			}
		}).start();
		
	}

	/**
	 * Returns the base URL currently in use, which setHost may have changed.
	 */
	public String getHost() {
		return host;
	}

}
