package com.selnevik.chesstactics.UI;

class EngineStartCallback implements Callback {
    final ChessBoardController board;
    final int attempt;
    final String engineName;
    final int index;
    final boolean showOutput;

    EngineStartCallback(ChessBoardController board, int attempt,
                        String engineName, int index, boolean showOutput) {
        this.board = board;
        this.attempt = attempt;
        this.engineName = engineName;
        this.index = index;
        this.showOutput = showOutput;
    }

    @Override
    public void accept(Object results) {
        board.activity.runOnUiThread(new EngineRetryTask(this));
    }
}
