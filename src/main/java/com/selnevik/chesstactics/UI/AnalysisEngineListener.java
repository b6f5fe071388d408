/*
 * Receives the search results for one position, whose board, side, FEN and score-only flag are
 * captured at construction, and turns them into one chosen move posted to the UI thread. Only
 * onBestMoves acts; the other callbacks do nothing.
 */
package com.selnevik.chesstactics.UI;

import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.Side;
import com.selnevik.chesstactics.engine.EngineListener;
import com.selnevik.chesstactics.engine.EngineMove;

import java.util.ArrayList;

class AnalysisEngineListener implements EngineListener {

    final Board board;
    final Side side;
    final String fen;
    final boolean scoreOnly;
    final AnalysisController controller;


    AnalysisEngineListener(AnalysisController parent, Board b, Side side, String fen, boolean scoreOnly, final int attempt, final boolean firstMove) {
        this.board = b;
        this.side = side;
        this.fen = fen;
        this.scoreOnly = scoreOnly;
        this.controller = parent;
    }

    @Override
    public void onCurrentMove(int depth, String currentMoveText, int currentMoveIndex) {
    }

    @Override
    public void onScore(int line, long ms, int previousEvaluationScore, int evaluationScore) {
    }

    @Override
    public void onMessage(String text) {
    }

    @Override
    public void onBestMoves(int i, ArrayList<EngineMove> results, String uci) {
        // A null or empty result list produces no move, so playEngineMove is not called for this
        // search.
        if (results == null || results.isEmpty()) {
            return;
        }

        int count = results.size();
        EngineMove myLine = null;

        // A single result is used directly; with several, positions up to move 20 use the
        // controller's pickMove, and later ones take the first result.
        if (count == 1) {
            myLine = results.get(0);

        } else {
            if (count > 1) {
                if (controller.lastMoveNumber <= 20) {
                    myLine = controller.pickMove(results, board, side, fen);
                } else {
                    myLine = results.get(0);
                }

            } else {
                myLine = results.get(0);
            }
        }

        if (myLine != null) {
            // Handed to the UI thread, where playEngineMove runs its delay and changes the board.
            controller.app.runOnUiThread(new AnalysisResultRunnable(this, myLine));
        }
    }

    @Override
    public void onDepth(int line, int ply) {
    }

}
