/*
 * Wraps the app's SQLite store of chess tactics, the user's play attempts and opening-training
 * data, with one shared SQLiteOpenHelper per process. Callers construct a TacticDatabase, call
 * open() to get the writable connection in db, then use the query, count, insert and update
 * methods, and finally close(). Tactic rows are filtered mostly by the text columns flags and
 * localStatus and by rating, and random picks use ORDER BY RANDOM() LIMIT 1. Play rows are written
 * with sentToServer = 0 by insertAttempt, read back by getUnsentPlays, and set to 1 by
 * markPlaySentToServer. Update methods set the row's timestamp column to the current time.
 */
package com.selnevik.chesstactics.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.MoveHistory;
import com.selnevik.chesstactics.board.Piece;
import com.selnevik.chesstactics.board.Puzzle;
import com.selnevik.chesstactics.board.Tactic;

import java.util.List;

public class TacticDatabase {

    /**
     * Static, so it is shared by all instances; open() sets it to the helper it used.
     */
    private static DatabaseHelper lastOpenedHelper;

    /**
     * Must be called before any query, insert or update, because those methods use db without a
     * null check; returns this so construction and opening can be chained.
     */
    public TacticDatabase open() {

        // The helper is a process-wide singleton, so every instance gets the same helper; context
        // here is already the application context set by the constructor.
        DatabaseHelper helper = getHelper(context);
        lastOpenedHelper = helper;
        db = helper.getWritableDatabase();

        return this;
    }


    /**
     * Projection for tactic queries; repairTacticFens reads positions 0, 1 and 4 by index (_id,
     * FEN, cloudID), so reordering this array changes what it reads.
     */
    static final  String[] TACTIC_COLUMNS = new String[]{
            "_id",
            "FEN",
            "tacticLine",
            "mainLine",

            "cloudID",
            "altMoves",
            "oppMove",
            "numberOfMoves",
            "numberOfCaptures",
            "flags",
            "isMate",
            "rating",
            "status",
            "timesPlayed",
            "timesSuccess",
            "localStatus",
            "timestamp",
            "variations",
            "avgSolvedInSeconds"};

    /**
     * Creates the database file named "data" at schema version 1; SQLiteOpenHelper calls onCreate
     * only when that file does not exist yet.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "data", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All four CREATE statements use IF NOT EXISTS, so running them against an existing
            // table does nothing.
            createTacticsTable(db);

            createPlayTable(db);
            createOpeningMovesTable(db);
            createOpeningsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Columns rating, timesPlayed and similar are declared integer, while flags, status,
         * isMate and localStatus are text that the filters below compare against literals such as
         * 'BAD', 'new' and 'checked'.
         */
        private void createTacticsTable(SQLiteDatabase db) {
            final String CREATE_TACTICS_QUERY = "CREATE TABLE IF NOT EXISTS tactics ("
                    + "_id integer primary key autoincrement, FEN text, "
                    + "tacticLine text, mainLine text, "
                    + "altMoves text, flags text, numberOfMoves"
                    + " integer, numberOfCaptures integer, status text, "
                    + "isMate text, cloudID integer, "
                    + "rating integer, timesPlayed integer, "
                    + "timesSuccess integer, avgSolvedInSeconds integer, "
                    + "localStatus text, oppMove text, "
                    + "variations text, timestamp integer);";

            db.execSQL(CREATE_TACTICS_QUERY);
        }

        private void createPlayTable(SQLiteDatabase db) {
            // One row per attempt; cloudID here holds the tactic's cloud id, which links a play to
            // a tactics row rather than to the play's own _id.
            final String CREATE_PLAY_QUERY = "CREATE TABLE IF NOT EXISTS play ("
                    + "_id integer primary key autoincrement, "
                    + "FEN text, "
                    + "cloudID"/* tactic ID */ + " integer, "
                    + "userID text, "
                    + "result text, "
                    + "type text, "
                    + "tactic_rating_change integer, "
                    + "new_user_rating integer, "
                    + "old_tactic_rating integer, "
                    + "old_user_rating integer, "
                    + "number_attempts integer, "
                    + "sentToServer integer, "
                    + "hint_used integer, "
                    + "solved_in_millis integer, "
                    + "timestamp integer);";

            db.execSQL(CREATE_PLAY_QUERY);
        }

        private void createOpeningMovesTable(SQLiteDatabase db) {
            String createOpeningMovesTrained = "CREATE TABLE IF NOT EXISTS openingMovesTrained ("
                    + "_id integer primary key autoincrement, "
                    + "cloudID integer, "
                    + "computerColor text, "
                    + "position text, "
                    + "move text, "
                    + "nrTimesTrained integer, "
                    + "nextTrainingDate integer, "
                    + "timestamp integer);";
            db.execSQL(createOpeningMovesTrained);
        }

        private void createOpeningsTable(SQLiteDatabase db) {
            // FEN is the primary key, so each position can be stored only once in this table.
            String createGameMoves = "CREATE TABLE IF NOT EXISTS openings ("
                    + "FEN text primary key, "
                    + "moves integer);";
            db.execSQL(createGameMoves);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }

    }

    /**
     * Set by open() and closed by close(); null until open() has been called.
     */
    private SQLiteDatabase db;

    private Context context;

    /**
     * Lazily created by getHelper under the class lock, so concurrent first calls still produce
     * one helper.
     */
    private static DatabaseHelper sHelper;

    /**
     * Projection for the cursors returned by getPlayCursorForFen, getRecentPlays and
     * getUnsentPlays; callers read those cursors by these column names or positions.
     */
    static final  String[] PLAY_COLUMNS = new String[]{
            "_id",
            "FEN",
            "result",
            "old_tactic_rating",
            "cloudID",
            "old_user_rating",
            "tactic_rating_change",
            "new_user_rating",
            "number_attempts",
            "hint_used",
            "solved_in_millis",
            "type",
            "sentToServer",
            "timestamp"};

    public TacticDatabase(Context context) {
        // Keeps the application context rather than the caller's, so the helper created from it
        // does not hold a reference to a short-lived component.
        this.context = context.getApplicationContext();
    }

    /**
     * The context passed by the first caller is the one the helper keeps; later calls ignore their
     * argument.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (sHelper == null) {
            sHelper = new DatabaseHelper(context);
        }
        return sHelper;
    }

    /**
     * Marks each puzzle's play row by its id and ignores whether each update matched a row.
     */
    public void markPlaysSentToServer(List<Puzzle> plays) {
        for (Puzzle p : plays) {
            markPlaySentToServer(p.id);
        }
    }

    /**
     * Setting sentToServer to 1 removes the row from the result of getUnsentPlays, which filters
     * on sentToServer = 0.
     */
    public boolean markPlaySentToServer(String idPlay) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("sentToServer", 1);
        args.put("timestamp", curtime);
        return (this.db.update("play", args, "_id =?",
                new String[]{idPlay}) > 0);

    }

    /**
     * Like the other single-column updates below, matches by local _id and returns true when at
     * least one row changed, false when no row has that id.
     */
    public boolean updateAltMoves(String altMoves, String id) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("altMoves", altMoves);
        args.put("timestamp", curtime);
        return (this.db.update("tactics", args, "_id =?",
                new String[]{id}) > 0);

    }

    public boolean updateFen(String fen, String id) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("FEN", fen);
        args.put("timestamp", curtime);
        return (this.db.update("tactics", args, "_id =?",
                new String[]{id}) > 0);

    }

    public boolean updateFlags(String flags, String id) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("flags", flags);
        args.put("timestamp", curtime);
        return (this.db.update("tactics", args, "_id =?",
                new String[]{id}) > 0);

    }

    public boolean updateTacticLine(String tacticline, String id) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("tacticLine", tacticline);
        args.put("timestamp", curtime);
        return (this.db.update("tactics", args, "_id =?",
                new String[]{id}) > 0);

    }

    public boolean updateLocalStatus(String status, String id) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("localStatus", status);
        args.put("timestamp", curtime);
        return (this.db.update("tactics", args, "_id =?",
                new String[]{id}) > 0);
    }

    public boolean updateOppMove(String oppMove, String id) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("oppMove", oppMove);
        args.put("timestamp", curtime);
        return (this.db.update("tactics", args, "_id =?",
                new String[]{id}) > 0);
    }

    /**
     * Matches on cloudID instead of _id, so every local row sharing that cloud id gets the new
     * rating.
     */
    public boolean updateRatingByCloudId(int rating, String cloudId) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("rating", rating);
        args.put("timestamp", curtime);
        return (this.db.update("tactics", args, "cloudID =?",
                new String[]{cloudId}) > 0);
    }

    public boolean updateRatingById(int rating, String id) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("rating", rating);
        args.put("timestamp", curtime);
        return (this.db.update("tactics", args, "_id =?",
                new String[]{id}) > 0);
    }

    /**
     * Runs the same two CREATE statements as the helper's onCreate on the open connection; IF NOT
     * EXISTS makes it a no-op when the tables already exist.
     */
    public void createOpeningTables() {
        String createOpeningMovesTrained = "CREATE TABLE IF NOT EXISTS openingMovesTrained ("
                + "_id integer primary key autoincrement, "
                + "cloudID integer, "
                + "computerColor text, "
                + "position text, "
                + "move text, "
                + "nrTimesTrained integer, "
                + "nextTrainingDate integer, "
                + "timestamp integer);";
        db.execSQL(createOpeningMovesTrained);

        String createGameMoves = "CREATE TABLE IF NOT EXISTS openings ("
                + "FEN text primary key, "
                + "moves integer);";
        db.execSQL(createGameMoves);

    }

    /**
     * Only the row count is used, so the query projects just _id.
     */
    public boolean hasTacticWithCloudId(String cloudId) {
        boolean result = false;
        final Cursor cur = db.query("tactics", new String[]{
                        "_id"
                },
                "cloudID = ?", new String[]{cloudId}, null, null, null);
        if (cur != null) {
            result = (cur.getCount() > 0);
            cur.close();
        }

        return result;
    }

    public boolean hasTacticWithFen(String fen) {
        boolean result = false;
        final Cursor cur = db.query("tactics", new String[]{
                        "_id"
                },
                "FEN = ?", new String[]{fen}, null, null, null);
        if (cur != null) {
            result = (cur.getCount() > 0);
            cur.close();
        }

        return result;
    }

    /**
     * The column is added without a declared type; SQLite rejects the ALTER when the column
     * already exists, as it does in a table built by createTacticsTable, and the method then
     * returns false.
     */
    public boolean addAvgSolvedColumn() {
        try {
            db.execSQL("ALTER TABLE tactics ADD COLUMN avgSolvedInSeconds");
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getDatabasePath() {
        if (db != null) {
            return db.getPath();
        }
        return null;
    }

    /**
     * The helper is shared, and SQLiteOpenHelper hands out its cached connection while it is open,
     * so closing here can affect other instances opened through the same helper.
     */
    public TacticDatabase close() {
        if (db != null)
            this.db.close();
        return this;
    }

    /**
     * Walks unrated tactics (rating 0 or below) in cloudID order and, where a king and rook still
     * stand on their start squares but the FEN lacks that castling right, rewrites the FEN through
     * a background TacticUpdateTask.
     */
    public void repairTacticFens (Context c) {

        MoveHistory moves = new MoveHistory();
        CloudSync cSync = new CloudSync(c, this);

        DeviceUtils.logOut("//////////////////////////////debugTactics");
        // In SQL a comparison with NULL is not true, so rows whose flags is NULL are left out by
        // this filter as well as rows flagged BAD or BUG.
        String selection = "flags!='BAD' AND flags!='BUG'";

        final Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                selection, new String[]{}, null, null, "cloudID ASC", "500000");
        if (cur != null) {
            cur.moveToFirst();
            DeviceUtils.logOut("COUNT " + cur.getCount());
            while (!cur.isAfterLast()) {
                String idTactic = cur.getString(0);
                String fen = cur.getString(1);
                String cloudId = cur.getString(4);

                // getInt on a NULL rating yields 0 in practice for Android cursors, which this
                // rating <= 0 test then treats as unrated.
                int rating = cur.getInt(cur.getColumnIndex("rating"));
                if (rating <= 0) {
                    DeviceUtils.logOut("_________________FEN " + fen);
                    DeviceUtils.logOut("cloudID " + cloudId);

                    if (!DeviceUtils.isNotEmpty(fen)) {
                        DeviceUtils.logOut("FEN IS NULL");
                    } else {

                        // Set castling rights where king and rook still stand on their start squares
                        boolean changeWhiteCastling = false;
                        boolean changeBlackCastling = false;
                        // Example: a FEN with a white king on e1, a white rook on h1 and no K
                        // castling right gets whiteKingsideCastling set to true and
                        // changeWhiteCastling marked, so the row is rewritten below.
                        Board b = new Board();
                        b.loadFen(fen);
                        Piece p ;
                        p = b.getPieceAt("e1");
                        if (p!=null && p.isKing() && p.isWhite()) {
                            if (!b.whiteKingsideCastling) {
                                p = b.getPieceAt("h1");
                                if (p!=null && p.isRook() && p.isWhite()) {
                                    b.whiteKingsideCastling = true;
                                    changeWhiteCastling = true;
                                }
                            }

                            if (!b.whiteQueensideCastling) {
                                p = b.getPieceAt("a1");
                                if (p!=null && p.isRook() && p.isWhite()) {
                                    b.whiteQueensideCastling = true;
                                    changeWhiteCastling = true;
                                }
                            }
                        }
                        p = b.getPieceAt("e8");
                        // Same checks for black: king on e8, rooks on h8 and a8.
                        if (p!=null &&p.isKing() && p.isBlack()) {
                            if (!b.blackKingsideCastling) {
                                p = b.getPieceAt("h8");
                                if (p!=null &&p.isRook() && p.isBlack()) {
                                    b.blackKingsideCastling = true;
                                    changeBlackCastling = true;
                                }
                            }

                            if (!b.blackQueensideCastling) {
                                p = b.getPieceAt("a8");
                                if (p!=null &&p.isRook() && p.isBlack()) {
                                    b.blackQueensideCastling = true;
                                    changeBlackCastling = true;
                                }
                            }
                        }


                        if (changeWhiteCastling || changeBlackCastling) {

                            // The shared MoveHistory is empty, so the FEN is produced from the
                            // board state alone.
                            String modifiedFen = b.toFen(moves, true);
                            DeviceUtils.logOut("MOD_FEN " + modifiedFen);
                            Tactic tac = new Tactic();
                            tac.fen = modifiedFen;
                            tac.cloudId = cloudId;
                            if (DeviceUtils.isNotEmpty(modifiedFen)) {
                                // Only fen and cloudId are set on the Tactic; the task also
                                // receives the local row id idTactic.
                                TacticUpdateTask tacTask = new TacticUpdateTask(this, cSync, tac, idTactic);
                                DeviceUtils.runInBackground(tacTask);
                            }
                            try {
                                // Blocks the calling thread 1.5 s for each rewritten tactic, so
                                // 100 changed rows take at least 150 s before the method returns.
                                Thread.sleep(1500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
                cur.moveToNext();
            }
            cur.close();
        }
    }

    /**
     * Counts by materialising a cursor over all matching rows and reading its size.
     */
    public int countNewUnsolvedTactics() {
        int count = 0;
        Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "localStatus= 'new' AND flags!='BAD' AND flags!='BUG' ",
                new String[]{}, null, null, null);

        if (cur != null) {
            count = cur.getCount();
            cur.close();
        }

        return count;
    }

    /**
     * Returns null when no tactic meets the rule or when the chosen cloud id has no row in
     * tactics.
     */
    public Tactic fetchRandomIncorrectTactic() {
        // Tactics that were failed at least once and never solved
        String rawQuery = "SELECT  cloudID," +
                "  sum(CASE WHEN result='SUCCESS' THEN 1 ELSE 0 END) as cnt_succ," +
                "  sum(CASE WHEN result='FAIL' THEN 1 ELSE 0 END)" +
                "    as cnt_fail " +
                " FROM play" +
                " GROUP BY cloudID" +
                "  HAVING cnt_fail > 0 and cnt_succ = 0 ORDER BY RANDOM() LIMIT 1";
        final Cursor c = db.rawQuery(rawQuery, null);

        Tactic tac = null;

        if (c != null) {
            DeviceUtils.logOut("loadIncorrectTactic");
            if (c.getCount()>0) {
                c.moveToFirst();
                // cloudID is read as a long and turned back into a string because
                // getTacticByCloudId binds its argument as text.
                long cloudID = c.getLong(c.getColumnIndex("cloudID"));
                tac = getTacticByCloudId(Long.toString(cloudID));
            }
            c.close();
        }
        return tac;

    }

    /**
     * Composite index whose column order status, flags, rating serves filters that constrain
     * status first.
     */
    public void createTacticsIndex () {
        String rawQuery = "CREATE INDEX IF NOT EXISTS  iTacticsA " +
                "ON tactics (" +
                "status" +
                ", flags" +
                ", rating" +
                ")";
        db.execSQL(rawQuery);
    }

    /**
     * Picks one new tactic with no usable rating; the four rating tests cover an empty string,
     * NULL, and zero stored either as text or as a number.
     */
    public Tactic fetchRandomUnratedTactic() {
        final Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "( rating = ''" +
                        " OR rating IS NULL" +
                        " OR rating = '0'" +
                        " OR rating = 0) AND " +
                        "flags != 'BAD'" +
                        " AND flags NOT LIKE '%BAD%'" +
                        " AND flags != 'hanging_piece'" +
                        " AND localStatus = 'new'",
                new String[]{}, null, null, "RANDOM() LIMIT 1");

        if (cur != null) {
            // moveToFirst on an empty cursor just returns false, so calling it before the count
            // check is harmless; Tactic.fromCursor then reads the first row.
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                Tactic tac = Tactic.fromCursor(cur);
                cur.close();
                return tac;
            } else {
                Log.d("", "fetchRandomTactic UNRATED CURSOR COUNT ZERO");
                cur.close();

            }
        }

        return null;
    }

    /**
     * Selects a rated tactic whose localStatus is anything but 'checked'; a NULL localStatus fails
     * the != test and is not picked.
     */
    public Tactic fetchRandomUncheckedTactic() {
        final Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "localStatus != 'checked' AND " +
                "flags!='BAD' AND " +
                "flags!='BUG' AND " +
                "rating > 0", new String[] {}, null, null, "RANDOM() LIMIT 1");

        if (cur != null) {
            cur.moveToFirst();
            DeviceUtils.logOut("fetchRandomTactic_NotSanityChecked " + cur.getCount());
            if (cur.getCount() > 0) {
                Tactic tac = Tactic.fromCursor(cur);
                cur.close();
                return tac;
            } else {
                Log.d("", "fetchRandomTactic_statusNew CURSOR COUNT ZERO");
                cur.close();

            }
        }

        return null;
    }

    /**
     * Both bounds are exclusive: with minRating 1200 and maxRating 1400, ratings 1201 to 1399
     * qualify and 1200 or 1400 do not.
     */
    public Tactic fetchRandomTacticInRatingRange(int minRating, int maxRating) {

        final Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "flags!='BAD' AND " +
                        "flags!='BUG' AND " +
                        "rating > ? AND rating < ? ",
                new String[] { Integer.toString(minRating), Integer.toString(maxRating)} , null, null, "RANDOM() LIMIT 1");

        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {

                Tactic tac = Tactic.fromCursor(cur);
                cur.close();
                return tac;
            } else {
                Log.d("", "fetchRandomTactic_statusNew CURSOR COUNT ZERO");
                cur.close();
            }
        }

        return null;
    }

    /**
     * Unlike the other range pickers, requires flags to equal exactly 'nice', so a row with
     * several flags in one string is not chosen.
     */
    public Tactic fetchRandomNiceTacticInRange(int minRating, int maxRating) {
        final Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "localStatus= 'new' AND " +
                "flags = 'nice' AND " +
                "rating > ? AND rating < ?",
                new String[] { Integer.toString(minRating), Integer.toString(maxRating)} , null, null, "RANDOM() LIMIT 1");

        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {

                Tactic tac = Tactic.fromCursor(cur);
                cur.close();
                return tac;
            } else {
                Log.d("", "fetchRandomTactic_statusNew CURSOR COUNT ZERO");
                cur.close();
            }
        }

        return null;
    }

    /**
     * Same exclusive range as fetchRandomTacticInRatingRange, restricted to tactics still marked
     * 'new'.
     */
    public Tactic fetchRandomNewTacticInRange(int minRating, int maxRating) {
        final Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "localStatus= 'new' AND " +
                        "flags!='BAD' AND " +
                        "flags!='BUG' AND " +
                        "rating > ? AND rating < ? ",
                new String[] { Integer.toString(minRating), Integer.toString(maxRating)} , null, null, "RANDOM() LIMIT 1");

        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {

                Tactic tac = Tactic.fromCursor(cur);
                cur.close();
                return tac;
            } else {
                Log.d("", "fetchRandomTactic_statusNew CURSOR COUNT ZERO");
                cur.close();
            }
        }

        return null;
    }

    /**
     * No filter, so flagged tactics can be returned too.
     */
    public Tactic fetchRandomTactic() {
        final Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                null, new String[] {}, null, null, "RANDOM() LIMIT 1");

        if (cur != null) {

            cur.moveToFirst();
            if (cur.getCount() > 0) {
                Tactic tac = Tactic.fromCursor(cur);
                cur.close();
                return tac;
            } else {
                Log.d("", "fetchRandomTactic_statusNew CURSOR COUNT ZERO");
                cur.close();
            }
        }

        return null;
    }

    /**
     * If several rows share the cloud id, the first row the query returns is used.
     */
    public Tactic getTacticByCloudId(String cloudId) {
        final Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "cloudID=?" , new String[] { cloudId }, null, null, null);

        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                Tactic tac = Tactic.fromCursor(cur);
                cur.close();
                return tac;
            } else {
                cur.close();
            }
        }

        return null;
    }

    public Tactic getTacticByFen(String fen) {
        final Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "FEN=?" , new String[] { fen }, null, null, null);

        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                Tactic tac = Tactic.fromCursor(cur);
                cur.close();
                return tac;
            } else {
                cur.close();
            }
        }

        return null;
    }

    /**
     * Counts every play row for the user; the projected column only keeps the cursor narrow.
     */
    public int countPlaysByUser(int userId) {
         int count = 0;
        Cursor cur = db.query("play", new String[] { "new_user_rating" },
                "userID=?", new String[] { Integer.toString(userId) }, null, null, null);

        if (cur != null) {

            cur.moveToFirst();
            count = cur.getCount();
            cur.close();
        }

        return count;
    }

    /**
     * Grouping by FEN leaves one row per distinct position, so the cursor size is the number of
     * different puzzles the user has played.
     */
    public int countDistinctFensForUser(int userId) {
        int count = 0;
        Cursor cur = db.query("play", new String[] { "FEN" },
                "userID=?", new String[] { Integer.toString(userId) }, "FEN", null, "_id ASC", null);

        if (cur != null) {

            cur.moveToFirst();

            count = cur.getCount();
            cur.close();
        }

        return count;
    }

    /**
     * Reads the newest play by _id, not by timestamp; returns -1 when the user has no plays.
     */
    public int getLastNewUserRating(int userId) {
        int rating = -1;
        Cursor cur = db.query("play", new String[] { "new_user_rating" },
                "userID=?", new String[] { Integer.toString(userId) }, null, null, "_id DESC", "1");

        if (cur != null) {

            cur.moveToFirst();

            if (cur.getCount() > 0) {
                rating = cur.getInt(0);
            }
            cur.close();
        }

        return rating;
    }

    public int countCheckedTactics() {
        int count = 0;

        Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "localStatus = 'checked' AND " +
                "flags!= 'BAD' AND " +
                "rating > 0", new String[]{}, null, null, null);

        if (cur != null) {
            cur.moveToFirst();

            count = cur.getCount();
            cur.close();
        }

        return count;
    }

    /**
     * Rows with a NULL flags value fail the != tests and are not counted.
     */
    public int countNonBadTactics() {
        int count = 0;

        Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "flags != 'BAD' AND " +
                        "flags != 'hanging_piece' AND " +
                        "flags != 'BUG'", new String[]{}, null, null, null);

        if (cur != null) {
            cur.moveToFirst();

            count = cur.getCount();
            cur.close();
        }

        return count;
    }

    /**
     * Unlike fetchRandomUnratedTactic, this filter has no numeric rating = 0 test, only '', NULL
     * and '0'.
     */
    public int countUnratedTactics() {
        int count = 0;

        Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "flags!= 'BAD' AND " +
                        "(rating = ''" +
                        " OR rating IS NULL" +
                        " OR rating = '0' )", new String[]{}, null, null, null);

        if (cur != null) {
            cur.moveToFirst();
            count = cur.getCount();
            cur.close();
        }

        return count;
    }

    public int countDoneTactics() {
        int count = 0;

        Cursor cur = db.query("tactics", TACTIC_COLUMNS,
                "localStatus = 'done'", new String[]{}, null, null, null);

        if (cur != null) {
            cur.moveToFirst();

            count = cur.getCount();
            cur.close();
        }

        return count;
    }

    /**
     * Returns the user's earliest play of this position as an open cursor already on its first
     * row; the caller must close it.
     */
    public Cursor getPlayCursorForFen(Tactic tac, int userId) {
        Cursor cur = db.query("play", PLAY_COLUMNS,
                "userID=? AND FEN = ?",
                new String[] { Integer.toString(userId), tac.fen }, null, null, "timestamp ASC", "1");

        if (cur != null)
            cur.moveToFirst();

        return cur;
    }

    /**
     * Position is the 1-based index of the tactic's FEN in the user's distinct played FENs; for
     * FENs A, B, C and tac.fen B it returns 2, if the FEN is absent it returns the number of
     * distinct FENs, and with no plays it returns 0.
     */
    public int getPlayPosition(int userId, Tactic tac) {
        int position = 0;
        Cursor cur = db.query(true, "play", new String[] { "FEN" },
                "userID=?", new String[] { Integer.toString(userId) }, null, null, "_id ASC", null);

        if (cur != null) {
            cur.moveToFirst();

            if (cur.getCount() > 0) {
                while (!cur.isAfterLast()) {
                    position++;
                    String fen = cur.getString(0);
                    if (fen.equals(tac.fen)) {
                        break;
                    }
                    cur.moveToNext();
                }
            }

            cur.close();
        }

        return position;
    }

    /**
     * Latest play of this position for the user by _id; -1 when there is none.
     */
    public long getLastPlayTimestamp(int userId, Tactic tac) {
        long timestamp = -1;

        Cursor cur = db.query("play", new String[] { "timestamp" },
                "userID=? AND FEN  = ?",
                new String[] { Integer.toString(userId), tac.fen }, null, null, "_id DESC", "1");

        if (cur != null) {
            cur.moveToFirst();

            if (cur.getCount() > 0) {
                timestamp = cur.getLong(0);
            }

            cur.close();
        }

        return timestamp;
    }

    /**
     * Newest plays first, at most limit rows; the returned cursor is on its first row and must be
     * closed by the caller.
     */
    public Cursor getRecentPlays(int userId, int limit, boolean hasEasyMode) {
        String filter = "userID=? ";

        if (!hasEasyMode) {
            // Without easy mode, plays of type 'EasyMode' are dropped, and so are rows whose type
            // is NULL because the != test is not true for them.
            filter += " AND type!= 'EasyMode'";
        }

        Cursor cur = db.query("play", PLAY_COLUMNS,
                filter, new String[] { Integer.toString(userId) }, null, null, "timestamp DESC", Integer.toString(limit));

        if (cur != null)
            cur.moveToFirst();

        return cur;
    }

    /**
     * afterId is compared with the play's cloudID (the tactic's cloud id), not with the play's
     * _id.
     */
    public Cursor getUnsentPlays(int userId, int afterId) {
        Cursor cur = db.query("play", PLAY_COLUMNS,
                "userID=? AND cloudID > ? AND sentToServer = 0",
                new String[]{Integer.toString(userId), Integer.toString(afterId)}, null, null, null);

        if (cur != null)
            cur.moveToFirst();

        return cur;
    }

    /**
     * Most recent play strictly before ts; returns an empty string when none exists.
     */
    public String getFenBefore(int userId, long ts) {
        String fen = "";

        Cursor cur = db.query("play", new String[] { "FEN", "timestamp" },
                "userID=? AND timestamp < ?",
                new String[] { Integer.toString(userId), Long.toString(ts) }, null, null, "timestamp DESC", "1");

        if (cur != null) {
            cur.moveToFirst();

            if (cur.getCount() > 0) {
                fen = cur.getString(0);
            }

            cur.close();
        }

        return fen;
    }

    public String getLastFenForUser(int userId) {
        String fen = "";

        Cursor cur = db.query("play", new String[] { "FEN" },
                "userID=?", new String[] { Integer.toString(userId) }, null, null, "_id DESC", "1");

        if (cur != null) {
            cur.moveToFirst();

            if (cur.getCount() > 0) {
                fen = cur.getString(0);
            }

            cur.close();
        }

        return fen;
    }

    /**
     * Returns the local _id as text, or an empty string when no row matches or the value is NULL.
     */
    public String getIdByCloudId(String cloudId) {
        String id = "";

        Cursor cur = db.query("tactics", new String[] { "_id" },
                "cloudID=?", new String[]{cloudId}, null, null, null);

        if (cur != null) {
            cur.moveToFirst();

            if (cur.getCount() > 0) {
                id = cur.getString(cur.getColumnIndex("_id"));
            }

            cur.close();
        }

        if (id == null) {
            id = "";
        }
        return id;
    }

    public String getIdByFen(String fen) {
        String id = "";

        Cursor cur = db.query("tactics", new String[] { "_id" },
                "FEN=?", new String[]{fen}, null, null, null);

        if (cur != null) {
            cur.moveToFirst();

            if (cur.getCount() > 0) {
                id = cur.getString(cur.getColumnIndex("_id"));
            }

            cur.close();
        }

        if (id == null) {
            id = "";
        }
        return id;
    }

    /**
     * An aggregate query returns one row even for an empty table, so the count check passes and
     * result comes from that row.
     */
    public long getMaxCloudId() {
        long result = 0;
        final Cursor cur = db.rawQuery("SELECT max(cloudID) FROM tactics", null);
        if (cur != null) {
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                result = cur.getLong(0);
            }
            cur.close();
        }
        return result;
    }

    /**
     * Walks to the closest lower cloud id, skipping tactics flagged exactly 'nice'; falls back to
     * "1" when nothing lower exists.
     */
    public String getPreviousCloudId(String cloudId) {

        String id = "1";
        final Cursor c = db.query("tactics", new String[]{"cloudID"},
                "flags!='nice' AND cloudID < ?",
                new String[]{cloudId}, null, null, "cloudID" +
                " DESC");
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                id = c
                        .getString(c.getColumnIndex("cloudID"));
            }
            c.close();
        }
        if (id == null) {
            id = "1";
        }
        return id;
    }

    /**
     * Stores a finished attempt with sentToServer = 0 so getUnsentPlays picks it up;
     * SQLiteDatabase.insert returns the new row id, or -1 on failure.
     */
    public long insertAttempt(Puzzle puzzle) {
        long curtime = System.currentTimeMillis();
        ContentValues args = new ContentValues();
        args.put("FEN", puzzle.tactic.fen);
        args.put("cloudID", puzzle.tactic.cloudId);
        args.put("result", puzzle.result.toString());
        args.put("old_tactic_rating", puzzle.oldTacticRating);
        args.put("old_user_rating", puzzle.oldUserRating);
        args.put("tactic_rating_change", puzzle.tacticRatingChange);
        args.put("new_user_rating", puzzle.newUserRating);
        args.put("number_attempts", puzzle.attempts);
        args.put("hint_used", puzzle.getHintUsed());
        args.put("solved_in_millis", puzzle.solvedInSeconds);

        args.put("sentToServer", 0);
        args.put("userID", puzzle.userId);
        args.put("type", puzzle.type);
        args.put("timestamp", curtime);
        DeviceUtils.logOut("play.solvedInSeconds " + puzzle.solvedInSeconds);

        return db.insert("play", null, args);
    }

    /**
     * Returns the local _id of the stored tactic, either the existing one or the newly inserted
     * one.
     */
    public long insertTactic(Tactic exercise) {

        long curtime = System.currentTimeMillis();

        ContentValues args = new ContentValues();
        args.put("FEN", exercise.fen);
        args.put("tacticLine", exercise.tacticLine);
        args.put("mainLine", exercise.mainLine);
        args.put("cloudID", exercise.cloudId);
        args.put("altMoves", exercise.altMoves);
        args.put("numberOfMoves", exercise.numberOfMoves);

        args.put("numberOfCaptures", exercise.numberOfCaptures);
        args.put("flags", exercise.flags);
        args.put("status", exercise.status);
        args.put("isMate", exercise.isMate);
        args.put("oppMove", exercise.oppMove);
        args.put("rating", exercise.rating);
        args.put("timesPlayed", exercise.timesPlayed);
        args.put("timesSuccess", exercise.timesSuccess);
        args.put("localStatus", exercise.localStatus);
        args.put("variations", exercise.variations);
        args.put("timestamp", curtime);
        // An already stored tactic (same cloud id or same FEN) is not inserted again
        String idExisting = "";
        long id = 0;
        // The cloud id is checked first; the FEN is only consulted when no row has that cloud id.
        if (hasTacticWithCloudId(exercise.cloudId)) {
            idExisting = getIdByCloudId(exercise.cloudId);
            id = DeviceUtils.parseLongSafe(idExisting);

        } else if (hasTacticWithFen(exercise.fen)) {
            idExisting = getIdByFen(exercise.fen);
            id = DeviceUtils.parseLongSafe(idExisting);
        }

        // A non-zero id means a match was found, and the existing row is returned unchanged; args,
        // built above, is then not written.
        if (id != 0) {

        } else {
            // When the existing id parses to 0, the tactic is inserted as a new row even though a
            // match was found.
            id = db.insert("tactics", null, args);
        }
        return id;

    }

}
