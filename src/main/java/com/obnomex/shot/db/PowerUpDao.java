/*
 * Keeps power-up quantities in the power_up table as rows of an id and a quantity. persist writes
 * with replace inserts, and findById falls back to a zero quantity when no row exists. findAll
 * lists rows in id order, and remove deletes by id. init must run before getInstance returns a
 * usable instance.
 */
package com.obnomex.shot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.obnomex.shot.model.dto.PowerUpDTO;

import java.util.ArrayList;
import java.util.List;

public class PowerUpDao extends DaoSQLiteSupport<Integer, PowerUpDTO>  {
	
	private static PowerUpDao myInstance;

	private PowerUpDao(Context context) {
		super(context);
	}
	
	public static void init(Context context) {
		myInstance = new PowerUpDao(context);
	}
	
	public static PowerUpDao getInstance() {
		return myInstance;
	}
	

	@Override
	public void persist(PowerUpDTO value) {
		// A stored row that conflicts with the new one is replaced.
		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, "power_up");
		ContentValues values = getContentValues(value);
		
		insertHelper.replace(values);
		
		insertHelper.close();
		
	}

	
	
	protected ContentValues getContentValues(PowerUpDTO value) {
		ContentValues values = new ContentValues();
		values.put(RiddlePicDB.TABLE_POWER_UP_COLUMNS[0], value.getId());
		values.put(RiddlePicDB.TABLE_POWER_UP_COLUMNS[1], value.getQuantity());
		return values;
	}

	@Override
	public void persist(List<PowerUpDTO> values) {
		for (PowerUpDTO value : values) {
			persist(value);
		}
	}

	@Override
	public PowerUpDTO findById(Integer id) {
		
		PowerUpDTO result = null;
		Cursor cursor = null;
		
		try {
			cursor = fetchById(id);
			if (cursor.moveToNext()) {
				result = mapPowerUpRow(cursor);
			}
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Never returns null: a missing id yields a DTO with quantity 0, so id 3 with no row gives
		// (3, 0).
		if (result == null) {
			result = new PowerUpDTO(id, 0);
		}
		return result;
	}

	@Override
	public List<PowerUpDTO> findAll() {
		List<PowerUpDTO> powerups = new ArrayList<PowerUpDTO>();
		
		Cursor cursor = null;
		
		try {
			cursor = fetchAll();
			while (cursor.moveToNext()) {
				powerups.add(mapPowerUpRow(cursor));
			}
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return powerups;
	}

	@Override
	public void remove(Integer key) {
		database.delete("power_up", RiddlePicDB.TABLE_POWER_UP_COLUMNS[0]+" = ?",new String[]{key.toString()});		
	}


	protected Cursor fetchById(Integer id) {
		return database.query("power_up", RiddlePicDB.TABLE_POWER_UP_COLUMNS, RiddlePicDB.TABLE_POWER_UP_COLUMNS[0]+" = ?", new String[]{id.toString()}, null, null, null);
	}
	
	protected Cursor fetchAll() {
		return database.query("power_up", RiddlePicDB.TABLE_POWER_UP_COLUMNS, null, null, null, null, RiddlePicDB.TABLE_POWER_UP_COLUMNS[0]+ " ASC ");
	}
	
	
	/**
	 * Reads id and then quantity by position, matching the column order of TABLE_POWER_UP_COLUMNS
	 * used in getContentValues.
	 */
	protected PowerUpDTO mapPowerUpRow(Cursor c) {
		
		int i = 0;
		
		int id = c.getInt(i++);
		int quantity = c.getInt(i++);
		
		
		
		return new PowerUpDTO(id, quantity);
	}
}
