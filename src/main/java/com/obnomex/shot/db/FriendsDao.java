/*
 * Stores social users in the user table and reads them back as VgnSocialUser objects. Writes go in
 * batches of replace inserts inside one transaction. Reads return one of four things: all rows,
 * all rows minus an excluded set, the rows whose _id is in a given list (keyed by id), or a single
 * row by _id. Column positions 0 to 3 are id, screen name, thumbnail URL and Facebook id, both
 * when writing in getContentValues and when reading back. init must run before getInstance returns
 * a usable instance.
 */
package com.obnomex.shot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obnomex.shot.model.dto.VgnSocialUser;
import com.obnomex.shot.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsDao {
	private static FriendsDao instance;

	private SQLiteDatabase database;

	private FriendsDao(Context context) {
		RiddlePicDB db = RiddlePicDB.getInstance();
		database = db.getWritableDatabase();
	}

	public static void init(Context context) {
		instance = new FriendsDao(context);
	}

	public static FriendsDao getInstance() {
		return instance;
	}

	protected ContentValues getContentValues(VgnSocialUser friend) {
		ContentValues values = new ContentValues();
		values.put(RiddlePicDB.TABLE_USER_COLUMNS[0], friend.getVgnId());
		values.put(RiddlePicDB.TABLE_USER_COLUMNS[1], friend.getScreenName());
		values.put(RiddlePicDB.TABLE_USER_COLUMNS[2], friend.getThumbnailUrl());
		values.put(RiddlePicDB.TABLE_USER_COLUMNS[3], friend.getFbId());
		return values;
	}

	public void insertOrReplace(Collection<VgnSocialUser> friends) {

		database.beginTransaction();
		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(
				database, "user");

		for (VgnSocialUser friend : friends) {
			insertHelper.replace(getContentValues(friend));
		}
		insertHelper.close();
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void deleteAll() {
		database.delete("user", null, null);
	}

	/**
	 * Returns rows in the order the database yields them, since no sort column is passed.
	 */
	public List<VgnSocialUser> getFriends() {
		Cursor cursor = database.query("user",
				RiddlePicDB.TABLE_USER_COLUMNS, null, null, null, null, null);

		List<VgnSocialUser> vgnSocialUsers = new ArrayList<VgnSocialUser>();
		try {

			while (cursor.moveToNext()) {
				long vgnId = cursor.getLong(0);
				String screenName = cursor.getString(1);
				String iconURL = cursor.getString(2);
				String facebookId = cursor.getString(3);

				VgnSocialUser vgnSocialUser = new VgnSocialUser(vgnId,
						facebookId, screenName, iconURL);
				vgnSocialUsers.add(vgnSocialUser);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vgnSocialUsers;
	}

	/**
	 * Rows are sorted by screen name, and each id is compared as a decimal string, so the excluded
	 * set must hold ids in that form, for example "42" to drop user 42.
	 */
	public List<VgnSocialUser> getFriends(Collection<String> excludedVgnIds) {
		Cursor cursor = database.query("user",
				RiddlePicDB.TABLE_USER_COLUMNS, null, null, null, null,
				RiddlePicDB.TABLE_USER_COLUMNS[1] + " ASC ");

		List<VgnSocialUser> vgnSocialUsers = new ArrayList<VgnSocialUser>();
		try {

			while (cursor.moveToNext()) {
				long vgnId = cursor.getLong(0);
				if (!excludedVgnIds.contains(String.valueOf(vgnId))) {
					String screenName = cursor.getString(1);
					String iconURL = cursor.getString(2);
					String facebookId = cursor.getString(3);

					VgnSocialUser vgnSocialUser = new VgnSocialUser(vgnId,
							facebookId, screenName, iconURL);
					vgnSocialUsers.add(vgnSocialUser);
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vgnSocialUsers;
	}

	/**
	 * Builds one placeholder per id so that values are bound rather than pasted into the SQL; with
	 * three ids, repeated text of "?,?,?," is cut to "?,?,?" and the clause becomes _id in
	 * (?,?,?).
	 */
	public Map<Long, VgnSocialUser> getFriendsIn(List<Long> vgnIdsIn) {
		String where = "_id in (:parameters)";
		String parameters = StringUtils.repeat("?,", vgnIdsIn.size());
		if (parameters.endsWith(",")) {
			parameters = parameters.substring(0, parameters.length() - 1);
		}

		where = where.replaceAll(":parameters", parameters);

		// Each Long is bound as its decimal string, in the same order as the placeholders.
		String[] parametersValues = new String[vgnIdsIn.size()];
		for (int i = 0; i < vgnIdsIn.size(); i++) {
			parametersValues[i] = String.valueOf(vgnIdsIn.get(i));
		}
		Cursor cursor = database.query("user",
				RiddlePicDB.TABLE_USER_COLUMNS, where, parametersValues, null,
				null, null);

		// The result is keyed by id; ids with no stored row are simply absent from the map.
		Map<Long, VgnSocialUser> vgnSocialUsers = new HashMap<Long, VgnSocialUser>();
		try {

			while (cursor.moveToNext()) {
				VgnSocialUser user = readFromCursor(cursor);
				vgnSocialUsers.put(user.getVgnId(), user);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vgnSocialUsers;
	}

	/**
	 * Returns null when no row has this id; otherwise returns the first matching row.
	 */
	public VgnSocialUser getFriend(long vgnId) {
		Cursor cursor = database.query("user",
				RiddlePicDB.TABLE_USER_COLUMNS, "_id = ?",
				new String[] { String.valueOf(vgnId) }, null, null, null);

		VgnSocialUser vgnSocialUser = null;
		try {

			if (cursor.moveToNext()) {
				vgnSocialUser = readFromCursor(cursor);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return vgnSocialUser;
	}

	/**
	 * Shared row mapper; VgnSocialUser takes the Facebook id before the screen name, unlike the
	 * column order.
	 */
	private VgnSocialUser readFromCursor(Cursor cursor) {
		long vgnId = cursor.getLong(0);
		String screenName = cursor.getString(1);
		String iconURL = cursor.getString(2);
		String facebookId = cursor.getString(3);

		return new VgnSocialUser(vgnId, facebookId,
				screenName, iconURL);
	}

	protected Cursor getFriendsCursor() {
		return database.query("user",
				RiddlePicDB.TABLE_USER_COLUMNS, null, null, null, null, null);
	}

}
