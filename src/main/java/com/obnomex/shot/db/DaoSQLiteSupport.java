/*
 * Base class that gives each subclass the writable database of the shared RiddlePicDB instance,
 * fetched once in the constructor.
 */
package com.obnomex.shot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DaoSQLiteSupport<K, T> implements Dao<K, T> {

	protected SQLiteDatabase database;

	public DaoSQLiteSupport(Context context) {
		RiddlePicDB db = RiddlePicDB.getInstance();
		database = db.getWritableDatabase();
	}

}
