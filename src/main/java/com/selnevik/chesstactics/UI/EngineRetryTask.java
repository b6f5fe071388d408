/*
 * Runs on the UI thread after an engine start failure: resets the board state, drops the
 * controller's engine, and calls showEngineOutput again with the same FEN, multiPv and restart
 * values and the attempt count plus one.
 */
package com.selnevik.chesstactics.UI;

import com.selnevik.chesstactics.Helpers.DeviceUtils;

class EngineRetryTask implements Runnable {
    final EngineStartCallback callback;

    EngineRetryTask(EngineStartCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DeviceUtils.logOut("onStartEngineException");
        callback.board.resetBoardState();
        EngineStartCallback engineCallback = callback;
        ChessBoardController board = engineCallback.board;
        board.engine = null;
        // retry with an increased attempt counter
        int nextAttempt = engineCallback.attempt + 1;
        board.showEngineOutput(engineCallback.fen, engineCallback.multiPv, engineCallback.restart, nextAttempt);
    }
}
