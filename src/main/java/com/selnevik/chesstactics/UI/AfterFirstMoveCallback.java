/*
 * Once the previous step reports done, runs the sequence's firstMove through
 * executeMoveWithEffects and chains AfterSecondMoveCallback as its completion callback.
 */
package com.selnevik.chesstactics.UI;

class AfterFirstMoveCallback implements Callback {
    final MoveSequenceCallback outer;

    AfterFirstMoveCallback(MoveSequenceCallback outer) {
        this.outer = outer;
    }

    @Override
    public void accept(Object results) {
        MoveSequenceCallback sequence = outer;
        sequence.board.executeMoveWithEffects(sequence.firstMove, true, new AfterSecondMoveCallback(this), 500);
    }
}
