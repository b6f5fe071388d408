package com.selnevik.chesstactics.engine;

/**
 * One search for the engine: the position (FEN), how deep to search
 * (0: until stopped) and how many lines (MultiPV) to report.
 */
public class EngineCommand {
    // lines a move search reports: the computer picks among them and the opening trainer lists three
    static final int SEARCH_LINES = 5;

    final int id;
    final String fen;
    final int depth;
    final int multiPv;

    private EngineCommand(int id, String fen, int depth, int multiPv) {
        this.id = id;
        this.fen = fen;
        this.depth = depth;
        this.multiPv = multiPv;
    }

    // a search to the given depth with several lines, answered once by onBestMoves
    public static EngineCommand create(int id, String fen, int depth) {
        return new EngineCommand(id, fen, depth, SEARCH_LINES);
    }

    // analysis of the position, reported by onMultiPv at each depth until stopped
    public static EngineCommand forPosition(int id, String fen, int multiPv) {
        return new EngineCommand(id, fen, 0, multiPv);
    }
}
