package com.selnevik.chesstactics.engine;

import com.selnevik.chesstactics.board.Side;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StockfishEngineTest {

    static final String AFTER_E4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1";
    static final String SCHOLARS_MATE = "r1bqkbnr/pppp1ppp/2n5/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 4 4";

    // records what the engine reports; reported counts the reports on one position, done the ends of searches
    static class Recorder implements EngineListener {
        final List<String> reports = new ArrayList<>();
        final List<String> fens = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        final List<String> bestMoves = new ArrayList<>();
        volatile ArrayList<EngineMove> best;
        volatile String awaitedFen;
        volatile CountDownLatch reported;
        final CountDownLatch done = new CountDownLatch(1);

        void expect(String fen, int count) {
            reported = new CountDownLatch(count);
            awaitedFen = fen;
        }

        @Override
        public synchronized void onMultiPv(int id, ArrayList<EngineMove> lines, String fen) {
            reports.add(describe(lines));
            fens.add(fen);
            if (fen.equals(awaitedFen)) {
                reported.countDown();
            }
        }

        @Override
        public void onMessage(String text) {
            messages.add(text);
        }

        @Override
        public synchronized void onBestMoves(int id, ArrayList<EngineMove> lines, String bestMove) {
            best = lines;
            bestMoves.add(bestMove);
            done.countDown();
        }
    }

    static String describe(List<EngineMove> lines) {
        StringBuilder sb = new StringBuilder();
        for (EngineMove line : lines) {
            sb.append(line.getDepth()).append(' ').append(line.getScoreFor(Side.BLACK)).append(' ')
                    .append(String.join(",", line.getPvMoves())).append("; ");
        }
        return sb.toString();
    }

    // a stand-in engine program that answers "go" with the given lines
    static String fakeEngine(String... output) throws Exception {
        File lines = File.createTempFile("engine", ".txt");
        Files.write(lines.toPath(), Arrays.asList(output));
        File script = File.createTempFile("engine", ".sh");
        Files.write(script.toPath(), Arrays.asList("#!/bin/sh", "while read c; do case $c in go*) cat " + lines + ";; quit) exit;; esac; done"));
        script.setExecutable(true);
        lines.deleteOnExit();
        script.deleteOnExit();
        return script.getPath();
    }

    @Test
    public void parsesMultiPvLinesScoresAndBestMove() throws Exception {
        String engineProgram = fakeEngine(
                "info string NNUE evaluation using nn-ad9b42354671.nnue enabled",
                "info depth 1 currmove e7e5 currmovenumber 1",
                "info depth 1 seldepth 1 multipv 1 score cp -20 nodes 20 nps 20000 hashfull 0 tbhits 0 time 1 pv e7e5",
                "info depth 1 seldepth 1 multipv 2 score cp -35 nodes 20 nps 20000 hashfull 0 tbhits 0 time 1 pv c7c5",
                "info depth 1 seldepth 1 multipv 3 score mate -4 nodes 20 nps 20000 hashfull 0 tbhits 0 time 1 pv f7f6 d1h5",
                "info depth 2 seldepth 3 multipv 1 score cp -24 nodes 90 nps 45000 hashfull 0 tbhits 0 time 2 pv c7c5 g1f3 d7d6",
                "info depth 1 seldepth 1 multipv 2 score cp -20 nodes 90 nps 45000 hashfull 0 tbhits 0 time 2 pv e7e5",
                "info depth 2 seldepth 2 multipv 3 score cp 15 lowerbound nodes 90 nps 45000 hashfull 0 tbhits 0 time 2 pv g7g6",
                "bestmove c7c5 ponder g1f3");
        String depth1 = "1 -0.20 e7e5; 1 -0.35 c7c5; 1 #-4 f7f6,d1h5; ";
        String depth2 = "2 -0.24 c7c5,g1f3,d7d6; 1 -0.20 e7e5; 1 #-4 f7f6,d1h5; ";

        // three lines asked: each round is complete at its third line
        Recorder analysis = new Recorder();
        StockfishEngine engine = new StockfishEngine(RuntimeEnvironment.getApplication(), analysis);
        engine.start(1, engineProgram, null);
        engine.send(EngineCommand.forPosition(1, AFTER_E4, 3), null);
        engine.startSearch();
        assertTrue(analysis.done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(depth1, depth2), analysis.reports);
        assertEquals(AFTER_E4, analysis.fens.get(0));
        assertEquals(Arrays.asList("NNUE evaluation using nn-ad9b42354671.nnue enabled"), analysis.messages);
        engine.shutdown();

        // more lines asked than the position gives: each round ends with the next one or with bestmove
        Recorder search = new Recorder();
        engine = new StockfishEngine(RuntimeEnvironment.getApplication(), search);
        engine.queueStartEngine(1, engineProgram, null);
        engine.queueCommand(EngineCommand.create(1, AFTER_E4, 8), null);
        engine.processQueue();
        assertTrue(search.done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(depth1, depth2), search.reports);
        assertEquals(depth2, describe(search.best));
        assertEquals(Arrays.asList("c7c5"), search.bestMoves);
    }

    @Test
    public void searchesWithStockfish() throws Exception {
        // analysis until stopped; a new position replaces the search before it, whose end is not reported
        Recorder analysis = new Recorder();
        StockfishEngine engine = new StockfishEngine(RuntimeEnvironment.getApplication(), analysis);
        analysis.expect(SCHOLARS_MATE, 1);
        engine.start(1, "stockfish", null);
        engine.send(EngineCommand.forPosition(1, SCHOLARS_MATE, 2), null);
        engine.startSearch();
        assertTrue(analysis.reported.await(10, TimeUnit.SECONDS));
        analysis.expect(AFTER_E4, 3);
        engine.send(EngineCommand.forPosition(1, AFTER_E4, 2), null);
        engine.startSearch();
        assertTrue(analysis.reported.await(10, TimeUnit.SECONDS));
        engine.stop();
        assertTrue(analysis.done.await(10, TimeUnit.SECONDS));
        assertFalse(engine.isFinished());
        engine.shutdown();
        assertTrue(engine.isFinished());
        assertEquals(1, analysis.bestMoves.size());
        assertEquals(2, analysis.best.size());
        assertEquals(analysis.best.get(0).getMove(), analysis.bestMoves.get(0));
        assertEquals(AFTER_E4, analysis.fens.get(analysis.fens.size() - 1));
    }
}
