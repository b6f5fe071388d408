/*
 * Holds one tactics puzzle read from a database row and tracks how far a player has got through
 * its solution. parseTacticLine turns the space-separated tacticLine into ChessMove objects, and
 * must run before the methods that read moves, which otherwise hit a null list. moveIndex marks
 * the next expected move; advance, nextMove, undo and reset move it, the first three also stepping
 * the board's turn so both stay in step. The altMoves and variations strings are re-parsed on
 * every lookup to accept alternative player moves or find the reply in a side line.
 */
package com.selnevik.chesstactics.board;

import android.database.Cursor;

import com.selnevik.chesstactics.Helpers.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class Tactic {

    public String rowId;
    public String fen;
    public int rating = 0;
    public String cloudId;
    public String altMoves;
    public String oppMove;
    public String numberOfMoves;
    public String numberOfCaptures;
    public String flags;
    public String isMate;
    public String status;

    /**
     * These defaults only matter for a Tactic built directly; fromCursor overwrites each of them
     * with the row's value.
     */
    public String timesPlayed = "0";
    public String timesSuccess = "0";
    public String localStatus = "new";
    public String tacticLine;
    public String mainLine;
    public boolean flagged = false;

    public int avgSolvedInSeconds = 0;
    public String variations;

    /**
     * Null until parseTacticLine runs; moveIndex is the position of the next move the player must
     * find, and equals moves.size() once the line is done.
     */
    List<ChessMove> moves;
    int moveIndex = 0;

    /**
     * Maps a rating to a [min, max] band using strict greater-than thresholds, so 1800 gives
     * [1000, 1400], exactly 2000 also gives [1000, 1400], and 1000 or lower falls through to [100,
     * 1000].
     */
    public static int[] ratingBounds(int rat, int level) {

        int min = 100;
        int max = 1000;
        if (rat > 2500) {
            min = 1300;
            max = 1600;
        } else if (rat > 2000) {
            min = 1200;
            max = 1500;
        } else if (rat > 1700) {
            min = 1000;
            max = 1400;
        } else if (rat > 1400) {
            min = 700;
            max = 1100;
        } else if (rat > 1200) {
            min = 600;
            max = 1000;
        } else if (rat > 1000) {
            min = 500;
            max = 900;
        }


        return new int[]{min, max};
    }

    /**
     * Reads each column by name from the cursor's current row, so the cursor must already be
     * positioned on a row that has all these columns.
     */
    public static Tactic fromCursor(Cursor c) {
        Tactic res = new Tactic();

        res.rowId = c.getString(c.getColumnIndex("_id"));
        res.fen = c.getString(c.getColumnIndex("FEN"));
        res.tacticLine = c.getString(c.getColumnIndex("tacticLine"));
        res.mainLine = c.getString(c.getColumnIndex("mainLine"));
        res.cloudId = c.getString(c.getColumnIndex("cloudID"));
        res.altMoves = c.getString(c.getColumnIndex("altMoves"));
        res.oppMove = c.getString(c.getColumnIndex("oppMove"));
        // Stored trimmed so the length check and cut-off in parseMove work on the bare text.
        if (res.oppMove != null) res.oppMove = res.oppMove.trim();
        res.numberOfMoves = c.getString(c.getColumnIndex("numberOfMoves"));
        res.numberOfCaptures = c.getString(c.getColumnIndex("numberOfCaptures"));
        res.flags = c.getString(c.getColumnIndex("flags"));
        res.isMate = c.getString(c.getColumnIndex("isMate"));
        res.status = c.getString(c.getColumnIndex("status"));
        res.rating = c.getInt(c.getColumnIndex("rating"));


        res.timesPlayed = c.getString(c.getColumnIndex("timesPlayed"));
        res.timesSuccess = c.getString(c.getColumnIndex("timesSuccess"));
        res.localStatus = c.getString(c.getColumnIndex("localStatus"));

        c.getLong(c.getColumnIndex("timestamp"));


        res.variations = c.getString(c.getColumnIndex("variations"));
        res.avgSolvedInSeconds = c.getInt(c.getColumnIndex("avgSolvedInSeconds"));

        return res;
    }

    /**
     * Reads comma-separated entries of the form number_move, such as "12_m1" giving move number 12
     * and move "m1"; entries containing "_eq_" are left to parseEqAltMoves and entries without an
     * underscore are dropped. altMoves must be non-null.
     */
    private List<ParsedAlternative> parseAltMoves() {
        List<ParsedAlternative> ret = new ArrayList<ParsedAlternative>();

        String str = altMoves.trim();
        String[] arr = str.split(",");

        int indexUnderscore = -1;
        if (arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                str = arr[i];
                if (DeviceUtils.isNotEmpty(str)) {

                    int indexEq = str.indexOf("_eq_");
                    indexUnderscore = str.indexOf("_");

                    if (indexUnderscore != -1 && indexEq == -1) {
                        ParsedAlternative elem = new ParsedAlternative();
                        elem.moveNumber = DeviceUtils.parseIntSafe(str.substring(0, indexUnderscore).trim());

                        // Only the number part is trimmed; any spaces after the underscore stay in
                        // the move text.
                        str = str.substring(indexUnderscore + 1);
                        elem.move = str;

                        ret.add(elem);
                    }

                }
            }
        }

        return ret;
    }

    /**
     * Counterpart of parseAltMoves for entries of the form number_eq_move: "7_eq_m2" gives move
     * number 7 and move "m2".
     */
    private List<ParsedAlternative> parseEqAltMoves() {
        List<ParsedAlternative> ret = new ArrayList<ParsedAlternative>();

        String str = altMoves.trim();
        String[] arr = str.split(",");

        if (arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                str = arr[i];
                if (DeviceUtils.isNotEmpty(str)) {

                    int indexEq = str.indexOf("_eq_");

                    if (indexEq != -1) {
                        ParsedAlternative elem = new ParsedAlternative();
                        elem.moveNumber = DeviceUtils.parseIntSafe(str.substring(0, indexEq).trim());

                        // Skips the four characters of "_eq_" to reach the move.
                        str = str.substring(indexEq + 4);
                        elem.move = str;

                        ret.add(elem);
                    }

                }
            }
        }

        return ret;
    }

    class ParsedVariation {
        int number;
        String first;
        String second;
        String text;
    }

    ;

    class ParsedAlternative {
        int moveNumber;
        String move;
    }

    ;

    /**
     * Reads comma-separated entries of the form number__moves, where the text after the double
     * underscore is a space-separated line. For "4__e2e4 e7e5 g1f3" the result has number 4, first
     * "e2e4", second "e7e5" and the whole trimmed line as text; entries without "__" or with empty
     * text are dropped. variations must be non-null.
     */
    private List<ParsedVariation> parseVariations() {
        List<ParsedVariation> ret = new ArrayList<ParsedVariation>();

        String str = variations.trim();
        String[] arr = str.split(",");

        if (arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                str = arr[i];
                if (DeviceUtils.isNotEmpty(str)) {

                    int index = str.indexOf("__");
                    if (index != -1) {
                        ParsedVariation elem = new ParsedVariation();
                        elem.number = DeviceUtils.parseIntSafe(str.substring(0, index).trim());

                        str = str.substring(index + 2);
                        elem.text = str.trim();
                        str = elem.text;
                        if (DeviceUtils.isNotEmpty(str)) {
                            // the first move is only set when a second move follows it
                            String firstMove = null;
                            int indexSpace = str.indexOf(" ");
                            if (indexSpace > 0) {
                                firstMove = str.substring(0, indexSpace);
                            }
                            elem.first = firstMove;
                            // When the text has no space, indexSpace is -1 and this keeps the
                            // whole text, so a single-move entry like "4__e2e4" yields first null
                            // and second "e2e4".
                            str = str.substring(indexSpace + 1);
                            str = str.trim();

                            String secondMove = str;
                            indexSpace = str.indexOf(" ");
                            if (indexSpace > 0) {
                                secondMove = str.substring(0, indexSpace);
                            } else if (str.length() > 0) {
                                secondMove = str;
                            } else {
                                continue;
                            }
                            elem.second = secondMove;

                            ret.add(elem);
                        }

                    }

                }
            }
        }

        return ret;
    }

    /**
     * Only alternatives listed for the given move number are tried; each is parsed against the
     * current board for the side to move and compared with the player's move, returning on the
     * first match.
     */
    private boolean matchesAltMove(ChessMove move, int moveNumber, Board b, MoveHistory hist) {

        List<ParsedAlternative> list = parseAltMoves();

        for (ParsedAlternative elem : list) {
            if (elem.moveNumber == moveNumber) {
                ChessMove altMove = ChessMove.parse(b, hist, elem.move, b.getSideToMove());
                if (altMove != null) {
                    if (altMove.isSameAs(move)) {
                        return true;
                    }
                }

            }

        }

        return false;
    }

    private boolean matchesEqAltMove(ChessMove move, int moveNumber, Board b, MoveHistory hist) {

        List<ParsedAlternative> list = parseEqAltMoves();

        for (ParsedAlternative elem : list) {
            if (elem.moveNumber == moveNumber) {
                ChessMove altMove = ChessMove.parse(b, hist, elem.move, b.getSideToMove());
                if (altMove != null) {
                    if (altMove.isSameAs(move)) {
                        return true;
                    }
                }

            }

        }

        return false;
    }

    public void advance(Board b) {
        moveIndex++;
        b.nextTurn();
    }

    public boolean matchesAlternative(ChessMove m, Board b, MoveHistory hist) {
        // The board's current move number picks which listed alternatives apply.
        return matchesAltMove(m, b.getMoveNumber(), b, hist);
    }

    /**
     * Compares against the move at moveIndex; unlike matchesCurrentMove it needs moves to be
     * parsed already.
     */
    public boolean matchesNextMove(ChessMove playersMove) {

        boolean bRet = false;
        if (moves.size() > moveIndex) {
            ChessMove m = moves.get(moveIndex);
            if (playersMove.isSameAs(m)) bRet = true;
        }
        return bRet;
    }

    public boolean matchesEqAlternative(ChessMove m, Board b, MoveHistory hist) {
        return matchesEqAltMove(m, b.getMoveNumber(), b, hist);
    }

    public ChessMove currentMove() {
        ChessMove m = null;
        if (moves.size() > moveIndex) {
            m = moves.get(moveIndex);
        }
        return m;
    }

    public int getMoveIndex() {
        return moveIndex;
    }

    /**
     * Parses the stored opponent move for the side opposite b.getSide(), and returns null when
     * oppMove is empty or cannot be parsed.
     */
    public ChessMove parseMove(Board b, MoveHistory hist) {
        ChessMove moveOpp = null;

        Side oppSt = Board.opposite(b.getSide());

        if (DeviceUtils.isNotEmpty(oppMove)) {


            int maxLength = 5;
            // Texts of five characters or fewer are parsed as they are; longer ones lose
            // everything from the first "xx", so "e2e4xx12" becomes "e2e4". The shortened text
            // replaces the field itself.
            if (oppMove.length() > maxLength) {
                // cut off anything from "xx" onwards
                final String trash = "xx";
                int indexTrash = oppMove.indexOf(trash);
                if (indexTrash != -1) {
                    oppMove = oppMove.substring(0, indexTrash);
                }
            }
            moveOpp = ChessMove.parse(b, hist, oppMove, oppSt);
            if (moveOpp == null) return null;
            // The piece is taken from the move's destination square on the board as it stands when
            // this is called.
            Piece piece = b.pieceAt(moveOpp.getTo());
            moveOpp.setPiece(piece);
        }

        return moveOpp;
    }

    /**
     * Returns the expected move and steps past it; once finished it returns null and leaves index
     * and board alone.
     */
    public ChessMove nextMove(Board b) {
        ChessMove m = null;

        if (!isFinished()) {
            m = moves.get(moveIndex);
            advance(b);
        }

        return m;
    }

    /**
     * Looks for a variation listed for the current move number whose first move has the same UCI
     * text as the player's move, and returns its second move parsed for the side not to move. Only
     * the first matching variation is checked: if its second move fails to parse or its piece is
     * not of that side, the search stops and null is returned.
     */
    public ChessMove findVariationMove(ChessMove m, Board board, MoveHistory hist) {
        ChessMove ret = null;

        int moveNumber = board.getMoveNumber();
        Side toMove = board.getSideToMove();
        Side st = Board.opposite(toMove);

        String firstMoveStr = m.toUci();


        List<ParsedVariation> list = parseVariations();

        for (ParsedVariation elem : list) {
            if (elem.first != null) {
                if (elem.number == moveNumber && elem.first.equals(firstMoveStr)) {
                    ChessMove secondMove = ChessMove.parse(board, hist, elem.second, st);
                    if (secondMove != null && secondMove.getPiece() != null && secondMove.getPiece().getColor() == st) {
                        return secondMove;
                    }
                    break;
                }
            }

        }

        return ret;
    }

    public String toNotation(Board board) {

        // Works on a copy, so applying each move to build the text leaves the caller's board
        // untouched.
        board = board.copy();

        StringBuilder sb = new StringBuilder();

        // Numbering follows the side to play: a white move is preceded by " N. ", and only a black
        // first move gets "N... ". Starting with black and moves a, b, c, this yields "1... a  2.
        // b c ".
        int moveCount = 1;
        Side st = board.getSide();
        if (moves == null) return "";
        int counter = 0;
        for (ChessMove m : moves) {
            if (m != null) {
                m.setBoard(board);
                String move = m.toNotation(board);
                if (DeviceUtils.isNotEmpty(move)) {
                    if (st == Side.WHITE) {
                        sb.append(" ").append(moveCount).append(". ");
                    } else {
                        if (counter == 0) sb.append(moveCount).append("... ");
                    }
                    sb.append(move).append(" ");
                }
                board.applyMove(m);
            }
            // Side and count advance even for null entries, so later moves keep their place in the
            // numbering.
            if (st == Side.BLACK) moveCount++;
            st = Board.opposite(st);
            counter++;
        }
        return sb.toString();
    }

    /**
     * When already at the start, moveIndex is held at 0, the board is left as it is and false is
     * returned.
     */
    public boolean undo(Board b) {
        boolean bRet = false;
        moveIndex = moveIndex - 1;
        if (moveIndex >= 0) {
            b.previousTurn();
            bRet = true;
        } else {
            moveIndex = 0;
        }
        return bRet;
    }

    public boolean isAtStart() {
        return moveIndex == 0;

    }

    public boolean isFinished() {
        return moveIndex >= moves.size();

    }

    /**
     * Also true once finished, and on an empty line.
     */
    public boolean isOnLastMove() {
        return moveIndex >= moves.size() - 1;

    }

    /**
     * Throws on an empty move list.
     */
    public boolean firstMoveIsEnPassant() {
        ChessMove m = moves.get(0);
        return m.enPassant;
    }

    public boolean matchesCurrentMove(ChessMove playersMove) {

        boolean bRet = false;
        if (moves == null) {
            bRet = false;
        } else if (moves.size() > moveIndex) {
            ChessMove m = moves.get(moveIndex);
            if (m.isSameAs(playersMove)) bRet = true;
        }
        return bRet;
    }

    public void reset() {
        moveIndex = 0;
    }


    /**
     * Each token is parsed against a copy of the board and then applied to it, so later moves are
     * read in the position reached by earlier ones. Empty tokens from repeated spaces are skipped,
     * unparsable tokens are dropped without changing the copy, and moveIndex is not reset here.
     */
    public void parseTacticLine(Board board, MoveHistory hist) {
        Board b = board.copy();
        String[] arr;
        arr = this.tacticLine.split(" ");
        moves = new ArrayList<ChessMove>();

        if (arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                String str = arr[i];
                if (DeviceUtils.isNotEmpty(str)) {
                    ChessMove m = ChessMove.parse(b, hist, str, b.getSideToMove());
                    if (m != null) {
                        moves.add(m);
                        b.applyMove(m);
                    }
                }
            }
        }


    }
}
