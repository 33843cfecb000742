/*
 * Writes server data into the local DAOs and the shared PRData so the app's store matches what the
 * backend returned. One instance, created by init with a Context, holds a reference to each DAO
 * and to the VgnService, and getInstance returns null until init has run. The full sync takes a
 * GameDataDto and spreads its init data over challenges, responders, power-ups, user info, stats,
 * config and purchasable products. Narrower methods replace only public, favourite or
 * sent/played/received challenges, or apply a partial user data update. Sent challenge DTOs also
 * carry a status per responder, which is stored separately as ChallengeResponder rows.
 */
package com.obnomex.shot.service;

import android.content.Context;

import com.obnomex.shot.backend.VgnService;
import com.obnomex.shot.backend.impl.DefaultVgnService;
import com.obnomex.shot.db.ChallengeDao;
import com.obnomex.shot.db.ChallengeResponderDao;
import com.obnomex.shot.db.ConfigDao;
import com.obnomex.shot.db.PowerUpDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.db.UserInfoDao;
import com.obnomex.shot.model.Buyable;
import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeResponder;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.Language;
import com.obnomex.shot.model.UserInfo;
import com.obnomex.shot.model.dto.ChallengeDTO;
import com.obnomex.shot.model.dto.ChallengeInvitationDTO;
import com.obnomex.shot.model.dto.ChallengesDataDto;
import com.obnomex.shot.model.dto.GameDataDto;
import com.obnomex.shot.model.dto.InitDto;
import com.obnomex.shot.model.dto.ProductDto;
import com.obnomex.shot.model.dto.PublicChallengeInfo;
import com.obnomex.shot.model.dto.UserDataDto;
import com.obnomex.shot.utils.GameFeature;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.PRData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncService {

	/**
	 * Set by init and replaced on each later call; getInstance reads it without any
	 * synchronisation.
	 */
	private static SyncService instance;

	private ChallengeDao challengeDao;
	private ChallengeResponderDao challengeResponderDao;
	private PowerUpDao powerUpsDao;
	private UserInfoDao userInfoDao;
	private StatsDao statsDao;
	private VgnService vgnService;
	private ConfigDao configDao;
	private Context context;

	private SyncService(Context context) {
		this.context = context;
		this.challengeDao = ChallengeDao.getInstance();
		this.challengeResponderDao = ChallengeResponderDao.getInstance();
		this.powerUpsDao = PowerUpDao.getInstance();
		this.userInfoDao = UserInfoDao.getInstance();
		this.statsDao = StatsDao.getInstance();
		this.configDao = ConfigDao.getInstance(context);
		this.vgnService = DefaultVgnService.getInstance();

	}

	/**
	 * Must run before any getInstance call. A second call builds a fresh instance, taking DAO
	 * references again from their own getInstance methods.
	 */
	public static void init(Context context) {
		instance = new SyncService(context);
	}

	public static SyncService getInstance() {
		return instance;
	}

	/**
	 * Stores the challenge under the given type and writes its responder statuses. It then reads
	 * the row back by id and type, so the caller gets the stored version rather than the object
	 * built here.
	 */
	public Challenge syncChallenge(ChallengeDTO dto, ChallengeType type) {
		Challenge challenge = new Challenge(dto, type);
		challengeDao.insertChallenge(challenge, true);
		updateResponders(dto);
		
		return challengeDao.findById(challenge.getId(), type);		
	}
	
	/**
	 * Replaces every PUBLIC challenge with the given list. A null or empty list still clears the
	 * stored ones and returns an empty list. The returned objects are the ones handed to the DAO,
	 * not reloaded.
	 */
	public List<Challenge> syncPublicChallenges(List<PublicChallengeInfo> challengesInfo) {
		challengeDao.deleteAll(ChallengeType.PUBLIC);
		List<Challenge> challengesToUpdate = new ArrayList<Challenge>();
		if (challengesInfo != null) {
			for (PublicChallengeInfo publicChallengeInfo : challengesInfo) {
				challengesToUpdate.add(new Challenge(publicChallengeInfo, ChallengeType.PUBLIC));
			}
		}
		challengeDao.insertOrUpdateChallenges(challengesToUpdate);
		return challengesToUpdate;
	}
	
	/**
	 * Same replace-all pattern as the public list, for the FAVOURITE type. Responder statuses in
	 * these DTOs are not written.
	 */
	public List<Challenge> syncFavouritesChallenges(List<ChallengeDTO> challengesInfo) {
		challengeDao.deleteAll(ChallengeType.FAVOURITE);
		List<Challenge> challengesToUpdate = new ArrayList<Challenge>();
		if (challengesInfo != null) {
			for (ChallengeDTO challengeDto : challengesInfo) {
				challengesToUpdate.add(new Challenge(challengeDto, ChallengeType.FAVOURITE));
			}
		}
		challengeDao.insertOrUpdateChallenges(challengesToUpdate);
		return challengesToUpdate;
	}

	/**
	 * Full sync from a game data payload. With purgeData, every challenge and responder row is
	 * deleted first, so the insert that follows leaves only what the payload holds. Without it,
	 * rows absent from the payload stay. The elapsed time is logged at the end.
	 */
	public void sync(GameDataDto actionsData, boolean purgeData) {
		Logger.i("Sincyng database");
		long dbsyncTimestamp = System.currentTimeMillis();

		InitDto initData = actionsData.getInitDto();

		if (purgeData) {
			challengeDao.deleteAll();
			challengeResponderDao.deleteAll();
		}
		List<Challenge> challenges = new ArrayList<Challenge>();
		List<ChallengeDTO> sent = initData.getSent();
		List<ChallengeInvitationDTO> played = initData.getPlayed();
		List<ChallengeInvitationDTO> received = initData.getReceived();
		// Building this list also writes responder rows for each sent challenge, as a side effect
		// of createChallengesFromDto.
		challenges.addAll(createChallengesFromDto(sent, played, received));
		challengeDao.insertOrUpdateChallenges(challenges);

		powerUpsDao.persist(initData.getPowerUps());

		// The stored user info is fetched, given the session ids, language and last activity, and
		// written back as a whole. The language code is mapped through Language.getFromCode.
		UserInfo info = userInfoDao.get();
		long vgnId = actionsData.getSession().getVgnId();
		info.setVgnId(vgnId);

		long userId = actionsData.getSession().getUserId();
		info.setUserId(userId);


		String lang = initData.getUserInfo().getLanguage();
		info.setLanguage(Language.getFromCode(lang));

	    long lastActivity = initData.getUserInfo().getLastActivity();
	    info.setLastActivity(lastActivity);
	   
	    // This saves PRData itself, so if a later step in this method throws, the PRData changes
	    // are already persisted.
	    updatePRData(initData);

		userInfoDao.update(info);
		// The VGN cache is refreshed only after the update, so it receives the same values that
		// were just stored.
		this.vgnService.updateVgnCache(info);

		statsDao.update(initData.getStats());
		Logger.i(statsDao.getStats().toString());

		configDao.persist(actionsData.getConfigDto());

		// Products come from the config DTO. A null collection would throw when syncProducts
		// copies it into a list.
		syncProducts(actionsData.getConfigDto().getProducts());

		long syncMillis = System.currentTimeMillis() - dbsyncTimestamp;
		Logger.i("DB sync took: " + syncMillis);

	}
	
	/**
	 * Note: the paid status only goes from free to paid, never back.
	 */
	protected void updatePRData(InitDto initData) {
		PRData prData = PRData.get();
		if (initData.isAdsFree() && !prData.isPaid()) {
			prData.setPaid();
		}
		

	    // The switch string is a comma-separated list where the first character of each entry is a
	    // sign, e.g. "+a,-b". A leading "+" means enabled, and the sign is dropped by
	    // substring(1). An empty entry matches no feature.
	    String featureSwitch = initData.getFeaturesSwitch();
	    if (featureSwitch != null) {
	      for (String sSwitch : featureSwitch.split(",")) {
		        boolean enabled = sSwitch.startsWith("+");
		        String switchName = sSwitch.isEmpty() ? sSwitch : sSwitch.substring(1);
	
	        // Names are compared ignoring case, and entries naming no known feature are skipped. A
	        // plus sign stores false in the matching flag; any other first character stores true.
	        // Example: for an entry "-x" where x equals the RATE_RIDDLE_PIC code, enabled is false
	        // and setRatedApp(true) is called.
	        if (switchName.equalsIgnoreCase(GameFeature.LIKE_RIDDLE_PIC.code())) {
	          prData.setLikedAppInFB(!enabled);
	        } else if (switchName.equalsIgnoreCase(GameFeature.RATE_RIDDLE_PIC.code())) {
	          prData.setRatedApp(!enabled);
	        } else if (switchName.equalsIgnoreCase(GameFeature.FOLLOW_RIDDLE_PIC.code())) {
	          prData.setFollowedApp(!enabled);
	        }
	      }
	    }
	
	    // Suggested challenges are handed over with the context before the single save that
	    // persists every change made above.
	    prData.updateSuggestedChallenges(this.context, initData.getSuggestedChallenges());
	
	    PRData.save(context);
	    
	}
	
	/**
	 * Builds the purchasable item map from the product list. Each item is priced against a
	 * per-coin price taken from the product with the fewest coins.
	 */
	private void syncProducts(Collection<ProductDto> products) {
		List<ProductDto> sortedProducts = new ArrayList<ProductDto>(products);
		// Sorts ascending by coin count, so index 0 is the smallest bundle.
		Collections.sort(sortedProducts, new Comparator<ProductDto>() {
			@Override
			public int compare(ProductDto lhs, ProductDto rhs) {
				return lhs.getCoins() - rhs.getCoins();
			}});
		float unitaryPrice = 0;
		if (sortedProducts.size() > 0) {
			ProductDto productDto = sortedProducts.get(0);
			// Example: a smallest product with price 200 and 100 coins gives 2.0 per coin. An
			// empty collection leaves the unit price at 0.
			unitaryPrice = (float)productDto.getPrice()/productDto.getCoins();
		}
		
		PRData riddleData = PRData.get();
		Map<String, Buyable> buyables = new HashMap<String, Buyable>();
		// Keyed by external id. If two products share an id, the one later in sorted order
		// replaces the earlier one.
		for (ProductDto productDTO : sortedProducts) {
			Buyable buyable = new Buyable(productDTO, unitaryPrice);
			buyables.put(buyable.getExternalId(), buyable);
		}
		// The whole map replaces the previous buyables and is saved at once.
		riddleData.setBuyables(buyables);
		PRData.save(context);
	}

	/**
	 * Converts the three lists into challenges typed SENT, PLAYED and RECEIVED, in that order, and
	 * skips any null list. Only the sent DTOs write responder rows, and they do so immediately,
	 * before the returned challenges are stored.
	 */
	private List<Challenge> createChallengesFromDto(List<ChallengeDTO> sent,
			List<ChallengeInvitationDTO> played,
			List<ChallengeInvitationDTO> received) {
		List<Challenge> challengesToSync = new ArrayList<Challenge>();
		if (sent != null) {
			for (ChallengeDTO challenge : sent) {
				Challenge ch = new Challenge(challenge, ChallengeType.SENT);
				challengesToSync.add(ch);
				updateResponders(challenge);
			}
		}
		if (played != null) {
			for (ChallengeInvitationDTO invitation : played) {
				Challenge challenge = new Challenge(invitation,
						ChallengeType.PLAYED);
				challengesToSync.add(challenge);
			}
		}
		if (received != null) {
			for (ChallengeInvitationDTO invitation : received) {
				Challenge challenge = new Challenge(invitation,
						ChallengeType.RECEIVED);
				challengesToSync.add(challenge);
			}
		}
		return challengesToSync;
	}

	/**
	 * Each status entry maps a responder id to a small map: "m" holds the miss count, and "w"
	 * equal to 1 marks a win. Example: {"m":2,"w":1} yields misses 2 and won true; an empty map
	 * yields null misses and won false. Without a status map nothing is written.
	 */
	private void updateResponders(ChallengeDTO challenge) {
		if (challenge.getStatus() != null) {
			List<ChallengeResponder> respondersToSync = new ArrayList<ChallengeResponder>();
			for (Map.Entry<Long, Map<String, Long>> entry : challenge.getStatus()
					.entrySet()) {
				long responderId = entry.getKey();
				Map<String, Long> status = entry.getValue();
				Long misses = status.get("m");
				boolean won = status.containsKey("w")
						&& status.get("w") == 1;
				Integer iMisses = null; 
				if (misses != null) {
					iMisses = misses.intValue();
				} 
				respondersToSync
						.add(new ChallengeResponder(challenge.getChallengeId(),
								responderId, iMisses, won));
			}
			challengeResponderDao.insertOrUpdateResponders(respondersToSync);
		}
	}

	/**
	 * Replaces the PLAYED, RECEIVED and SENT challenges with the ones in the result; PUBLIC and
	 * FAVOURITE rows are kept.
	 */
	public void syncChallenges(ChallengesDataDto result) {
		this.challengeDao.deleteAll(ChallengeType.PLAYED);
		this.challengeDao.deleteAll(ChallengeType.RECEIVED);
		this.challengeDao.deleteAll(ChallengeType.SENT);
		List<Challenge> challengesToSync = createChallengesFromDto(result.getSent(), result.getPlayed(), result.getReceived());
		challengeDao.insertOrUpdateChallenges(challengesToSync);

	}

	/**
	 * Moves a challenge to PLAYED once the user has answered it. The DAO addresses rows by id and
	 * type, so the old row is deleted under its current type before the type changes. The user's
	 * own responder row is then updated using the stored VGN id.
	 */
	public void resolveChallenge(Challenge challenge, Integer misses, boolean won) {
		
		challengeDao.delete(challenge.getId(), challenge.getType());
		challenge.setMisses(misses);
		challenge.setType(ChallengeType.PLAYED);
		challengeDao.insertChallenge(challenge);

		long userVgnId = userInfoDao.get().getVgnId();
		
		ChallengeResponder responder = new ChallengeResponder(challenge.getId(), userVgnId, misses, won);
		challengeResponderDao.updateResponder(responder);

	}

	/**
	 * Applies a partial update: each part is written only when present, so missing stats,
	 * power-ups or suggestions keep their stored values.
	 */
	public void syncUserData(UserDataDto userDataDto) {
		
		if (userDataDto.getStats() != null) {
			statsDao.update(userDataDto.getStats());
		}
		if (userDataDto.getPowerUps() != null) {
			powerUpsDao.persist(userDataDto.getPowerUps());
		}
		
		if (userDataDto.getSuggestedChallenges() != null) {
			PRData.get().updateSuggestedChallenges(context , userDataDto.getSuggestedChallenges());
		}
		
	}

	
}
