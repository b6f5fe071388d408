/*
 * Carries the arguments of one showEngineOutput attempt; when invoked, it posts an EngineRetryTask
 * to the activity's UI thread, so the retry runs there whatever thread calls accept.
 */
package com.selnevik.chesstactics.UI;

class EngineStartCallback implements Callback {
    final ChessBoardController board;
    final int attempt;
    final String fen;
    final int multiPv;
    final boolean restart;

    EngineStartCallback(ChessBoardController board, int attempt,
                        String fen, int multiPv, boolean restart) {
        this.board = board;
        this.attempt = attempt;
        this.fen = fen;
        this.multiPv = multiPv;
        this.restart = restart;
    }

    @Override
    public void accept(Object results) {
        board.activity.runOnUiThread(new EngineRetryTask(this));
    }
}
