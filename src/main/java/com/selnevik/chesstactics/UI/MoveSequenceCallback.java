/*
 * Starts a chained playback: executeMove runs firstMove, then AfterFirstMoveCallback,
 * AfterSecondMoveCallback and ResetBoardCallback run in turn, each reaching these fields through
 * its outer reference, until ResetBoardCallback unlocks the board and calls onDone.
 */
package com.selnevik.chesstactics.UI;

import com.selnevik.chesstactics.board.ChessMove;

class MoveSequenceCallback implements Callback {
    final ChessBoardController board;
    final ChessMove firstMove;
    final ChessMove secondMove;
    final Callback onDone;

    MoveSequenceCallback(ChessBoardController board, ChessMove firstMove,
                ChessMove secondMove, Callback onDone) {
        this.board = board;
        this.firstMove = firstMove;
        this.secondMove = secondMove;
        this.onDone = onDone;
    }

    @Override
    public void accept(Object results) {
        AfterFirstMoveCallback afterFirst = new AfterFirstMoveCallback(this);
        board.executeMove(firstMove, true, afterFirst, 500, true, false);
    }
}
