/*
 * Last link of the move chain: reaches the MoveSequenceCallback through three outer references,
 * unlocks the board, then calls its onDone with null.
 */
package com.selnevik.chesstactics.UI;

class ResetBoardCallback implements Callback {
    final AfterSecondMoveCallback outer;

    ResetBoardCallback(AfterSecondMoveCallback outer) {
        this.outer = outer;
    }

    @Override
    public void accept(Object results) {
        outer.outer.outer.board.unlockBoard();
        outer.outer.outer.onDone.accept(null);
    }
}
