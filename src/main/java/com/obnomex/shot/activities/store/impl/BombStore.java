/*
 * Offers three bomb packs in the power-up store, each priced in coins, and shows how much cheaper
 * per bomb the two larger packs are than the 10-bomb pack. getItems reads pack amounts and costs
 * from the stored config and uses built-in values where a pack or its item list is absent. buyItem
 * hands a purchase to the backend once the player's coins cover it. Later calls use the activity
 * last set through updateActivity.
 */
package com.obnomex.shot.activities.store.impl;

import android.view.View;

import com.obnomex.shot.R;
import com.obnomex.shot.activities.store.PowerUpStoreActivity;
import com.obnomex.shot.activities.store.Store;
import com.obnomex.shot.db.ConfigDao;
import com.obnomex.shot.db.StatsDao;
import com.obnomex.shot.model.BuyMethod;
import com.obnomex.shot.model.Buyable;
import com.obnomex.shot.model.BuyableType;
import com.obnomex.shot.model.PackEnum;
import com.obnomex.shot.model.dto.ConfigDto;
import com.obnomex.shot.model.dto.PackDto;
import com.obnomex.shot.model.dto.PackItemDto;
import com.obnomex.shot.service.BackendService;
import com.obnomex.shot.utils.Constants;
import com.obnomex.shot.widget.CustomTextView;

import java.util.ArrayList;
import java.util.List;

public class BombStore implements Store {
	protected PowerUpStoreActivity activity;
	
	public BombStore(PowerUpStoreActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void updateActivity(PowerUpStoreActivity newActivity) {
		this.activity = newActivity;
	}
	
	@Override
	public List<Buyable> getItems() {
		List<Buyable> items = new ArrayList<Buyable>();
		ConfigDto config = ConfigDao.getInstance(activity.getApplicationContext()).get();
		PackDto pack10 = config.getPack(PackEnum.BOMBS_10.id());
		PackDto pack20 = config.getPack(PackEnum.BOMBS_20.id());
		PackDto pack50 = config.getPack(PackEnum.BOMBS_50.id());
		
		// Default values are 10 for 400, 20 for 720 and 50 for 1600 coins. The 10-pack gets no
		// reference, so it never shows a saving, and the other two are compared with it.
		Buyable bombPack1 = buildBombBuyable(pack10, 10, 400,  null , BuyableType.BOMBS_1);
		Buyable bombPack2 = buildBombBuyable(pack20, 20, 720, pack10, BuyableType.BOMBS_2);
		Buyable bombPack3 = buildBombBuyable(pack50, 50, 1600, pack10, BuyableType.BOMBS_3);
		
		items.add(bombPack1);
		items.add(bombPack2);
		items.add(bombPack3);
		
		return items;
	}

	@Override
	public void setUpUI() {
		activity.findViewById(R.id.store_more_coins_btn).setVisibility(View.VISIBLE);
		CustomTextView txtView = (CustomTextView) activity.findViewById(R.id.store_list_header);
		txtView.setText(R.string.buyPack_title);
	}
	
	@Override
	public boolean buyItem(Buyable item) {
		boolean canBuy = false;
		StatsDao statsDao = StatsDao.getInstance();
		// Only compares the player's coins with the item's coin cost and changes no coins here.
		// True means the purchase was passed to the backend.
		if ( statsDao.getStats().getCoins() >= item.getMethod().getCost() ) {
			BackendService.getInstance().buyPack(item.getId());
			canBuy = true;
		}
		return canBuy;
	}

	private Buyable buildBombBuyable(PackDto dto, int defaultAmount, int defaultCost, PackDto dtoRef, BuyableType type) {
		int amount = getAmount(dto, defaultAmount);
		int cost = getCost(dto, defaultCost);
		return new Buyable(dto.getId(), getDetail(dto, amount), getSubDetail(dto, amount, cost, dtoRef), BuyMethod.createCoin(cost), type);
	}
	
	// Percentage saved per item compared with the reference pack, empty if there is no saving
	private String getSubDetail(PackDto dto, int amount, float cost, PackDto dtoRef) {
		String ret = "";
		if (dtoRef != null ) {
			int amountRef = getAmount(dtoRef, 1);
			int costRef = dtoRef.getCost() ;
			// Uses the reference pack's own cost, and its first item's amount, or 1 if it has no
			// items. With 400 for 10 as reference the price is 40 per bomb. A pack of 20 for 720
			// costs 36 per bomb, so save = (int)(100 - 3600/40) = 10 and the text ends in "10%".
			float costPerItemRef = ((float) costRef)/((float) amountRef);
			float costItem = (cost/(float)amount);
			if (costItem < costPerItemRef) {
				// The int cast truncates, so a 12.7% saving shows as 12%.
				int save = (int)(100.0f-(costItem*100.0f/costPerItemRef));
				ret = Constants.getString(R.string.store_subdetail) + " " + save +"%";
			}
		}
		return ret;
	}

	private String getDetail(PackDto dto, int defaultAmount) {
		int amount = getAmount(dto, defaultAmount);
		return "x" + amount;
	}

	private int getAmount(PackDto dto, int defaultAmount) {
		int amount = defaultAmount;
		// Reads only the first pack item's amount. A null pack or an empty item list gives the
		// default.
		if (dto != null && !dto.getItems().isEmpty()) {
			PackItemDto itemDto = dto.getItems().get(0);
			amount = itemDto.getAmount();
		}
		return amount;
	}

	private int getCost(PackDto dto, int defaultCost) {
		int cost = defaultCost;
		if (dto != null) {
			cost = dto.getCost();
		}
		return cost;
	}

	
}
