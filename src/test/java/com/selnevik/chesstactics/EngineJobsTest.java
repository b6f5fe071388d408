package com.selnevik.chesstactics;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.chesstactics.Helpers.TacticDatabase;
import com.selnevik.chesstactics.UI.AnalysisController;
import com.selnevik.chesstactics.UI.LineView;
import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.ChessMove;
import com.selnevik.chesstactics.board.MoveHistory;
import com.selnevik.chesstactics.board.Side;
import com.selnevik.chesstactics.board.Square;
import com.selnevik.chesstactics.board.Tactic;
import com.selnevik.chesstactics.engine.StockfishEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's jobs as a user does them: real Main under Robolectric, real stockfish. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    static final String PUZZLE_1001 = "3r2k1/pbq2ppp/1p6/8/8/1P1Q4/PB3PPP/3R2K1 w - - 4 24";

    @Before
    public void freshStore() {
        ReflectionHelpers.setStaticField(TacticDatabase.class, "sHelper", null);
    }

    // Lets the main looper run, the real clock kept ahead of the looper's: the app plays the computer's move
    // once both have passed its delay.
    static void pass(Runnable step, long millis) throws InterruptedException {
        long looper = SystemClock.uptimeMillis();
        long real = System.currentTimeMillis();
        Thread.sleep(millis + millis / 5);
        step.run();
        Thread.sleep(Math.max(0, SystemClock.uptimeMillis() - looper - (System.currentTimeMillis() - real)));
    }

    // the engine answers on its own thread: waits, bounded, until the condition holds
    static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            pass(() -> Touch.idle(100), 100);
        }
        return condition.getAsBoolean();
    }

    static void tap(Main main, int id) throws InterruptedException {
        pass(() -> Touch.tap(main.findViewById(id)), 200);
    }

    static void move(Main main, String uci) throws InterruptedException {
        pass(() -> Touch.tapSquare(main, uci.substring(0, 2)), 200);
        pass(() -> Touch.tapSquare(main, uci.substring(2, 4)), 200);
    }

    // waits until the computer has answered: the game has that many moves and none is moving
    static boolean awaitMoves(Main main, int count) throws InterruptedException {
        return await(() -> main.moveHistory.getMoveCount() == count && !main.boardController.moveInProgress, 15);
    }

    static String fen(Main main) {
        return main.game.toFen(main.moveHistory, true);
    }

    static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    // the main line (solution, engine output, recommended moves) is drawn below the board, not over it
    static boolean mainLineBelowBoard(Main main) {
        int[] line = new int[2];
        int[] board = new int[2];
        main.findViewById(R.id.llMainLine).getLocationInWindow(line);
        main.boardController.chessboardLayout.getLocationInWindow(board);
        return line[1] >= board[1] + main.boardController.chessboardLayout.getHeight();
    }

    // the last move of the game is a legal move of the position given
    static void assertLegal(String before, ChessMove move) {
        Board board = new Board();
        board.loadFen(before);
        List<Square> targets = new ChessMove(board, new MoveHistory()).legalMoves(move.getFrom(), board, board.getSideToMove());
        assertTrue(before + " " + move.toUci(), targets.stream().anyMatch(square -> square.isSamePosition(move.getTo())));
    }

    static List<LineView> arrows(Main main) {
        RelativeLayout board = main.findViewById(R.id.chessboard);
        List<LineView> arrows = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof LineView) {
                arrows.add((LineView) board.getChildAt(i));
            }
        }
        return arrows;
    }

    static Set<Long> stockfishProcesses() {
        return ProcessHandle.current().descendants()
                .filter(p -> p.isAlive() && p.info().command().orElse("").contains("stockfish"))
                .map(ProcessHandle::pid).collect(Collectors.toSet());
    }

    // the menu Main started: its entries
    static List<String> menu(Main main) {
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        MenuDialog menu = Robolectric.buildActivity(MenuDialog.class, started.intent).setup().get();
        return Touch.entries(menu.findViewById(R.id.llContainer));
    }

    // taps the entries in turn in the menu Main started and hands Main its result
    static void choose(Main main, String... entries) throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MenuDialog menu = Robolectric.buildActivity(MenuDialog.class, started.intent).setup().get();
        for (String entry : entries) {
            pass(() -> Touch.tapEntry(menu.findViewById(R.id.llContainer), entry), 200);
        }
        shadowOf(main).receiveResult(started.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    // starts the app (its first puzzle, or the one it restores) and gives the puzzle up: the puzzle in review
    static Main review(ActivityController<Main> controller) throws InterruptedException {
        Main main = controller.setup().get();
        assertTrue(await(() -> main.moveHistory.getMoveCount() == 1 && !main.boardController.moveInProgress, 5));
        tap(main, R.id.btnGiveUp);
        assertTrue(await(main::isAnalyzeMode, 5));
        return main;
    }

    static void playAgainstAI(Main main, int from, int side) throws InterruptedException {
        tap(main, R.id.imgMenu);
        choose(main, main.getString(R.string.PlayAgainstAI), main.getString(from), main.getString(side));
    }

    @Test
    public void analysisShowsTheBestLineAndEndsWithTheReview() throws Exception {
        Set<Long> running = stockfishProcesses();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        Main main = review(controller);
        assertEquals(PUZZLE_1001, fen(main));
        int square = main.boardController.squareSize;

        tap(main, R.id.btnAnalyze);
        assertTrue(await(() -> text(main, R.id.txtMainLine).endsWith("(#2):  Qxd8+ Qxd8 Rxd8# "), 10));
        String line = text(main, R.id.txtMainLine);
        assertTrue(line, line.startsWith(main.getString(R.string.WhiteIsWinning))
                && line.contains(main.getString(R.string.Depth) + ": "));
        assertTrue(mainLineBelowBoard(main));
        // the arrow of Qxd8+ runs up the d-file from d3 to d8
        assertEquals(1, arrows(main).size());
        RelativeLayout.LayoutParams arrow = (RelativeLayout.LayoutParams) arrows(main).get(0).getLayoutParams();
        assertEquals(3 * square + square / 2, arrow.leftMargin + arrow.width / 2);
        assertEquals(5 * square, arrow.height);

        // the next position of the solution, analysed again: Black's forced recapture
        tap(main, R.id.imgGoRightAnalysis);
        tap(main, R.id.btnAnalyze);
        assertTrue(await(() -> text(main, R.id.txtMainLine).endsWith("(#1):  Qxd8 Rxd8# "), 10));
        arrow = (RelativeLayout.LayoutParams) arrows(main).get(0).getLayoutParams();
        assertEquals(1, arrows(main).size());
        assertEquals(square, arrow.height);

        assertFalse(running.containsAll(stockfishProcesses()));
        controller.pause().stop();
        assertTrue(await(() -> running.containsAll(stockfishProcesses()), 5));
    }

    @Test
    public void playsANewGameAgainstTheComputerUntilReset() throws Exception {
        Main main = review(Robolectric.buildActivity(Main.class));
        playAgainstAI(main, R.string.PlayAgainstAINewGame, R.string.PlayAgainstAIBlack);
        assertTrue(main.boardController.flipped);

        // the computer opens as White, answers the user's knight move, each time with a legal move
        assertTrue(awaitMoves(main, 1));
        assertLegal(Board.START_FEN, main.moveHistory.getCurrent());
        move(main, "g8f6");
        String afterUser = fen(main);
        assertTrue(awaitMoves(main, 3));
        assertLegal(afterUser, main.moveHistory.getCurrent());
        assertEquals(Side.BLACK, main.game.getSideToMove());

        // reset: the menu onResetRequested picks; Reset ends the game and shows the puzzle again
        tap(main, R.id.imgResetAnalysis);
        assertTrue(menu(main).contains(main.getString(R.string.Reset)));
        choose(main, main.getString(R.string.Reset));
        assertTrue(await(() -> fen(main).equals(PUZZLE_1001), 5));
        assertFalse(main.boardController.isAiGame());
    }

    @Test
    public void aMistakeOffersTheBetterPositionAndTheGameGoesOnToMate() throws Exception {
        Main main = review(Robolectric.buildActivity(Main.class));
        playAgainstAI(main, R.string.PlayAgainstAIFromPosition, R.string.PlayAgainstAIWhite);
        assertEquals(PUZZLE_1001, fen(main));

        // the queen left en prise on d7 is taken
        move(main, "d3d7");
        assertTrue(awaitMoves(main, 2));
        assertEquals(Side.BLACK, main.game.getPieceAt("d7").color);

        tap(main, R.id.imgResetAnalysis);
        assertEquals(List.of(main.getString(R.string.GoToWinningEval), main.getString(R.string.Reset)), menu(main));
        choose(main, main.getString(R.string.GoToWinningEval));
        assertTrue(await(() -> fen(main).equals(PUZZLE_1001) && main.boardController.isAiGame(), 5));

        // from there: Qxd8+, the computer's only move Qxd8, Rxd8#
        move(main, "d3d8");
        assertTrue(awaitMoves(main, 2));
        assertEquals("c7d8", main.moveHistory.getCurrent().toUci());
        move(main, "d1d8");
        assertTrue(await(() -> text(main, R.id.txtMainLine).equals(main.getString(R.string.Checkmate)), 5));
    }

    @Test
    public void aMistakeOffersTheMistakeAndTheGameGoesOnFromIt() throws Exception {
        // the app restores the puzzle it was left on: 1005, where White is winning
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uncommittedTactic", "1005").commit();
        Main main = review(Robolectric.buildActivity(Main.class));
        playAgainstAI(main, R.string.PlayAgainstAIFromPosition, R.string.PlayAgainstAIWhite);
        String start = fen(main);

        // the queen takes a pawn guarded twice and is taken
        move(main, "e2e6");
        assertTrue(awaitMoves(main, 2));
        tap(main, R.id.imgResetAnalysis);
        assertEquals(List.of(main.getString(R.string.GoToFirstMistake), main.getString(R.string.Reset)), menu(main));
        choose(main, main.getString(R.string.GoToFirstMistake));
        assertTrue(await(() -> main.game.toFen(new MoveHistory(), true).equals(start) && main.boardController.isAiGame(), 5));

        // the better move this time, and the computer answers it
        int moves = main.moveHistory.getMoveCount();
        move(main, "d3h7");
        String afterUser = main.game.toFen(new MoveHistory(), true);
        assertTrue(awaitMoves(main, moves + 2));
        assertLegal(afterUser, main.moveHistory.getCurrent());
    }

    @Test
    public void aMoveMadeBeforeTheStartIsScoredIsAnswered() throws Exception {
        // an engine that is slow to start: the user's move comes before the score of the starting position
        Path slow = Files.createTempDirectory("slow-engine");
        Files.writeString(slow.resolve("stockfish"), "#!/bin/sh\nsleep 2\nexec stockfish\n");
        slow.resolve("stockfish").toFile().setExecutable(true);
        String[] programDirs = StockfishEngine.programDirs;
        StockfishEngine.programDirs = new String[]{slow + "/"};
        try {
            Main main = review(Robolectric.buildActivity(Main.class));
            playAgainstAI(main, R.string.PlayAgainstAIFromPosition, R.string.PlayAgainstAIWhite);
            move(main, "d3d8");
            assertTrue(awaitMoves(main, 2));
            assertEquals("c7d8", main.moveHistory.getCurrent().toUci());
        } finally {
            StockfishEngine.programDirs = programDirs;
        }
    }

    @Test
    public void aResetWhileTheAnswerWaitsOutItsDelayLeavesTheNextGameItsOwnDelay() throws Exception {
        Main main = review(Robolectric.buildActivity(Main.class));
        playAgainstAI(main, R.string.PlayAgainstAIFromPosition, R.string.PlayAgainstAIWhite);
        move(main, "d3d7");
        // the computer has its answer and waits before it plays it: the user resets and starts a new game
        AnalysisController ai = ReflectionHelpers.getField(main.boardController, "aiGame");
        assertTrue(await(() -> (long) ReflectionHelpers.getField(ai, "pendingSince") != -1, 5));
        tap(main, R.id.imgResetAnalysis);
        if (shadowOf(main).peekNextStartedActivityForResult() != null) {
            choose(main, main.getString(R.string.Reset));
        }
        assertTrue(await(() -> fen(main).equals(PUZZLE_1001) && !main.boardController.isAiGame(), 5));
        playAgainstAI(main, R.string.PlayAgainstAINewGame, R.string.PlayAgainstAIBlack);

        // the computer's first move of the new game waits out a delay of its own, then comes
        await(() -> false, 1);
        assertEquals(0, main.moveHistory.getMoveCount());
        assertTrue(awaitMoves(main, 1));
        assertLegal(Board.START_FEN, main.moveHistory.getCurrent());
    }

    // a position of the test's own, stored as the puzzle the app was left on: the app, started again, restores it
    // and it is given up
    static Main reviewPosition(Main main, String fen, String oppMove, String tacticLine) throws InterruptedException {
        Tactic tactic = new Tactic();
        tactic.fen = fen;
        tactic.oppMove = oppMove;
        tactic.tacticLine = tacticLine;
        tactic.cloudId = "test " + fen;
        tactic.rating = 1200;
        tactic.rowId = Long.toString(main.tacticDatabase.insertTactic(tactic));
        main.settings.setUncommittedTactic(tactic);
        return review(Robolectric.buildActivity(Main.class));
    }

    @Test
    public void announcesMateStalemateInsufficientMaterialAndRepetitionAndResetsToTheReview() throws Exception {
        Main first = review(Robolectric.buildActivity(Main.class));
        String[][] games = {
                // position, the move before it, the user's moves, what is announced
                // the computer's only answer to the check is Rxe8
                {"3r2k1/5ppp/8/8/8/8/4RPPP/4R1K1 w - - 0 30", "d7d8", "e2e8 e1e8", first.getString(R.string.Checkmate)},
                {"7k/8/6K1/8/8/8/8/5Q2 w - - 0 1", "g8h8", "f1f7", first.getString(R.string.Stalemate)},
                {"7k/8/8/8/8/8/5n2/6K1 w - - 0 1", "d3f2", "g1f2", first.getString(R.string.Draw)},
                // the computer's king has one move each time: h8-g8-h8 while the user's king goes f6-e6-f6
                {"7k/R7/5K2/8/1B6/8/8/8 w - - 0 1", "g8h8", "f6e6 e6f6 f6e6 e6f6 f6e6 e6f6",
                        first.getString(R.string.Draw3FoldRep)},
        };
        for (String[] game : games) {
            Main main = reviewPosition(first, game[0], game[1], game[2].split(" ")[0]);
            playAgainstAI(main, R.string.PlayAgainstAIFromPosition, R.string.PlayAgainstAIWhite);
            assertEquals(game[0], fen(main));
            String[] moves = game[2].split(" ");
            for (int i = 0; i < moves.length && !text(main, R.id.txtMainLine).equals(game[3]); i++) {
                move(main, moves[i]);
                if (i < moves.length - 1) {
                    assertTrue(awaitMoves(main, 2 * i + 2));
                }
            }
            assertTrue(await(() -> text(main, R.id.txtMainLine).equals(game[3]), 5));
            // Reset, and Reset in the reset menu where there is one: the game ends, the position is in review again
            tap(main, R.id.imgResetAnalysis);
            if (shadowOf(main).peekNextStartedActivityForResult() != null) {
                choose(main, main.getString(R.string.Reset));
            }
            assertTrue(await(() -> fen(main).equals(game[0]) && !main.boardController.isAiGame(), 5));
        }
    }

    @Test
    public void openingTrainerTakesBackAMoveOutsideTheRecommendedOnes() throws Exception {
        Main main = review(Robolectric.buildActivity(Main.class));
        tap(main, R.id.imgMenu);
        choose(main, main.getString(R.string.OpeningTrainer));
        assertEquals(Board.START_FEN, fen(main));

        // the side is the trainer's pick; the computer opens when the user has Black
        boolean white = !main.boardController.flipped;
        if (white) {
            move(main, "e2e4");
        }
        assertTrue(awaitMoves(main, white ? 2 : 1));
        String position = fen(main);
        move(main, white ? "g2g4" : "g7g5");
        assertTrue(await(() -> text(main, R.id.txtMainLine).startsWith(main.getString(R.string.RecommendedMoves)), 15));
        assertEquals(position, fen(main));
        // the first three of the moves the trainer recommends (fewer if fewer pass its filter), each with its score
        List<?> recommended = ReflectionHelpers.getField(ReflectionHelpers.getField(main.boardController, "analysisGame"), "recommendedMoves");
        assertEquals(Math.min(3, recommended.size()), text(main, R.id.txtMainLine).split("\\(").length - 1);
        assertTrue(mainLineBelowBoard(main));
    }

    @Test
    public void withoutTheEngineProgramTheAppShowsNoEngineOutput() throws Exception {
        String[] programDirs = StockfishEngine.programDirs;
        StockfishEngine.programDirs = new String[]{"/no-such-dir/"};
        try {
            Main main = review(Robolectric.buildActivity(Main.class));
            tap(main, R.id.btnAnalyze);
            await(() -> false, 2);
            assertFalse(text(main, R.id.txtMainLine).contains(main.getString(R.string.Depth)));
            assertTrue(arrows(main).isEmpty());

            playAgainstAI(main, R.string.PlayAgainstAIFromPosition, R.string.PlayAgainstAIWhite);
            move(main, "d3d8");
            await(() -> false, 3);
            assertEquals(1, main.moveHistory.getMoveCount());
            assertEquals(Side.BLACK, main.game.getSideToMove());
        } finally {
            StockfishEngine.programDirs = programDirs;
        }
    }
}
