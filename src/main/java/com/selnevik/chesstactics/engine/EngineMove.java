package com.selnevik.chesstactics.engine;

import com.selnevik.chesstactics.board.Side;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One line of the engine: its variation in UCI moves, the depth, and the score
 * from the side to move (centipawns, or moves to mate when isMate(); negative: the side to move is worse).
 */
public class EngineMove {
    private final int score;
    private final boolean mate;
    private final int depth;
    private final List<String> pvMoves;
    private final Side side;

    // a move chosen without the engine (opening book)
    public EngineMove(int score, String uciMove) {
        this(score, false, 0, Collections.singletonList(uciMove), null);
    }

    // side: the side to move in the searched position
    EngineMove(int score, boolean mate, int depth, List<String> pvMoves, Side side) {
        this.score = score;
        this.mate = mate;
        this.depth = depth;
        this.pvMoves = pvMoves;
        this.side = side;
    }

    public String getMove() {
        return pvMoves.get(0);
    }

    public int getScore() {
        return score;
    }

    public int getDepth() {
        return depth;
    }

    public List<String> getPvMoves() {
        return pvMoves;
    }

    public boolean isMate() {
        return mate;
    }

    // the score as the given side sees it, e.g. "+0.35" or "#-2"
    public String getScoreFor(Side side) {
        return scoreText(this.side == null || side == this.side ? score : -score);
    }

    // the score from White's side, given the side to move, e.g. "-1.20" or "#3"
    public String formatScore(Side sideToMove) {
        return scoreText(sideToMove == Side.BLACK ? -score : score);
    }

    private String scoreText(int value) {
        if (mate) {
            return "#" + value;
        }
        return String.format(Locale.US, "%+.2f", value / 100.0);
    }
}
