/*
 * Holds one evaluated position: its FEN, integer score and mate flag, plus a source tag that
 * callers assign on the field after construction.
 */
package com.selnevik.chesstactics.board;

public class EngineMove {
    public enum MoveSource { User, AI, Init }
    public int score = 0;
    public String fen = "";
    public MoveSource source = MoveSource.AI;
    public boolean isMate = false;

    public EngineMove(MoveSource source, String fen, int score, int moveIndex) {
        this.fen = fen;
        this.score = score;

    }

    public void attachMove(ChessMove move) {
        // the move is not retained
    }
}
