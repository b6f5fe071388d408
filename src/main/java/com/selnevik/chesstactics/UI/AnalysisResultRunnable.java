/*
 * Carries one chosen move to the UI thread and passes it, with the listener's position, to
 * playEngineMove, unless the controller is no longer analysing, in which case it only clears busy.
 */
package com.selnevik.chesstactics.UI;

import com.selnevik.chesstactics.engine.EngineMove;

class AnalysisResultRunnable implements Runnable {

    final AnalysisEngineListener parent;
    final EngineMove myLine;


    AnalysisResultRunnable(AnalysisEngineListener parent, EngineMove myLine) {
        this.parent = parent;
        this.myLine = myLine;
    }

    @Override
    public void run() {
        if (!parent.controller.analysing) {
            parent.controller.busy = false;
            return;
        }
        parent.controller.playEngineMove(myLine, parent.side, parent.fen, parent.board, parent.scoreOnly);
    }
}
