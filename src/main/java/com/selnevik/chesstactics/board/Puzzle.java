/*
 * Tracks one attempt at a tactic and turns its outcome into rating changes stored through
 * TacticDatabase. A Puzzle built from a Tactic runs reset, which takes the starting FEN and the
 * tactic's rating, counts the user's earlier plays and looks up the user's last rating. Callers
 * then record attempts and hint use, and a save method sets result, computes both rating changes
 * with EloCalculator and inserts the row. Stored plays are read back by load, fromCursor or
 * loadAll, which fill the same fields from cursor columns.
 */
package com.selnevik.chesstactics.board;

import android.app.Activity;
import android.database.Cursor;

import com.selnevik.chesstactics.R;
import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Helpers.TacticDatabase;

import java.util.ArrayList;
import java.util.List;

public class Puzzle {
    /**
     * Counted by recordAttempt and recordAttemptFrom; successChance and isFirstTry treat 0 and 1
     * alike as a first-try solve.
     */
    public int attempts = 0;
    public int userId = 1;
    /**
     * Starts at -1, so a first recordAttemptFrom call with any other index counts.
     */
    int lastMoveIndex = -1;
    public Outcome result;
    TacticDatabase database;
    public String fen;
    public boolean hintUsed = false;
    public String id = "";
    /**
     * Stays -1 until updateRatings or a loader fills it.
     */
    public int newUserRating = -1;
    public int oldTacticRating;
    public int oldUserRating;
    public Tactic tactic;
    public int solvedInSeconds = 0;
    /**
     * Number of the user's stored plays, set in reset; initUserRating and EloCalculator both
     * receive it.
     */
    int playCount = 0;

    public int tacticRatingChange;
    public String type = "";
    public int userRatingChange;

    /**
     * Read back from the result column by name in parseResult.
     */
    public enum Outcome {
        SUCCESS, FAIL, CANCEL,
    }

    public Puzzle(Tactic tactic, TacticDatabase database) {
        this.tactic = tactic;
        this.database = database;

        reset();

    }

    /**
     * Sets neither tactic nor database, so it fits plays read back from storage; methods that
     * reach the database or tactic need a puzzle built from a Tactic.
     */
    public Puzzle(String fen, int userId) {
        this.fen = fen;
        this.userId = userId;
    }

    /**
     * Needs result set first, because successChance reads it and it is logged. Easy mode keeps the
     * old user rating, leaves the tactic rating unchanged and tags the play as EasyMode.
     */
    private void updateRatings(boolean easy) {
        if (easy) {
            this.newUserRating = this.oldUserRating;
            this.tacticRatingChange = 0;
            this.type = "EasyMode";
            return;
        }
        this.newUserRating = EloCalculator.newRating(this.oldUserRating, this.oldTacticRating, successChance(),
                this.playCount);
        // The tactic is rated as the user's opponent, scoring the complement of the user's chance:
        // a first-try solve gives it 0, a two-attempt solve with a hint gives it 0.95.
        this.tacticRatingChange = EloCalculator.newRating(this.oldTacticRating, this.oldUserRating, failureChance(),
                this.playCount) - this.oldTacticRating;
        DeviceUtils.logOut("RESULT "+result.toString());
        // For a flagged tactic, a first-try solve replaces both Elo results, so the user gains
        // exactly 1 and the tactic stays put; any other outcome keeps the user's Elo result and
        // takes a further 15 off the tactic's change.
        if (isFirstTry() && this.tactic.flagged) {

            this.newUserRating = this.oldUserRating + 1;
            this.tacticRatingChange = 0;
        } else if (!isFirstTry() && this.tactic.flagged) {
            this.tacticRatingChange -= 15;
        }
    }

    private void computeUserRatingChange() {
        this.userRatingChange = this.newUserRating - this.oldUserRating;
    }

    /**
     * Reads the row at the cursor's current position and leaves the cursor open and unmoved, so
     * loadAll can advance it.
     */
    public static Puzzle fromCursor(int userId, Cursor cursor) {
        Puzzle play = new Puzzle(cursor.getString(cursor.getColumnIndex("FEN")), userId);
        play.id = cursor.getString(cursor.getColumnIndex("_id"));
        play.oldUserRating = cursor.getInt(cursor.getColumnIndex("old_user_rating"));
        play.newUserRating = cursor.getInt(cursor.getColumnIndex("new_user_rating"));
        play.oldTacticRating = cursor.getInt(cursor.getColumnIndex("old_tactic_rating"));
        play.tacticRatingChange = cursor.getInt(cursor.getColumnIndex("tactic_rating_change"));
        play.type = cursor.getString(cursor.getColumnIndex("type"));
        play.solvedInSeconds = cursor.getInt(cursor.getColumnIndex("solved_in_millis"));
        play.attempts = cursor.getInt(cursor.getColumnIndex("number_attempts"));
        play.hintUsed = cursor.getInt(cursor.getColumnIndex("hint_used")) == 1;
        play.result = parseResult(cursor.getString(cursor.getColumnIndex("result")));
        return play;
    }

    /**
     * Returns null when the user has no stored play for this tactic. The Tactic constructor runs
     * reset first, which queries the database, and the stored columns then overwrite what it set;
     * the cursor is closed on both paths.
     */
    public static Puzzle load(TacticDatabase database, Tactic tactic, int userId) {
        Puzzle play = new Puzzle(tactic, database);
        Cursor cursor = database.getPlayCursorForFen(tactic, userId);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        play.userId = userId;
        play.id = cursor.getString(cursor.getColumnIndex("_id"));
        play.oldUserRating = cursor.getInt(cursor.getColumnIndex("old_user_rating"));
        play.newUserRating = cursor.getInt(cursor.getColumnIndex("new_user_rating"));
        play.oldTacticRating = cursor.getInt(cursor.getColumnIndex("old_tactic_rating"));
        play.tacticRatingChange = cursor.getInt(cursor.getColumnIndex("tactic_rating_change"));
        play.type = cursor.getString(cursor.getColumnIndex("type"));
        play.solvedInSeconds = cursor.getInt(cursor.getColumnIndex("solved_in_millis"));
        play.attempts = cursor.getInt(cursor.getColumnIndex("number_attempts"));
        play.hintUsed = cursor.getInt(cursor.getColumnIndex("hint_used")) == 1;
        play.result = parseResult(cursor.getString(cursor.getColumnIndex("result")));
        cursor.close();
        return play;
    }

    // Falls back to a default rating when no usable previous rating is stored.
    private void initUserRating() {
        // Any stored value at or below 100 counts as unusable: users with fewer than 5 plays start
        // at 1200, others are held at 100. A stored 80 with 3 plays becomes 1200.
        this.oldUserRating = this.database.getLastNewUserRating(this.userId);
        if (this.oldUserRating <= 100) {
            if (this.playCount < 5) {
                this.oldUserRating = 1200;
            } else {
                this.oldUserRating = 100;
            }
        }
    }

    /**
     * Reads from the cursor's current position until it moves past the last row, one Puzzle per
     * row; a null cursor gives an empty list.
     */
    public static List<Puzzle> loadAll(int userId, TacticDatabase database) {
        List<Puzzle> result = new ArrayList();
        Cursor cursor = database.getUnsentPlays(userId, 1);
        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                result.add(fromCursor(userId, cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Empty or unknown names fall back to SUCCESS; valueOf throws for an unknown name, and the
     * exception is caught and printed.
     */
    private static Outcome parseResult(String str) {
        if (DeviceUtils.isNotEmpty(str)) {
            try {
                return Outcome.valueOf(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Outcome.SUCCESS;
    }


    private double failureChance() {
        return 1.0d - successChance();
    }

    /**
     * Score handed to EloCalculator for the user: FAIL gives 0, up to one attempt gives 1, exactly
     * two give 0.1, or 0.05 with a hint, and three or more give 0. The hint lowers the score only
     * at two attempts.
     */
    private double successChance() {
        if (this.result == Outcome.FAIL) {
            return 0.0d;
        }

        if (this.attempts <= 1) {
            return 1.0d;
        }
        if (this.attempts == 2) {
            if (this.hintUsed) {
                return 0.05d;
            }
            return 0.1d;
        }
        return 0.0d;
    }

    public void recordAttempt() {
        this.attempts++;
    }

    /**
     * Counts only when moveIndex differs from lastMoveIndex, which only setLastMoveIndex changes,
     * so repeated calls with the index last stored there add nothing.
     */
    public void recordAttemptFrom(int moveIndex) {
        if (moveIndex != this.lastMoveIndex) {
            this.attempts++;
        }
    }

    public void setLastMoveIndex(int lastMoveIndex) {
        this.lastMoveIndex = lastMoveIndex;
    }

    public String getFen() {
        return this.fen;
    }

    public int getHintUsed() {
        return DeviceUtils.boolToInt(this.hintUsed);
    }

    public int getAttempts() {
        return this.attempts;
    }

    /**
     * With a tactic, looks up the FEN of the user's play before that tactic's last play; without
     * one, the user's last FEN. When isNotEmpty rejects the FEN, returns null without a tactic
     * lookup.
     */
    public Tactic findPreviousTactic(Tactic tactic) {
        String fen;
        if (tactic != null) {
            fen = this.database.getFenBefore(this.userId,
                    this.database.getLastPlayTimestamp(this.userId, tactic));
        } else {
            fen = this.database.getLastFenForUser(this.userId);
        }
        if (DeviceUtils.isNotEmpty(fen)) {
            return this.database.getTacticByFen(fen);
        }
        return null;
    }

    public int computeRatingChange(boolean easyMode) {
        updateRatings(easyMode);
        computeUserRatingChange();
        return this.userRatingChange;
    }

    /**
     * Recomputes ratings on every call, so result must already be set. Positive changes get a plus
     * sign and zero shows as +0: 12 gives +12, -7 gives -7; a flagged tactic adds the
     * abbreviated-repeat string in brackets.
     */
    public String formatRatingChange(Activity activity, boolean easyMode) {
        int change = computeRatingChange(easyMode);
        String result = change > 0 ? "+" + Integer.toString(change)
                : (change < 0 ? Integer.toString(change) : "+0");
        if (this.tactic != null && this.tactic.flagged) {
            result = result + " (";
            result = result + activity.getString(R.string.RepeatAbbreviated);
            result = result + ")";
        }
        return result;
    }

    public int getTacticRatingChange() {
        return this.tacticRatingChange;
    }


    /**
     * Sets FAIL before the rating update because successChance reads result; the difference is
     * taken only after newUserRating is recomputed, and the stored row carries both.
     */
    public void saveFailureWithoutWin(boolean easy) {
        this.result = Outcome.FAIL;
        updateRatings(easy);
        computeUserRatingChange();
        this.database.insertAttempt(this);
    }

    /**
     * Restarts from the tactic's FEN with zero attempts; a tactic rating of 0, or no tactic, uses
     * 1400. Needs database set.
     */
    public void reset() {
        if (this.tactic != null) {
            this.fen = this.tactic.fen;
            this.oldTacticRating = (this.tactic.rating != 0) ? this.tactic.rating : 1400;
        } else {
            this.oldTacticRating = 1400;
        }
        this.attempts = 0;
        // playCount must be loaded before initUserRating, which picks its default from it.
        this.playCount = this.database.countPlaysByUser(this.userId);
        initUserRating();
    }

    /**
     * Without a tactic, any stored play counts. With one, a timestamp of -1 means the tactic was
     * never played; otherwise a FEN must exist for a play before that timestamp.
     */
    public boolean hasSavedGame(Tactic tactic) {
        boolean saved = false;
        if (tactic == null) {
            if (this.database.countPlaysByUser(this.userId) > 0) {
                saved = true;
            }
            return saved;
        }
        long lastPlayTimestamp = this.database.getLastPlayTimestamp(this.userId, tactic);
        if (lastPlayTimestamp == -1) {
            return false;
        }
        String fenBefore = this.database.getFenBefore(this.userId, lastPlayTimestamp);
        if (DeviceUtils.isNotEmpty(fenBefore)) {
            saved = true;
        }
        return saved;
    }

    public void saveFailed(boolean easy) {
        this.result = Outcome.FAIL;
        updateRatings(easy);
        computeUserRatingChange();
        this.database.insertAttempt(this);
    }

    public void setSolvedInSeconds(int solvedInSeconds) {
        this.solvedInSeconds = solvedInSeconds;
    }

    /**
     * Same sequence as the failure saves but with SUCCESS, so successChance then depends on
     * attempts and hint use.
     */
    public void saveSuccess(boolean easy) {

        this.result = Outcome.SUCCESS;
        updateRatings(easy);
        computeUserRatingChange();
        this.database.insertAttempt(this);
    }

    /**
     * A FAIL result is never a first try; otherwise zero or one attempts count.
     */
    public boolean isFirstTry() {
        if (this.result ==  Outcome.FAIL) {
            return  false;
        }
        return this.attempts <= 1;
    }
}
