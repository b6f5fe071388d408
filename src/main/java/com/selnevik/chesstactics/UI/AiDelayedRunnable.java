/*
 * Fires after the player's delay and, if a move has been stored for this search, hands the move to
 * the UI thread to be played; otherwise it only logs.
 */
package com.selnevik.chesstactics.UI;

import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.Side;

class AiDelayedRunnable implements Runnable {

    final AiPlayer parent;
    final Side sideToMove;
    final Board b;


    AiDelayedRunnable(AiPlayer parent, Side sideToMove, Board b) {
        this.parent = parent;
        this.sideToMove = sideToMove;
        this.b = b;
    }

    @Override
    public void run() {
        if (parent.aiLine != null) {

            parent.app.runOnUiThread(new AiDelayedMoveRunnable(this));

        } else {
            DeviceUtils.logOut("currentAILine == null");
        }
    }

}
