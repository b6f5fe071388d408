/*
 * Records engine evaluations of the positions reached in a game and flags moves after which the
 * score rose too far, where a higher score counts as worse for the player. initialize stores the
 * starting score and FEN, addMove appends each evaluated position, and recordAiMove compares the
 * newest score with the initial and previous ones to log a mistake into four parallel lists, or
 * clears them when the score recovers. Readers then step through mistakes with a cursor, or ask
 * where the evaluation was last better. Mate scores are collapsed to plus or minus 10000 before
 * comparison.
 */
package com.selnevik.chesstactics.board;

import android.widget.Toast;

import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Main;
import com.selnevik.chesstactics.Main.EvalCategory;

import java.util.ArrayList;
import java.util.List;

public class MistakeTracker {

    /**
     * Every evaluated position in order; initialize inserts the start position at index 0 when
     * given a FEN.
     */
    List<EngineMove> engineMoves;
    /**
     * Each entry is the engineMoves index of the AI entry that revealed a mistake; mistakeEvals,
     * userMoves and aiMoves hold the matching data at the same position.
     */
    List<Integer> mistakeIndices;
    List<EvalCategory> mistakeEvals;
    List<ChessMove> userMoves;
    List<ChessMove> aiMoves;

    boolean initialized = false;
    boolean isMateScore = false;
    int initialScore;
    /**
     * Kept equal to engineMoves.size() - 1, because reset, addMove and initialize change both
     * together.
     */
    int lastIndex = -1;
    ChessMove lastUserMove = null;
    /**
     * Score of the previous AI evaluation, seeded with initialScore; isMistake measures each new
     * jump from it.
     */
    int lastScore = 0;
    /**
     * True when the last AI evaluation was a mate, so the next mistake is tagged NoEval instead of
     * a category derived from a mate score.
     */
    boolean evalDisabled = false;
    int cursor = 0;

    Main activity;

    public MistakeTracker(Main act) {
        this.activity = act;
        reset();
    }

    /**
     * Walks from newest to oldest and returns the first index whose score is below the category's
     * threshold; if none qualifies the result is the oldest entry not skipped, or 0 when all are
     * skipped or the list is empty. Example: Better (threshold -100) with scores 20, -150, 90
     * checks index 2, then returns 1.
     */
    private int findBetterEvalIndex(EvalCategory cat) {
        DeviceUtils.logOut("________getBetterEvalIndex " + cat.toString());
        int size = engineMoves.size();
        DeviceUtils.logOut("________getBetterEvalIndex SIZE: " + size);
        int ret = 0;
        for (int i = size - 1; i >= 0; i--) {
            EngineMove engineMove = engineMoves.get(i);

            // Entries with this score are never chosen; the loop just continues to older ones.
            if (engineMove.score == 1000000) {

            } else {
                DeviceUtils.logOut("score " + engineMove.score);
                int score = engineMove.score;
                if (engineMove.isMate) {
                    score = (score >= 0 ? 10000 : -10000);
                }

                boolean isBetterEval = false;
                if (cat == EvalCategory.Equal) {
                    isBetterEval = score < 60;
                } else if (cat == EvalCategory.Better) {
                    isBetterEval = score < -100;
                } else if (cat == EvalCategory.Winning) {
                    isBetterEval = score < -200;
                }
                if (isBetterEval) {
                    ret = i;
                    break;
                } else {
                    ret = i;
                }

            }

        }
        return ret;
    }

    private int tolerance(int moveNumber) {
        // Allowed score jump per move: 90 before move 15, 70 from then on.
        return (moveNumber < 15 ? 90 : 70);
    }

    private EvalCategory evalLevel(int score) {
        if (score < -200) return EvalCategory.Winning;
        if (score < -100) return EvalCategory.Better;
        if (score < 60) return EvalCategory.Equal;
        return EvalCategory.NoEval;
    }

    /**
     * At its call in recordAiMove, lastScore still holds the evaluation before the current AI
     * move, so the category describes the position the player had before the mistake.
     */
    private EvalCategory currentMistakeEval() {
        if (evalDisabled) return EvalCategory.NoEval;
        EvalCategory cat = evalLevel(lastScore);
        DeviceUtils.logOut("MISTAKE EVAL:  " + cat.toString());
        return cat;
    }

    /**
     * Rules in order: after a mate start any non-mate score is a mistake; a positive mate is a
     * mistake and a negative one is not; scores below -220 never are; otherwise the score must
     * rise past the last one by more than the tolerance and either stay over 80 or exceed the
     * initial score by more than 80. Example: initial 0, last 10, score 120, move 20 gives 120 and
     * 110, both over their limits, so true.
     */
    private boolean isMistake(int score, boolean isMate, int moveNumber) {
        if (isMateScore) {
            if (!isMate) {
                DeviceUtils.logOut("xxxISMATEMISTAKE: " + isMate);
                return true;
            }
        }
        // A mate score of exactly 0 matches neither branch and falls through to the numeric
        // checks.
        if (isMate && score > 0)
            return true;
        else if (isMate && score < 0)
            return false;
        int init_DIFF = Math.abs(score - initialScore);
        int DIFF = Math.abs(lastScore - score);

        DeviceUtils.logOut("===============check Mistake");
        DeviceUtils.logOut("SCORE: " + score);
        DeviceUtils.logOut("INITIAL SCORE: " + initialScore);
        DeviceUtils.logOut("lastScore: " + lastScore);

        DeviceUtils.logOut("++init_diff: " + init_DIFF);
        DeviceUtils.logOut("++DIFF: " + DIFF);
        if (score < -220) {
            return false;
        } else {
            if (score > initialScore && score > lastScore && init_DIFF > 80 && DIFF > tolerance(moveNumber)) {
                return true;
            } else if (score > lastScore && score > 80 && DIFF > tolerance(moveNumber)) {
                return true;
            } else
                return false;
        }
    }

    private void clearMistakes() {
        mistakeIndices.clear();
        mistakeEvals.clear();
        userMoves.clear();
        aiMoves.clear();
    }

    private void resetMistakesIfRecovered(int score, boolean isMate, int moveNumber) {

        // Mate scores never clear recorded mistakes.
        if (isMateScore || isMate) {

        } else {
            int init_DIFF = Math.abs(score - initialScore);
            // Example: initial 20 and score 50 differ by 30 with 50 under 70, so all recorded
            // mistakes are dropped.
            if (init_DIFF < 80 && score < 70) {
                DeviceUtils.logOut("RESET PREVIOUS MISTAKES");
                clearMistakes();
            }
        }
    }

    /**
     * Appends one evaluated position and advances lastIndex; a User move is also kept as
     * lastUserMove for pairing with the next mistake.
     */
    public void addMove(EngineMove.MoveSource source, ChessMove move, String fen, int score, boolean isMate) {
        DeviceUtils.logOut("lll addMove act.game.currentPos:  " + activity.moveHistory.index);
        EngineMove engineMove = new EngineMove(source, fen, score, activity.moveHistory.index);
        engineMove.isMate = isMate;
        engineMove.attachMove(move);
        engineMove.source = source;
        engineMoves.add(engineMove);

        if (source == EngineMove.MoveSource.User) {
            lastUserMove = move;
        }
        lastIndex++;
        if (Main.superUser) {
            if (score != 1000000) {
                // Toast must be shown on the UI thread, and a score of 1000000 is not shown.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, Integer.toString(score), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * addMove runs first so lastIndex points at this AI entry when it is stored as the mistake
     * index.
     */
    public void recordAiMove(int score, boolean isMate, ChessMove move, String fen, int moveNumber) {

        addMove(EngineMove.MoveSource.AI, move, fen, score, isMate);

        // this opening position is never evaluated for mistakes
        if (fen.startsWith("rnbqkbnr/pppppp1p/6p1/8/4P3/5N2/PPPP1PPP/RNBQKB1R b")) {
            // This early return also leaves lastScore and evalDisabled unchanged for this
            // position.
            return;
        } else {
            if (isMistake(score, isMate, moveNumber)) {
                DeviceUtils.logOut("!!YES IS MISTAKE!! " + score);
                this.mistakeIndices.add(lastIndex);
                this.mistakeEvals.add(currentMistakeEval());
                // Null when no User move has been added yet.
                userMoves.add(lastUserMove);
                aiMoves.add(move);
            } else {
                resetMistakesIfRecovered(score, isMate, moveNumber);
                DeviceUtils.logOut("!!NO IS NOT MISTAKE!! " + score);
            }
        }

        // Updated only after the check, because isMistake and currentMistakeEval need the previous
        // score.
        this.lastScore = score;
        evalDisabled = isMate;

    }

    public boolean hasNextMistake() {
        // True when at least one mistake lies beyond the cursor.
        return mistakeIndices.size() > (cursor + 1);
    }

    /**
     * Compares the lowest score seen, including the initial one, with the score of the newest AI
     * entry and returns the strongest category whose threshold the best score met but the current
     * one no longer does. Example: best -250 and current -50 give Winning; best -150 and current
     * -50 give Better.
     */
    public EvalCategory getBetterEval() {

        DeviceUtils.logOut("________getBetterEval " + initialScore);
        int bestScore = initialScore;
        if (isMateScore) {
            bestScore = (bestScore >= 0 ? 10000 : -10000);
        }
        for (EngineMove engineMove : engineMoves) {
            int score = engineMove.score;
            if (engineMove.isMate) {
                score = (score >= 0 ? 10000 : -10000);
            }
            if (score < bestScore) {
                bestScore = score;
            }
        }

        DeviceUtils.logOut("bestScore: " + bestScore);

        EngineMove last = null;
        for (int i = engineMoves.size() - 1; i >= 0; i--) {
            EngineMove candidate = engineMoves.get(i);
            if (candidate.source == EngineMove.MoveSource.AI) {
                last = candidate;
                break;
            }
        }

        int currentScore = 0;
        if (last != null) {
            currentScore = last.score;
            if (last.isMate) {
                currentScore = (currentScore >= 0 ? 10000 : -10000);
            }
        }
        DeviceUtils.logOut("XXXX currentScore: " + currentScore);

        EvalCategory ret = EvalCategory.NoEval;
        if (bestScore < -200 && currentScore > -200) {
            ret = EvalCategory.Winning;
        } else if (bestScore < -100 && currentScore > -100) {
            ret = EvalCategory.Better;
        } else if (bestScore < 60 && currentScore > 60) {
            ret = EvalCategory.Equal;
        }

        DeviceUtils.logOut("XXXX better Eval " + ret.toString());
        return ret;
    }

    public String getBetterEvalFen(EvalCategory cat) {
        int ind = findBetterEvalIndex(cat);
        EngineMove mv;
        if (ind >= 0) {
            mv = engineMoves.get(ind);
        } else {
            DeviceUtils.logOut("getBetterEvalFEN INDEX " + ind);
            mv = engineMoves.get(0);
        }
        return mv.fen;
    }

    public EvalCategory getMistakeEval(int i) {
        if (mistakeEvals.size() > i) {
            EvalCategory evalCategory = mistakeEvals.get(i);

            DeviceUtils.logOut("mistakeEvals " + evalCategory.toString());
            return evalCategory;
        }
        return null;
    }

    public String getFenAt(int i) {
        EngineMove mv = getMistakeMove(i);
        return mv != null ? mv.fen : "";
    }

    public ChessMove getUserMove(int i) {
        return userMoves.get(i);
    }

    public ChessMove getAiMove(int i) {
        return aiMoves.get(i);
    }

    public EngineMove getMistakeMove(int i) {
        // Null when i is past the recorded mistakes.
        if (mistakeIndices.size() <= i) return null;
        int index = mistakeIndices.get(i);
        // Steps back two entries from the AI entry that revealed mistake i; an index of 0 or 1
        // becomes negative and yields null.
        index -= 2;
        if (index < 0 || engineMoves.size() <= index) return null;
        return engineMoves.get(index);
    }

    public String nextFen() {
        // The cursor is incremented before reading, so the first call returns mistake 1; mistake 0
        // is read while the cursor is still 0.
        return getFenAt(++cursor);
    }

    public ChessMove getUserMoveAtCursor() {
        return userMoves.get(cursor);
    }

    public ChessMove getAiMoveAtCursor() {
        return aiMoves.get(cursor);
    }

    // the score is negated when the side to move differs from the player's side
    public void initialize(int score, boolean isMate, String initialFen, Side moveSide, Side playerSide) {
        this.isMateScore = isMate;
        initialScore = score;
        // Negated when the side to move is not the player's side, so all scores use the player's
        // point of view.
        if (moveSide != playerSide) initialScore = score * -1;
        this.lastScore = initialScore;
        DeviceUtils.logOut("INIT " + activity.moveHistory.index);
        if (initialFen != null) {
            // The lastIndex increment keeps it equal to engineMoves.size() - 1 after the insert.
            engineMoves.add(0, new EngineMove(EngineMove.MoveSource.Init, initialFen, initialScore, activity.moveHistory.index));
            lastIndex++;
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean hasAnyMistakes() {
        return mistakeIndices.size() > 0;
    }

    /**
     * Only the lists and lastIndex are reset; initialized, scores, cursor and lastUserMove keep
     * their values.
     */
    public void reset() {
        engineMoves = new ArrayList<>();
        mistakeIndices = new ArrayList<>();
        mistakeEvals = new ArrayList<>();
        userMoves = new ArrayList<>();
        aiMoves = new ArrayList<>();
        lastIndex = -1;
    }

    public boolean hasMultipleMoves() {
        if (engineMoves == null) return false;
        return engineMoves.size() > 1;
    }
}
