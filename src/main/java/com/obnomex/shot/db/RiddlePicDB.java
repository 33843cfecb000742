/*
 * Defines the app's local SQLite schema of eight tables (challenges, users, per-challenge
 * responders, Facebook friends, packs and their items, power-up definitions and owned power-ups)
 * and provides one process-wide helper for it. Table and column name constants are public so
 * data-access code can build queries with the same names. init must run before getInstance, which
 * otherwise returns null. SQLiteOpenHelper runs onCreate or onUpgrade when the database is first
 * opened, not in this constructor.
 */
package com.obnomex.shot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnomex.shot.utils.Logger;

public class RiddlePicDB extends SQLiteOpenHelper {
	private static final String TAG = "RiddlePicDB";
	public static final String TABLE_GAME = "challenge";
	public static final String TABLE_USERS = "user";
	public static final String TABLE_RESPONDERS = "responder";
	public static final String TABLE_FACEBOOK_FRIEND = "facebook_friend";
	public static final String TABLE_PACK = "pack";
	public static final String TABLE_PACK_ITEM = "pack_item";
	public static final String TABLE_POWER_UP_DEF = "power_up_def";
	public static final String TABLE_POWER_UP = "power_up";
	/**
	 * These arrays list column names for queries, but their order does not always match the CREATE
	 * statements (here type comes before creator_id). Cursor indexes follow the array used as the
	 * projection, not the table layout.
	 */
	public static final String[] TABLE_GAME_COLUMNS = new String[] { "_id", "type", "creator_id", "hint", "word",
			"image_graph_id", "thumbnail_url", "image_url", "expiration", "complete_data", "misses", "flags", "likes",
			"comments", "created_on", "last_update", "liked" };
	public static final String[] TABLE_USER_COLUMNS = new String[] { "_id", "name", "image_url", "fbid" };
	public static final String[] TABLE_RESPONDERS_COLUMNS = new String[] { "challenge_id", "user_id", "misses", "won" };
	public static final String[] TABLE_FACEBOOK_FRIEND_COLUMNS = new String[] { "_id", "name", "pic" };
	public static final String[] TABLE_PACK_COLUMNS = new String[] { "_id", "cost" };
	public static final String[] TABLE_PACK_ITEM_COLUMNS = new String[] { "id_pack", "type", "id_item", "amount" };
	public static final String[] TABLE_POWER_UP_DEF_COLUMNS = new String[] { "_id", "name", "lazy_buy", "cost" };
	public static final String[] TABLE_POWER_UP_COLUMNS = new String[] { "_id", "quantity" };

	private static final String DB_NAME = "riddlepic";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
	 * version, which here discards all cached rows.
	 */
	private static final int DB_VERSION = 11;

	/**
	 * _id is a text key here, unlike the integer keys of the user and friend tables.
	 */
	private static final String CREATE_GAME = "CREATE TABLE " + TABLE_GAME
			+ " (_id text,creator_id integer, type integer, hint text,word text,image_graph_id text,"
			+ "thumbnail_url text,image_url text,expiration text,misses integer,complete_data boolean,flags integer,"
			+ "likes integer,comments integer,created_on integer,last_update integer,liked boolean,PRIMARY KEY (_id));";
	private static final String CREATE_USERS = "CREATE TABLE " + TABLE_USERS
			+ " (_id integer PRIMARY KEY, name text, image_url text, fbid text);";
	/**
	 * The composite key allows at most one row per user per challenge.
	 */
	private static final String CREATE_RESPONDERS = "CREATE TABLE "
			+ TABLE_RESPONDERS
			+ " (challenge_id text, user_id integer, misses integer, won boolean, PRIMARY KEY(challenge_id, user_id));";
	private static final String CREATE_FACEBOOK_FRIEND = "CREATE TABLE "
			+ TABLE_FACEBOOK_FRIEND
			+ " (_id integer primary key, name text, pic text);";
	private static final String CREATE_PACK = "CREATE TABLE " + TABLE_PACK + " (_id integer primary key, cost float);";
	/**
	 * Keyed on (id_pack, id_item), so an item appears once per pack, together with its amount and
	 * type.
	 */
	private static final String CREATE_PACK_ITEM = "CREATE TABLE "
			+ TABLE_PACK_ITEM
			+ " (id_pack integer, id_item integer, type text, amount integer, PRIMARY KEY (id_pack, id_item) );";
	private static final String CREATE_POWER_UP_DEF = "CREATE TABLE "
			+ TABLE_POWER_UP_DEF
			+ " (_id integer primary key, name text, lazy_buy boolean, cost float);";
	private static final String CREATE_POWER_UP = "CREATE TABLE "
			+ TABLE_POWER_UP
			+ " (_id integer primary key, quantity integer);";

	private static RiddlePicDB instance;

	/**
	 * Each call replaces the shared instance. The helper opens no database until it is first used.
	 */
	public static void init(final Context context) {
		instance = new RiddlePicDB(context);
	}

	public static RiddlePicDB getInstance() {
		return instance;
	}

	private RiddlePicDB(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		Logger.i(TAG, "creating database: " + DB_NAME + " - version: " + DB_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(CREATE_GAME);
		db.execSQL(CREATE_USERS);
		db.execSQL(CREATE_RESPONDERS);
		db.execSQL(CREATE_FACEBOOK_FRIEND);
		db.execSQL(CREATE_PACK);
		db.execSQL(CREATE_PACK_ITEM);
		db.execSQL(CREATE_POWER_UP_DEF);
		db.execSQL(CREATE_POWER_UP);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int currentVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESPONDERS + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FACEBOOK_FRIEND + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PACK + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PACK_ITEM + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POWER_UP_DEF + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POWER_UP + ";");
		onCreate(db);
	}
}
