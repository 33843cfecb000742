/*
 * Caches friend records in the facebook_friend table. insertOrReplace writes a batch in one
 * transaction and deleteAll empties the table. The findAll variants read every row sorted by name,
 * and one of them drops the given ids. init must run before getInstance returns a usable instance.
 */
package com.obnomex.shot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obnomex.shot.model.FacebookUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FacebookFriendsDao {
	
	private static FacebookFriendsDao instance;

	private SQLiteDatabase database;
	
	private FacebookFriendsDao(Context context) {
		RiddlePicDB db = RiddlePicDB.getInstance();
		database = db.getWritableDatabase();
	}
	
	public static void init(Context context) {
		instance = new FacebookFriendsDao(context);
	}
	
	public static FacebookFriendsDao getInstance() {
		return instance;
	}
	
	public void deleteAll() {
		database.delete("facebook_friend", null, null);
	}

	/**
	 * Replace inserts overwrite any stored row that conflicts instead of adding a second one; an
	 * empty collection commits an empty transaction.
	 */
	public void insertOrReplace(Collection<FacebookUser> friends) {
		
		database.beginTransaction();
		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(database, "facebook_friend");
		
		for (FacebookUser friend : friends) {
			insertHelper.replace(getContentValues(friend));
		}
		insertHelper.close();
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	
	/**
	 * The column positions here are the ones mapRow reads back: id, name, picture.
	 */
	protected ContentValues getContentValues(FacebookUser friend) {
		ContentValues values = new ContentValues();
		values.put(RiddlePicDB.TABLE_FACEBOOK_FRIEND_COLUMNS[0], friend.getId());
		values.put(RiddlePicDB.TABLE_FACEBOOK_FRIEND_COLUMNS[1], friend.getName());
		values.put(RiddlePicDB.TABLE_FACEBOOK_FRIEND_COLUMNS[2], friend.getPic());
		return values;
	}
	
	public List<FacebookUser> findAll() {
		Cursor cursor = null;
		List<FacebookUser> result = new ArrayList<FacebookUser>();
		try {
			cursor = fetchAll();
			while (cursor.moveToNext()) {
				FacebookUser friend = mapRow(cursor);
				result.add(friend);
			}
			
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Filtering happens in memory after the full read; a friend is kept only when its id string is
	 * absent from the list, so an empty list returns every row.
	 */
	public List<FacebookUser> findAll(List<String> excludedFacebookIds) {
		Cursor cursor = null;
		List<FacebookUser> result = new ArrayList<FacebookUser>();
		try {
			cursor = fetchAll();
			while (cursor.moveToNext()) {
				FacebookUser friend = mapRow(cursor);
				if (!excludedFacebookIds.contains(friend.getId())) {
					result.add(friend);
				}
			}
			
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	
	protected FacebookUser mapRow(Cursor c) {
		
		int i = 0;
		
		String id = c.getString(i++);
		String name = c.getString(i++);
		String pic = c.getString(i++);
		
		return new FacebookUser(id, name, pic);
	}
	
	protected Cursor fetchAll() {
		// Ordered ascending by the second column, the name.
		return database.query("facebook_friend", RiddlePicDB.TABLE_FACEBOOK_FRIEND_COLUMNS, null, null, null, null, RiddlePicDB.TABLE_FACEBOOK_FRIEND_COLUMNS[1]+ " ASC ");
	}
	

}
