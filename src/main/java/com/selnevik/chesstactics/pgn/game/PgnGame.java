package com.selnevik.chesstactics.pgn.game;

import com.selnevik.chesstactics.board.MoveHistory;

/**
 * A game read from PGN: its moves from the starting position.
 */
public class PgnGame {

    private final MoveHistory moveHistory;

    public PgnGame(MoveHistory moveHistory) {
        this.moveHistory = moveHistory;
    }

    public MoveHistory getMoveHistory() {
        return moveHistory;
    }
}
