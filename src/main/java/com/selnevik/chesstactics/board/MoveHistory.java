/*
 * Keeps the moves of a game with a cursor, index, at the current move, -1 before the first.
 * stepBack and stepForward move the cursor without changing the list, makeMove appends, and
 * removeLast deletes the move at the cursor. makeMove also tracks a checkpoint for the fifty-move
 * check and can add a position key, computed on a background thread, to positionKeys, which
 * isThreefoldRepetition counts. Access to positionKeys is synchronized on the list itself because
 * of that background writer.
 */
package com.selnevik.chesstactics.board;

import com.selnevik.chesstactics.Helpers.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MoveHistory {

    int index = -1;
    /**
     * Index where the current run of moves with isNormalMove true began, or -1 after any other
     * move.
     */
    int checkpoint = -1;
    List<ChessMove> moves = new ArrayList<>();
    List<String> positionKeys = new ArrayList<>();

    private void appendMove(ChessMove move) {
        if (moves == null) moves = new ArrayList<>();
        moves.add(move);
        index++;
    }

    public MoveHistory() {

    }

    /**
     * Returns the current move and then moves the cursor back; null once the cursor is at -1.
     */
    public ChessMove stepBack() {
        if (moves == null) return null;
        ChessMove ret = null;
        if (moves.size() > index && index >= 0) {
            ret = moves.get(index);
            index--;
        }
        return ret;
    }

    public ChessMove stepForward() {
        if (moves == null) return null;
        ChessMove ret = null;
        if (moves.size() > ((index + 1))) {
            index++;
            ret = moves.get(index);
        }
        return ret;
    }

    public String currentFen() {
        ChessMove m = getCurrent();
        if (m != null) {
            return m.getFen();
        } else {
            // "-" stands in for a FEN when there is no current move.
            return "-";
        }
    }

    public ChessMove getCurrent() {
        if (index < 0 || moves == null) return null;
        return moves.get(index);
    }

    public int getMoveCount() {
        return (moves == null ? 0 : moves.size());
    }

    public String getKind() {
        return "Game";
    }

    public ChessMove removeLast() {
        if (moves == null) return null;

        ChessMove ret = null;

        // Removes the move at the cursor, not necessarily the last in the list, and drops the
        // newest position key.
        if (moves.size() > index && index >= 0) {
            ret = moves.get(index);

            moves.remove(index);
            synchronized (positionKeys) {
                if (positionKeys.size() > 0) positionKeys.remove(positionKeys.size() - 1);
            }

            index--;
        }

        return ret;
    }

    public void resetIndex() {
        index = -1;
    }

    public boolean hasMoves() {
        if (moves == null) return false;
        return moves.size() > 0;
    }

    public void makeMove(ChessMove move, final Board board, boolean registerForRepetition) {
        move.logMove("makeMove");
        appendMove(move);
        // Without registration the checkpoint and position keys stay unchanged.
        if (!registerForRepetition) return;
        if (move.isNormalMove()) {
            if (checkpoint == -1) checkpoint = index;
        } else {
            checkpoint = -1;
        }

        if (board != null) {
            // The key is added later on a background thread, so a repetition check made right
            // after this call may not include it yet.
            DeviceUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    synchronized (positionKeys) {
                        positionKeys.add(board.getPositionKey(MoveHistory.this));
                    }

                }
            });
        }
    }

    public boolean isFiftyMoveRule() {
        if (checkpoint == -1) return false;
        DeviceUtils.logOut("currentPos " + index);
        // Example: checkpoint 10 and index 109 differ by 99, so the rule applies.
        if (index - checkpoint >= 99) {

            return true;
        }
        return false;
    }

    public boolean isThreefoldRepetition() {
        RepetitionCounter counter = new RepetitionCounter();
        synchronized (positionKeys) {
            for (String s : positionKeys) {
                counter.add(s);
            }
        }

        int maxCount = counter.maxCount();

        // True when any position key occurs three or more times.
        return (maxCount >= 3);
    }

    public void recordMove(ChessMove playerMove, Tactic tactic) {
        // A move that does not match the tactic is stored as an alternative on the current move.
        if (!tactic.matchesCurrentMove(playerMove)) {
            getCurrent().addAlternative(playerMove);
        }
    }

    public class RepetitionCounter {
        private final HashMap<String, Integer> counts = new HashMap<>();

        public void add(String value) {
            counts.put(value, countOf(value) + 1);
        }

        public int countOf(String value) {
            Integer c = counts.get(value);
            return c == null ? 0 : c;
        }

        public int maxCount() {
            int ret = 0;
            // An empty history gives 0.
            if (counts == null || counts.isEmpty()) return 0;
            try {
                ret = Collections.max(counts.values());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

}
