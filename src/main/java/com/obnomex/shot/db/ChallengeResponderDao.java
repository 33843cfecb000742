/*
 * Keeps the responders of each challenge in the SQLite responder table, each row holding a
 * challenge id, a user id, a misses count and a won flag. The singleton works like ChallengeDao's:
 * init creates it from the shared RiddlePicDB and getInstance returns it, or null before init. A
 * null misses marks a responder who has not finished yet. The three count queries split responders
 * into winners, losers and pending on that basis. Column names are taken from
 * RiddlePicDB.TABLE_RESPONDERS_COLUMNS, where indices 0 to 3 are used for challenge id, user id,
 * misses and won.
 */
package com.obnomex.shot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obnomex.shot.model.ChallengeResponder;

import java.util.ArrayList;
import java.util.List;

public class ChallengeResponderDao {


    /**
     * The INNER JOIN drops responders who have no user row. The column order must match mapRow.
     */
    private static final String SELECT_RESPONDERS = "SELECT " +
    		"r.challenge_id, r.user_id, r.misses, r.won, u.name, u.image_url  FROM responder r " +
    		"INNER JOIN user u " +
    		"ON r.user_id = u._id " +
    		" WHERE r.challenge_id = ?";
    
    /**
     * Winners have finished, with misses set, and won is 1; pending responders are never counted.
     */
    private static final String SELECT_WINNER_COUNT = "select count(*) from responder where challenge_id = ? " +
            "AND misses is not null AND won = 1";

    /**
     * Losers have finished with won 0.
     */
    private static final String SELECT_LOSER_COUNT = "select count(*) from responder where challenge_id = ? " +
            " AND misses is not null AND won = 0";
    
    /**
     * Pending counts rows with null misses whatever their won value.
     */
    private static final String SELECT_PENDING = "select count(*) from responder where challenge_id = ? AND misses is null";
    
    private static ChallengeResponderDao instance;

    private SQLiteDatabase database;

    private ChallengeResponderDao(Context context) {
        RiddlePicDB db = RiddlePicDB.getInstance();
        database = db.getWritableDatabase();
    }

    public static void init(Context context) {
        instance = new ChallengeResponderDao(context);
    }

    public static ChallengeResponderDao getInstance() {
        return instance;
    }

    /**
     * Overwrites misses and won for the matching challenge and user pair; a null misses clears the
     * column. No row is inserted when none matches.
     */
    public void updateResponder(ChallengeResponder challengeResponder) {
        ContentValues values = new ContentValues();
        values.put(RiddlePicDB.TABLE_RESPONDERS_COLUMNS[2], challengeResponder.getMisses());
        values.put(RiddlePicDB.TABLE_RESPONDERS_COLUMNS[3], challengeResponder.isWonGame());
        database.update("responder", values, "challenge_id = ? " +
                " and user_id = ?", new String[]{String.valueOf(challengeResponder.getChallengeId()), String.valueOf(challengeResponder.getResponderId())});

    }

    /**
     * A null misses is left out, so the inserted row gets the table's default for that column
     * rather than an explicit value.
     */
    protected ContentValues getResponderContentValues(ChallengeResponder responder) {
        ContentValues values = new ContentValues();
        values.put(RiddlePicDB.TABLE_RESPONDERS_COLUMNS[0], responder.getChallengeId());
        values.put(RiddlePicDB.TABLE_RESPONDERS_COLUMNS[1], responder.getResponderId());
        if (responder.getMisses() != null) {
            values.put(RiddlePicDB.TABLE_RESPONDERS_COLUMNS[2], responder.getMisses());
        }
        values.put(RiddlePicDB.TABLE_RESPONDERS_COLUMNS[3], responder.isWonGame());
        return values;
    }

    /**
     * The whole list is written with replace in one transaction, so the batch is committed
     * together.
     */
    public void insertOrUpdateResponders(List<ChallengeResponder> responders) {
        database.beginTransaction();
        
        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(database, "responder");
        for (ChallengeResponder res : responders) {
            ContentValues values = getResponderContentValues(res);
            helper.replace(values);
        }
        helper.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * The caller owns and must close the returned cursor.
     */
    protected Cursor createRespondersCursor(String challengeId) {
        return database.rawQuery(SELECT_RESPONDERS,new String[]{challengeId});
    }

    public List<ChallengeResponder> findRespondersByChallenge(String challengeId) {
        Cursor cursor = null;
        List<ChallengeResponder> responders = new ArrayList<ChallengeResponder>();
        try {
            cursor = createRespondersCursor(challengeId);
            while (cursor.moveToNext()) {
                ChallengeResponder cr = mapRow(cursor);
                responders.add(cr);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return responders;
    }

    /**
     * misses uses an isNull check so a pending responder stays null instead of reading as 0
     * misses. won is true only for 1.
     */
    private ChallengeResponder mapRow(Cursor cursor) {
        int i = 0;
        String challengeId = cursor.getString(i++);
        long responderId = cursor.getLong(i++);
        Integer misses = cursor.isNull(i) ? null : cursor.getInt(i);
        i++;
        boolean won = cursor.getInt(i++) == 1;
        String name = cursor.getString(i++);
        String imgUrl = cursor.getString(i++);
        
        return new ChallengeResponder(challengeId, responderId, misses, won, name, imgUrl);
    }

    /**
     * For responders with (misses 2, won 1), (misses 0, won 1) and (misses null), this returns 2,
     * countLosers returns 0 and countPending returns 1. COUNT always yields one row, so the 0
     * branch is a fallback.
     */
    public int countWinners(String challengeId) {
        Cursor cursor = database.rawQuery(SELECT_WINNER_COUNT,new String[]{challengeId} );
        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }
    
    public int countLosers(String challengeId) {
        Cursor cursor = database.rawQuery(SELECT_LOSER_COUNT,new String[]{challengeId} );
        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }
    
    public int countPending(String challengeId) {
        Cursor cursor = database.rawQuery(SELECT_PENDING, new String[]{challengeId} );
        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes every responder row for all challenges.
     */
    public void deleteAll() {
        database.delete("responder", null, null);
    }

}
