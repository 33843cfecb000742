/*
 * Reads and writes game configuration stored across three SQLite tables: packs, pack items and
 * power-up definitions. persist splits a ConfigDto into its packs and its power-up definitions. It
 * writes each group inside its own transaction using replace inserts, so a stored row that
 * conflicts is overwritten rather than duplicated. get rebuilds a ConfigDto in three steps: it
 * groups every pack item by pack id, attaches those groups to the packs as they are read in id
 * order, and then adds the power-up definitions. init must run before getInstance, which otherwise
 * returns null.
 */
package com.obnomex.shot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;

import com.obnomex.shot.model.dto.ConfigDto;
import com.obnomex.shot.model.dto.PackDto;
import com.obnomex.shot.model.dto.PackItemDto;
import com.obnomex.shot.model.dto.PowerUpDefinitionDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConfigDao extends DaoSQLiteSupport<Integer, ConfigDto> {
	
	/**
	 * The single shared instance, set only by init.
	 */
	private static ConfigDao myInstance;
	

	private ConfigDao(Context context) {
		super(context);
	}

	public static void init(Context context) {
		myInstance = new ConfigDao(context);
	}

	/**
	 * Returns the instance created by init; the context argument is not used.
	 */
	public static ConfigDao getInstance(Context context) {
		return myInstance;
	}
	
	@Override
	public void persist(ConfigDto config) {
		if (config != null) {
			updatePacks(config.getPacks());
			updatePowerUpDefinitions(config.getPowerUps());
		}
	}
	
	
	

	@Override
	public void persist(List<ConfigDto> values) {
		
	}

	
	/**
	 * Each call queries all three tables; nothing is cached between calls.
	 */
	public ConfigDto get() {
		Cursor cursor = null;
		List<PackDto> result = new ArrayList<PackDto>();
		ConfigDto config = new ConfigDto();
		try {
			
			// Items are grouped first so that each pack row can pick up its list with one lookup
			// by id.
			SparseArray<List<PackItemDto>> packItems = getPackItems();
			
			cursor = fetchAllPacks();
			
			while (cursor.moveToNext()) {
				PackDto dto = mapPackRow(cursor);
				// A pack with no item rows gets an empty item list.
				dto.setItems(packItems.get(dto.getId(), new ArrayList<PackItemDto>()));
				result.add(dto);
			}
			
			config.setPacks(result);
			config.setPowerUps(getPowerUpDefinition());
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return config;
	}
	
	/**
	 * Groups item rows by pack id, creating a list the first time an id is seen; for rows with
	 * pack ids 5, 5, 7 the result holds a two-item list under 5 and a one-item list under 7.
	 */
	private SparseArray<List<PackItemDto>> getPackItems() {
		SparseArray<List<PackItemDto>> result = new SparseArray<List<PackItemDto>>();
		Cursor cursor = null;
		try {
			cursor = fetchAllPackItems();
			while (cursor.moveToNext()) {
				PackItemDto dto = mapPackItemRow(cursor);
				if (result.indexOfKey(dto.getPackId()) < 0) {
					result.put(dto.getPackId(), new ArrayList<PackItemDto>());
				}
				
				result.get(dto.getPackId()).add(dto);
			}
			
			
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	private List<PowerUpDefinitionDto> getPowerUpDefinition() {
		List<PowerUpDefinitionDto> result = new ArrayList<PowerUpDefinitionDto>();
		Cursor cursor = null;
		try {
			cursor = fetchAllPowerUpDefs();
			while (cursor.moveToNext()) {
				result.add(mapPowerUpDefinitionRow(cursor));
			}
			
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	@Override
	public void remove(Integer id) {
		
		
	}


	public static PackDto getPack(Context context, int packID) {
		return getInstance(context).getPack(packID);
	}
	
	/**
	 * Loads the whole configuration through get and picks one pack from it, so every lookup
	 * rereads all tables.
	 */
	public PackDto getPack(int packID) {
		return get().getPack(packID);
	}

	public PowerUpDefinitionDto getPowerUpDefinition(int powerUpId) {
		return get().getPowerUpDefinition(powerUpId);
	}

	@Override
	public ConfigDto findById(Integer id) {
		return null;
	}

	@Override
	public List<ConfigDto> findAll() {
		return null;
	}
	
	private void updatePowerUpDefinitions(Collection<PowerUpDefinitionDto> powerUpDefinitions) {
		database.beginTransaction();
		// A replace insert overwrites any stored definition row that conflicts with the new one.
		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, "power_up_def");
		for (PowerUpDefinitionDto pwDef : powerUpDefinitions) {
			insertHelper.replace(getPowerUpContentValues(pwDef));
		}
		insertHelper.close();
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * The column order follows TABLE_POWER_UP_DEF_COLUMNS, which mapPowerUpDefinitionRow reads
	 * back by position; the boolean lazyBuy is read back as true only when its column holds 1.
	 */
	protected ContentValues getPowerUpContentValues(PowerUpDefinitionDto powerUpDef) {
		ContentValues values = new ContentValues();
		values.put(RiddlePicDB.TABLE_POWER_UP_DEF_COLUMNS[0], powerUpDef.getId());
		values.put(RiddlePicDB.TABLE_POWER_UP_DEF_COLUMNS[1], powerUpDef.getName());
		values.put(RiddlePicDB.TABLE_POWER_UP_DEF_COLUMNS[2], powerUpDef.isLazyBuy());
		values.put(RiddlePicDB.TABLE_POWER_UP_DEF_COLUMNS[3], powerUpDef.getCost());
		return values;
	}
	
	private void updatePacks(Collection<PackDto> packs) {
		// One transaction covers every pack and item write; endTransaction in finally rolls it
		// back if any write throws before setTransactionSuccessful.
		database.beginTransaction();
		try {
			for (PackDto pack : packs) {
				insertOrReplace(pack);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	
	private void insertOrReplace(PackDto pack) {
		ContentValues values = getPackContentValues(pack);
		
		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, "pack");
		insertHelper.replace(values);
		insertHelper.close();
		
		// Each item is given its pack's id before saving, overwriting any pack id it carried.
		// These writes run inside the transaction opened by updatePacks. A pack without items
		// saves no item rows.
		if (pack.getItems() != null) {
			for (PackItemDto packItem : pack.getItems()) {
				packItem.setPackId(pack.getId());
				insertOrReplace(packItem);
			}
		}
		
	}

	
	/**
	 * Index 0 is the pack id and index 1 the cost, matching the positions that mapPackRow reads.
	 */
	protected ContentValues getPackContentValues(PackDto pack) {
		ContentValues values = new ContentValues();
		values.put(RiddlePicDB.TABLE_PACK_COLUMNS[0], pack.getId());
		values.put(RiddlePicDB.TABLE_PACK_COLUMNS[1], pack.getCost());
		return values;
	}
	
	private void insertOrReplace(PackItemDto packItem) {
		ContentValues values = getPackItemContentValues(packItem);
		
		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, "pack_item");
		insertHelper.replace(values);
		insertHelper.close();
	}
	
	
	/**
	 * Positions 0 to 3 hold pack id, type, item id and amount, in the order mapPackItemRow reads
	 * them.
	 */
	protected ContentValues getPackItemContentValues(PackItemDto packItem) {
		ContentValues values = new ContentValues();
		values.put(RiddlePicDB.TABLE_PACK_ITEM_COLUMNS[0], packItem.getPackId());
		values.put(RiddlePicDB.TABLE_PACK_ITEM_COLUMNS[1], packItem.getType());
		values.put(RiddlePicDB.TABLE_PACK_ITEM_COLUMNS[2], packItem.getIdItem());
		values.put(RiddlePicDB.TABLE_PACK_ITEM_COLUMNS[3], packItem.getAmount());
		return values;
	}
	
	
	/**
	 * Reads by column position, so the query must select TABLE_PACK_COLUMNS in its declared order,
	 * as fetchAllPacks does.
	 */
	protected PackDto mapPackRow(Cursor c) {
		
		int i = 0;
		
		int id = c.getInt(i++);
		int cost = c.getInt(i++);
		
		
		return new PackDto(id, cost);
	}
	
	protected PackItemDto mapPackItemRow(Cursor c) {
		
		int i = 0;
		
		int packId = c.getInt(i++);
		String type = c.getString(i++);
		int idItem = c.getInt(i++);
		int amount = c.getInt(i++);
		
		
		return new PackItemDto(packId, type, idItem, amount);
	}

	protected PowerUpDefinitionDto mapPowerUpDefinitionRow(Cursor c) {
		int i = 0;
		
		int id = c.getInt(i++);
		String name = c.getString(i++);
		boolean lazyBuy = c.getInt(i++) == 1;
		int cost = c.getInt(i++);
		
		
		return new PowerUpDefinitionDto(id, name, lazyBuy, cost);
	}
	
	/**
	 * Rows come back sorted ascending on the first pack column, the id, so get builds packs in id
	 * order.
	 */
	protected Cursor fetchAllPacks() {
		return database.query("pack", RiddlePicDB.TABLE_PACK_COLUMNS, null, null, null, null, RiddlePicDB.TABLE_PACK_COLUMNS[0]+ " ASC ");
	}
	
	protected Cursor fetchAllPackItems() {
		return database.query("pack_item", RiddlePicDB.TABLE_PACK_ITEM_COLUMNS, null, null, null, null, RiddlePicDB.TABLE_PACK_ITEM_COLUMNS[0]+ " ASC ");
	}
	
	protected Cursor fetchAllPowerUpDefs() {
		return database.query("power_up_def", RiddlePicDB.TABLE_POWER_UP_DEF_COLUMNS, null, null, null, null, RiddlePicDB.TABLE_POWER_UP_DEF_COLUMNS[0]+ " ASC ");
	}

	

}
