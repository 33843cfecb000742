/*
 * Stores Challenge objects in the SQLite challenge table and reads them back joined with the
 * creator's name and image from the user table. One shared instance is created by init and
 * returned by getInstance, so init must run before getInstance, which otherwise returns null.
 * Writes build their rows with getChallengeContentValues, except updateChallenge, which builds its
 * own. Reads go through SELECT_CHALLENGE and readFromCursor, which depend on the same column
 * order. Expiration dates are stored as text through Utility.dbDateFormat and parsed back on read.
 */
package com.obnomex.shot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obnomex.shot.model.Challenge;
import com.obnomex.shot.model.ChallengeType;
import com.obnomex.shot.model.flags.FlagSet;
import com.obnomex.shot.utils.Logger;
import com.obnomex.shot.utils.StringUtils;
import com.obnomex.shot.utils.Utility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChallengeDao {
    /**
     * readFromCursor reads these columns by position, so reordering or adding columns here must be
     * matched there. The LEFT JOIN keeps challenges whose creator has no user row; name and
     * image_url are then null.
     */
    private static final String SELECT_CHALLENGE = "SELECT c._id, " +
    		"c.type, c.creator_id, c.hint, c.word, c.image_graph_id, c.thumbnail_url, c.image_url, " +
    		"c.expiration, c.complete_data, c.misses, c.flags, c.likes, c.comments, c.created_on, " +
    		"c.last_update, c.liked, " +
    		"u._id as vgn_id, u.name, u.image_url FROM challenge c " +
    		"LEFT JOIN user u " +
    		"ON c.creator_id = u._id";

    /**
     * Each init call replaces this instance.
     */
    private static ChallengeDao instance;

    private SQLiteDatabase database;

    /**
     * Uses the writable database of the shared RiddlePicDB, so RiddlePicDB must be set up before
     * init.
     */
    private ChallengeDao(Context context) {
        RiddlePicDB db = RiddlePicDB.getInstance();
        database = db.getWritableDatabase();
    }

    public static void init(Context context) {
        instance = new ChallengeDao(context);
    }

    public static ChallengeDao getInstance() {
        return instance;
    }

    /**
     * For two types, repeat gives "?,?,", the trailing comma is cut to "?,?", and the query
     * becomes "c.type in (?,?)" bound to the two type ids as strings. Rows come newest first by
     * created_on. The caller owns and must close the returned cursor.
     */
    protected Cursor fetchAll(ChallengeType[] types) {
        String select = SELECT_CHALLENGE + " WHERE c.type in (:parameters)";

        String parameters = StringUtils.repeat("?,",types.length);
        if(parameters.endsWith(",")){
            parameters = parameters.substring(0,parameters.length()-1);
        }
        // replaceAll takes a regex, but ":parameters" has no special characters, so it matches
        // literally.
        select = select.replaceAll(":parameters", parameters);
        String[] parametersValues = new String[types.length];
        for(int i=0; i<types.length;i++){
            parametersValues[i] = String.valueOf(types[i].getId());
        }

        select += " order by c.created_on desc";

        return database.rawQuery(select, parametersValues);
    }

    
    /**
     * Writes the liked flag too, so the stored row is fully replaced by ch.
     */
    public Challenge insertChallenge(Challenge ch) {
        return insertChallenge(ch, true);
    }
    
    /**
     * replace deletes any row with a conflicting key before inserting, so an existing challenge is
     * overwritten as a whole. When updateLiked is false the liked column is left out, and an
     * existing challenge is updated instead, so it keeps its liked value.
     */
    public Challenge insertChallenge(Challenge ch, boolean updateLiked) {
        ContentValues values = getChallengeContentValues(ch, updateLiked);
        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(database, "challenge");
        
        // When updateLiked is false and the update touches no row, replace inserts a new row
        // without a liked value, so that column gets the table's default.
        if (updateLiked || database.update("challenge", values, "_id = ?", new String[] { ch.getId() }) == 0) {
            helper.replace(values);
        }
        // Closing the helper releases its prepared statements.
        helper.close();

        return ch;
    }


    /**
     * Booleans are stored as 1 or 0, which readFromCursor turns back into true only for 1. A null
     * expiration is left out, so a replaced row gets no expiration from this challenge.
     */
    private ContentValues getChallengeContentValues(Challenge ch, boolean updateLiked) {
        ContentValues values = new ContentValues();
        values.put("_id", ch.getId());
        values.put("type", ch.getType().getId());
        values.put("creator_id", ch.getCreatorId());

        values.put("hint", ch.getHint());
        values.put("word", ch.getWord());
        values.put("image_graph_id", ch.getImageGraphId());
        values.put("thumbnail_url", ch.getThumbnailUrl());
        values.put("image_url", ch.getImageUrl());
        if(ch.getExpiration() != null){
            values.put("expiration", Utility.dbDateFormat.format(ch.getExpiration()));
        }
        values.put("complete_data", ch.isCompleteData());
        values.put("misses", ch.getMisses());
        values.put("flags", ch.getFlags().value());
        values.put("likes", ch.getLikes());
        values.put("comments", ch.getComments());
        values.put("created_on", ch.getCreatedOn());
        values.put("last_update", ch.getLastUpdate());
        if (updateLiked) {
            values.put("liked", ch.isLiked());
        }
        return values;
    }

    /**
     * Every challenge is written with replace, including its liked value, inside one transaction
     * so the batch is committed together.
     */
    public void insertOrUpdateChallenges(List<Challenge> challenges) {
        database.beginTransaction();
        
        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(database, "challenge");
        for (Challenge ch : challenges) {
            ContentValues values = getChallengeContentValues(ch, true);
            helper.replace(values);
        }
        
        helper.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }
    
    public Challenge findById(String id) {
        return findById(id, null);
    }

    /**
     * With reqType given, the id must also match that type. Returns the first matching row, or
     * null after logging a warning.
     */
    public Challenge findById(String id, ChallengeType reqType) {
        String select = SELECT_CHALLENGE + " where c._id = ? ";
        String[] params;
        if (reqType != null) {
            select += " AND c.type = ?";
            params = new String[] {id, String.valueOf(reqType.getId())};
        } else {
            params = new String[] { id };
        }

        Cursor cursor = database.rawQuery(select, params);
        try {
            if (cursor.moveToNext()) {
                return readFromCursor(cursor);
            } else {
                Logger.w("ChallengeDao", "Challenge not found: id:" + id + " type = " + reqType);
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads columns by position in SELECT_CHALLENGE order. misses, likes and comments use isNull
     * checks because getInt would turn NULL into 0, and stay null instead. An unparseable
     * expiration is logged and left null.
     */
    private Challenge readFromCursor(Cursor cursor) {
        int i = 0;
        String chId = cursor.getString(i++);
        ChallengeType type = ChallengeType.getFromId(cursor.getInt(i++));
        long creatorId = cursor.getLong(i++);
        String hint = cursor.getString(i++);
        String word = cursor.getString(i++);
        String imageGraphId = cursor.getString(i++);
        String thumbnail_url = cursor.getString(i++);
        String image_url = cursor.getString(i++);
        String sExpiration = cursor.getString(i++);

        Date expiration = null;

        if(sExpiration != null) {
            try {
                expiration = Utility.dbDateFormat.parse(sExpiration);
            } catch (ParseException e) {
                Logger.e("Invalid expiration date" + sExpiration, e);
            }
        }
        boolean completeData = cursor.getInt(i++) == 1;
        Integer misses = cursor.isNull(i) ? null : cursor.getInt(i);
        i++;
        long flags = cursor.getLong(i++);
        Integer likes = cursor.isNull(i) ? null : cursor.getInt(i);
        i++;
        Integer comments = cursor.isNull(i) ? null : cursor.getInt(i);
        i++;
        long createdOn = cursor.getLong(i++);
        long lastUpdate = cursor.getLong(i++);
        boolean liked = cursor.getInt(i++) == 1;

        String creatorName = "";
        String creatorImgUrl = "";
        //optional
        if (i < cursor.getColumnCount()) {
            // skip the creator id (vgn_id)
            i++;
            creatorName = cursor.getString(i++);
            creatorImgUrl = cursor.getString(i++);
        }
        // Argument order follows the Challenge constructor, not the column order above.
        return new Challenge(
                chId,
                creatorId,
                hint,
                word,
                misses,
                imageGraphId,
                thumbnail_url,
                image_url,
                type,
                expiration,
                createdOn,
                lastUpdate,
                completeData,
                creatorName,
                creatorImgUrl,
                new FlagSet(flags),
                comments,
                likes,
                liked
        );
    }

    /**
     * Removes every challenge row; this method does not touch the responder table.
     */
    public void deleteAll() {
        database.delete("challenge", null, null);
    }

    /**
     * Removes only challenges of the given type.
     */
    public void deleteAll(ChallengeType type) {
        database.delete("challenge", "type = ? ", new String[]{String.valueOf(type.getId())});
    }

    /**
     * Builds the list newest first from fetchAll and closes the cursor even when reading a row
     * throws.
     */
    public List<Challenge> findAll(ChallengeType... type) {
        List<Challenge> result = new ArrayList<Challenge>();
        Cursor cursor = null;
        try {
            cursor = fetchAll(type);

            while (cursor.moveToNext()) {
                Challenge ch = readFromCursor(cursor);                
                result.add(ch);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Only the row matching both id and type is changed; creator_id, thumbnail_url and type are
     * not written. If no row matches, nothing happens and nothing is reported.
     */
    public void updateChallenge(Challenge ch) {
        ContentValues values = new ContentValues();
        values.put("image_graph_id", ch.getImageGraphId());
        values.put("image_url", ch.getImageUrl());
        // A null expiration leaves the stored one unchanged.
        if (ch.getExpiration() != null) {
            values.put("expiration", Utility.dbDateFormat.format(ch.getExpiration()));
        }
        values.put("complete_data", ch.isCompleteData());
        values.put("misses", ch.getMisses());
        values.put("likes", ch.getLikes());
        values.put("comments", ch.getComments());
        values.put("flags", ch.getFlags().value());
        values.put("hint", ch.getHint());
        values.put("word", ch.getWord());
        values.put("created_on", ch.getCreatedOn());
        values.put("last_update", ch.getLastUpdate());
        values.put("liked", ch.isLiked());

        database.update("challenge", values, "_id = ? and type = ?", new String[]{String.valueOf(ch.getId()), String.valueOf(ch.getType().getId())});
    }

    /**
     * Deletes only when both id and type match.
     */
    public void delete(String id, ChallengeType type) {
        database.delete("challenge",
                "_id = ? and type = ?",
                new String[]{String.valueOf(id), String.valueOf(type.getId())});        
    }
}
