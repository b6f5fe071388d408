package com.selnevik.chesstactics.engine;

import java.util.ArrayList;

/**
 * What StockfishEngine reports while it searches. The callbacks come on the engine's reader
 * thread (onSearchStarted: on the thread that starts the search); listeners that touch views
 * post to the UI thread.
 */
public interface EngineListener {

    // "info depth D currmove M currmovenumber N"
    default void onCurrentMove(int depth, String move, int moveNumber) {
    }

    // a line's new exact score (and the one it had before), from the side to move
    default void onScore(int line, long timeMs, int previousScore, int score) {
    }

    // "info string ..."
    default void onMessage(String text) {
    }

    // once when a search ends: its lines (null if it found none) and the move of "bestmove"
    default void onBestMoves(int id, ArrayList<EngineMove> lines, String bestMove) {
    }

    // a depth has been completed
    default void onDepth(int id, int depth) {
    }

    default void onSearchStarted(int id, String fen, int multiPv) {
    }

    default void onDepthInfo(int id, long nodes, int nps, int timeMs) {
    }

    // every line the engine writes
    default void onLine(String line) {
    }

    // the lines, best first, each time a depth has been completed
    default void onMultiPv(int id, ArrayList<EngineMove> lines, String fen) {
    }

    // the search has ended with this many lines
    default void onBestMove(int id, int multiPv) {
    }
}
