/*
 * Runs on the UI thread and plays the move stored in the player's current line, for the side and
 * board captured by the outer runnable.
 */
package com.selnevik.chesstactics.UI;

import com.selnevik.chesstactics.Helpers.DeviceUtils;

class AiDelayedMoveRunnable implements Runnable {

    final AiDelayedRunnable parent;


    AiDelayedMoveRunnable(AiDelayedRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        DeviceUtils.logOut("POST DELAYED");
        parent.parent.makeAIMove(parent.parent.aiLine.move, parent.sideToMove, parent.b);
    }
}
