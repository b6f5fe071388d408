/*
 * Next link in the move chain: reaches the MoveSequenceCallback through outer.outer, runs its
 * secondMove through executeMoveWithEffects and chains ResetBoardCallback to finish.
 */
package com.selnevik.chesstactics.UI;

class AfterSecondMoveCallback implements Callback {
    final AfterFirstMoveCallback outer;

    AfterSecondMoveCallback(AfterFirstMoveCallback outer) {
        this.outer = outer;
    }

    @Override
    public void accept(Object results) {
        MoveSequenceCallback sequence = outer.outer;
        sequence.board.executeMoveWithEffects(sequence.secondMove, true, new ResetBoardCallback(this), 500);
    }
}
