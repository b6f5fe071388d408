package com.selnevik.chesstactics.board;

import android.app.Activity;
import android.database.Cursor;

import com.selnevik.chesstactics.R;
import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Helpers.TacticDatabase;

import java.util.ArrayList;
import java.util.List;

public class Puzzle {
    public int attempts = 0;
    public int category = 1;
    int lastSelection = -1;
    public Outcome result;
    TacticDatabase database;
    public String fen;
    public boolean hintUsed = false;
    public String id = "";
    public int newUserRating = -1;
    public int oldTacticRating;
    public int oldUserRating;
    public Tactic session;
    public int solvedInMillis = 0;
    int solvedCount = 0;

    public int tacticRatingChange;
    public String type = "";
    public int userRatingChange;

    public enum Outcome {
        SUCCESS, FAIL, CANCEL,
    }

    public Puzzle(Tactic session, TacticDatabase database) {
        this.session = session;
        this.database = database;

        reset();

    }

    public Puzzle(String fen, int category) {
        this.fen = fen;
        this.category = category;
    }

    private void updateRatings(boolean easy) {
        if (easy) {
            this.newUserRating = this.oldUserRating;
            this.tacticRatingChange = 0;
            this.type = "EasyMode";
            return;
        }
        this.newUserRating = EloCalculator.newRating(this.oldUserRating, this.oldTacticRating, successChance(),
                this.solvedCount);
        this.tacticRatingChange = EloCalculator.newRating(this.oldTacticRating, this.oldUserRating, failureChance(),
                this.solvedCount) - this.oldTacticRating;
        DeviceUtils.logOut("RESULT "+result.toString());
        if (isFirstTry() && this.session.flagged) {

            this.newUserRating = this.oldUserRating + 1;
            this.tacticRatingChange = 0;
        } else if (!isFirstTry() && this.session.flagged) {
            this.tacticRatingChange -= 15;
        }
    }

    private void computeUserRatingChange() {
        this.userRatingChange = this.newUserRating - this.oldUserRating;
    }

    public static Puzzle fromCursor(int category, Cursor cursor) {
        Puzzle splay = new Puzzle(cursor.getString(cursor.getColumnIndex("FEN")), category);
        splay.id = cursor.getString(cursor.getColumnIndex("_id"));
        splay.oldUserRating = cursor.getInt(cursor.getColumnIndex("old_user_rating"));
        splay.newUserRating = cursor.getInt(cursor.getColumnIndex("new_user_rating"));
        splay.oldTacticRating = cursor.getInt(cursor.getColumnIndex("old_tactic_rating"));
        splay.tacticRatingChange = cursor.getInt(cursor.getColumnIndex("tactic_rating_change"));
        splay.type = cursor.getString(cursor.getColumnIndex("type"));
        splay.solvedInMillis = cursor.getInt(cursor.getColumnIndex("solved_in_millis"));
        splay.attempts = cursor.getInt(cursor.getColumnIndex("number_attempts"));
        splay.hintUsed = cursor.getInt(cursor.getColumnIndex("hint_used")) == 1;
        splay.result = parseResult(cursor.getString(cursor.getColumnIndex("result")));
        return splay;
    }

    public static Puzzle load(TacticDatabase database, Tactic session, int category) {
        Puzzle splay = new Puzzle(session, database);
        Cursor cursor = database.getPlayCursorForFen(session, category);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        splay.category = category;
        splay.id = cursor.getString(cursor.getColumnIndex("_id"));
        splay.oldUserRating = cursor.getInt(cursor.getColumnIndex("old_user_rating"));
        splay.newUserRating = cursor.getInt(cursor.getColumnIndex("new_user_rating"));
        splay.oldTacticRating = cursor.getInt(cursor.getColumnIndex("old_tactic_rating"));
        splay.tacticRatingChange = cursor.getInt(cursor.getColumnIndex("tactic_rating_change"));
        splay.type = cursor.getString(cursor.getColumnIndex("type"));
        splay.solvedInMillis = cursor.getInt(cursor.getColumnIndex("solved_in_millis"));
        splay.attempts = cursor.getInt(cursor.getColumnIndex("number_attempts"));
        splay.hintUsed = cursor.getInt(cursor.getColumnIndex("hint_used")) == 1;
        splay.result = parseResult(cursor.getString(cursor.getColumnIndex("result")));
        cursor.close();
        return splay;
    }

    // Falls back to a default rating when no usable previous rating is stored.
    private void initUserRating() {
        this.oldUserRating = this.database.getLastNewUserRating(this.category);
        if (this.oldUserRating <= 100) {
            if (this.solvedCount < 5) {
                this.oldUserRating = 1200;
            } else {
                this.oldUserRating = 100;
            }
        }
    }

    public static List<Puzzle> loadAll(int category, TacticDatabase database) {
        List<Puzzle> result = new ArrayList();
        Cursor cursor = database.getUnsentPlays(category, 1);
        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                result.add(fromCursor(category, cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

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

    public void recordAttemptFrom(int moveIndex) {
        if (moveIndex != this.lastSelection) {
            this.attempts++;
        }
    }

    public void setLastSelection(int lastSelection) {
        this.lastSelection = lastSelection;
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

    public Tactic findNextNode(Tactic session) {
        String fen;
        if (session != null) {
            fen = this.database.getFenBefore(this.category,
                    this.database.getLastPlayTimestamp(this.category, session));
        } else {
            fen = this.database.getLastFenForUser(this.category);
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

    public String formatRatingChange(Activity activity, boolean easyMode) {
        int change = computeRatingChange(easyMode);
        String result = change > 0 ? "+" + Integer.toString(change)
                : (change < 0 ? Integer.toString(change) : "+0");
        if (this.session != null && this.session.flagged) {
            result = result + " (";
            result = result + activity.getString(R.string.RepeatAbbreviated);
            result = result + ")";
        }
        return result;
    }

    public int getTacticRatingChange() {
        return this.tacticRatingChange;
    }


    public void saveFailureWithoutWin(boolean easy) {
        this.result = Outcome.FAIL;
        updateRatings(easy);
        computeUserRatingChange();
        this.database.insertAttempt(this);
    }

    public void reset() {
        if (this.session != null) {
            this.fen = this.session.fen;
            this.oldTacticRating = (this.session.rating != 0) ? this.session.rating : 1400;
        } else {
            this.oldTacticRating = 1400;
        }
        this.attempts = 0;
        this.solvedCount = this.database.countPlaysByUser(this.category);
        initUserRating();
    }

    public boolean hasSavedGame(Tactic session) {
        boolean z = false;
        if (session == null) {
            if (this.database.countPlaysByUser(this.category) > 0) {
                z = true;
            }
            return z;
        }
        long lastPlayTimestamp = this.database.getLastPlayTimestamp(this.category, session);
        if (lastPlayTimestamp == -1) {
            return false;
        }
        String fenBefore = this.database.getFenBefore(this.category, lastPlayTimestamp);
        if (DeviceUtils.isNotEmpty(fenBefore)) {
            z = true;
        }
        return z;
    }

    public void saveFailed(boolean easy) {
        this.result = Outcome.FAIL;
        updateRatings(easy);
        computeUserRatingChange();
        this.database.insertAttempt(this);
    }

    public void setSolvedInMillis(int solvedInMillis) {
        this.solvedInMillis = solvedInMillis;
    }

    public void saveSuccess(boolean easy) {

        this.result = Outcome.SUCCESS;
        updateRatings(easy);
        computeUserRatingChange();
        this.database.insertAttempt(this);
    }

    public boolean isFirstTry() {
        if (this.result ==  Outcome.FAIL) {
            return  false;
        }
        return this.attempts <= 1;
    }
}
