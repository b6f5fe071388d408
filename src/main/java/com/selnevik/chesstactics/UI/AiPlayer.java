/*
 * Drives the computer opponent in a cycle. makeMove builds a FEN from the game and starts a fresh
 * engine search, and after 1800 ms AiDelayedRunnable plays whatever move the search stored in
 * aiLine through makeAIMove. Once that move is executed on the board, startPonderRecommendedMoves
 * runs a shallow search for the user's side and stores the acceptable replies in recommendedMoves.
 * On the next non-first call of makeMove, at least 4 seconds after that ponder started, the user's
 * move is checked against those replies, and a mismatch shows the recommendations and stops the
 * engine instead of replying. The engine field holds one engine, and each new search shuts down
 * the one it holds first.
 */
package com.selnevik.chesstactics.UI;

import android.os.Handler;

import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Helpers.Helpers;
import com.selnevik.chesstactics.Main;
import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.ChessMove;
import com.selnevik.chesstactics.board.OpeningBook;
import com.selnevik.chesstactics.board.Side;
import com.selnevik.chesstactics.engine.EngineCommand;
import com.selnevik.chesstactics.engine.EngineListener;
import com.selnevik.chesstactics.engine.EngineMove;
import com.selnevik.chesstactics.engine.StockfishEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the computer's side against the user.
 * Queries the engine for a move, applies it after a delay, and ponders
 * recommended moves so that mistakes of the user can be detected.
 */
public class AiPlayer {
    /**
     * Holds the move chosen by the latest search; a null aiLine means no result has arrived yet,
     * and AiDelayedRunnable checks for that before playing.
     */
    class AiLine {
        EngineMove move = null;
    }
    /**
     * Must be true for makeMove and makeAIMove to act; startPlayAgainstAI sets it.
     */
    public boolean active = false;
    int moveCount = 0;
    /**
     * Side the computer plays; startPlayAgainstAI sets it to the opposite of the user's side.
     */
    Side aiSide = Side.BLACK;
    Main app;
    /**
     * Cleared when the user is to move at the start; together with moveCount it decides whether
     * the first "your move" hint follows the computer's move.
     */
    boolean aiMovesFirst = true;
    /**
     * Board move number of the last search; results at move 20 or earlier go through pickMove for
     * book moves and variety, later ones take the top engine line.
     */
    int lastMoveNumber = 0;

    StockfishEngine engine;
    AiLine aiLine = null;
    Handler handler = new Handler();
    int bestScore = -10000;
    OpeningBook openingBook = new OpeningBook();
    /**
     * Start time in ms of the last ponder search; 0 means none has run yet, so the user's move may
     * be checked at once.
     */
    long lastMoveTime = 0;
    /**
     * Replies that the ponder search judged acceptable for the user; when the list is empty, every
     * user move is accepted.
     */
    List<EngineMove> recommendedMoves = new ArrayList<>();

    boolean waitingForEngine;

    public AiPlayer(Main app) {
        this.app = app;
    }


    public boolean isSide(Side sm) {
        return aiSide == sm;
    }

    /**
     * True when no ponder has started yet or more than 4000 ms have passed since the last one,
     * giving the shallow search time to fill recommendedMoves.
     */
    public boolean isTimeForCheckUserMove() {
        if (lastMoveTime == 0) {
            return true;
        }

        return System.currentTimeMillis() - lastMoveTime > 4000;
    }

    /**
     * attempt counts restarts from the engine callback: each retry adds one, and more than 5
     * stops. firstMove is true only at game start, when the user's move is not checked and, if the
     * user is to move, the engine only searches at depth 3 without playing.
     */
    public void makeMove(final int attempt, final boolean firstMove) {
        DeviceUtils.logOut("iii makeMove");
        if (!firstMove) {
            if (!isTimeForCheckUserMove()) {
                // retry once 4 seconds have passed since the last pondering started
                long delay = 4000 - Math.abs(System.currentTimeMillis() - lastMoveTime);
                // Example: with the ponder started 1500 ms ago, the same call is posted again
                // after 2500 ms, keeping attempt and firstMove.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        makeMove(attempt, firstMove);
                    }
                }, delay);
                DeviceUtils.logOut("iii NOT isTimeForCheckUserMove");
                return;
            }
            // A user move outside the recommended set ends this call without a reply from the
            // computer.
            if (isUserMistake()) {
                app.boardController.showRecommendedMoves(recommendedMoves);
                pauseEngine();
                return;
            }
        }

        if (!active) {
            DeviceUtils.logOut("iii MAke move 1: is not active");
            return;
        }
        // Attempts 0 to 5 are allowed; the sixth retry returns here.
        if (attempt > 5) {
            DeviceUtils.logOut("iii makeMove errorCount > 5");
            return;
        }

        final Side sideToMove = app.game.getSideToMove();
        String fen = app.game.toFen(app.moveHistory, true);

        DeviceUtils.logOut("iii makeMove FEN " + fen);
        boolean isAIToMove = true;

        // If it is not the computer's turn, at game start that only means a shallow search of the
        // user's position; on any later call it is an inconsistent state and the call returns.
        if (sideToMove != aiSide) {
            if (firstMove) {
                isAIToMove = false;
            } else {
                DeviceUtils.logOut("ccc ERROR isFirstMove == false");
                return;
            }

        }

        DeviceUtils.logOut("ccc sideToMove " + sideToMove.toString());
        DeviceUtils.logOut("ccc isAIToMove " + isAIToMove);
        final Board board = app.game.getBoard();

        // Passed with both queued steps. When invoked, it discards the engine and calls makeMove
        // again with attempt one higher, so repeated invocations end after attempt 5.
        final Callback callback = new Callback() {

            @Override
            public void accept(Object p) {
                releaseEngine();

                makeMove(attempt + 1, firstMove);
            }
        };
        // Shuts down any previous engine, including a ponder search that may still be running,
        // before a fresh one is created.
        if (engine != null) {
            engine.shutdown();
        }
        // the move of this search, not one left from the turn before
        aiLine = null;
        engine = new StockfishEngine(app, new EngineListener() {
            @Override
            public void onCurrentMove(int depth, String move, int moveNumber) {
            }
            @Override
            public void onScore(int line, long timeMs, int previousScore, int score) {
            }
            @Override
            public void onMessage(String text) {
            }

            @Override
            public void onBestMoves(int i, ArrayList<EngineMove> results, String uci) {
                if (results == null || results.isEmpty()) {
                    return;
                }

                // A single result is taken as it is; with several, positions up to move 20 go
                // through pickMove, and later ones take the first result.
                int count = results.size();
                EngineMove myLine = null;

                if (count == 1) {
                    myLine = results.get(0);

                } else {
                    if (count > 1) {

                        if (lastMoveNumber <= 20) {
                            myLine = pickMove(results, board, sideToMove, fen);

                        } else {
                            myLine = results.get(0);
                        }

                    } else {
                        myLine = results.get(0);
                    }

                }

                // Storing aiLine is what lets AiDelayedRunnable play; if the search reports
                // nothing within the delay, aiLine stays null and no move is played.
                if (myLine != null) {
                    aiLine = new AiLine();
                    aiLine.move = myLine;

                }
            }

            @Override
            public void onDepth(int line, int ply) {
            }
        });

        DeviceUtils.logOut("ccc queueStartEngine ");
        engine.queueStartEngine(1, "stockfish", callback);
        // The listener reads this when its results arrive, so it reflects the position searched
        // here.
        lastMoveNumber = board.moveNumber;

        // Depth 6 for a move the computer will play, and depth 3 when only the user's position is
        // searched at game start.
        final int searchDepth = isAIToMove ? 6 : 3;

        EngineCommand command = EngineCommand.create(1, fen, searchDepth);
        engine.queueCommand(command, callback);
        engine.processQueue();
        if (isAIToMove) {
            // give the engine time to find a move before playing it
            handler.postDelayed(new AiDelayedRunnable(this, sideToMove, board), 1800);

        }

    }


    /**
     * Runs after the computer's move is on the board, so sideToMove is the user. It searches at
     * depth 3 for the user's good replies and stamps lastMoveTime, which starts the 4-second wait
     * in makeMove.
     */
    private void startPonderRecommendedMoves() {
        DeviceUtils.logOut("iii startPonderRecommendedMoves");

        pauseEngine();

        final Side sideToMove = app.game.getSideToMove();
        String fen = app.game.toFen(app.moveHistory, true);
        DeviceUtils.logOut("FEN " + fen);
        final Board board = app.game.getBoard();

        // Unlike makeMove's callback, this one does not retry: it drops the engine and leaves
        // recommendedMoves as it was.
        final Callback callback = new Callback() {

            @Override
            public void accept(Object p) {
                releaseEngine();
                engine = null;

            }
        };
        if (engine != null) {
            engine.shutdown();
        }
        engine = new StockfishEngine(app, new EngineListener() {
            @Override
            public void onCurrentMove(int depth, String move, int moveNumber) {
            }
            @Override
            public void onScore(int line, long timeMs, int previousScore, int score) {
            }
            @Override
            public void onMessage(String text) {
            }

            @Override
            public void onBestMoves(int i, ArrayList<EngineMove> results, String uci) {
                if (results == null) {
                    return;
                }

                // Replaces the whole list, so replies from an earlier ponder never count for the
                // current position.
                recommendedMoves = filterCandidates(results, board, sideToMove, fen);
                waitingForEngine = false;

            }

            @Override
            public void onDepth(int line, int ply) {
            }
        });

        DeviceUtils.logOut("ccc queueStartEngine ");
        engine.queueStartEngine(1, "stockfish", callback);
        lastMoveNumber = board.moveNumber;
        int maxDepth = 3;
        EngineCommand command = EngineCommand.create(1, fen, maxDepth);
        engine.queueCommand(command, callback);
        engine.processQueue();

        // Taken when the search is queued, not when its results arrive, so makeMove's 4000 ms wait
        // counts from here.
        lastMoveTime = System.currentTimeMillis();
    }

    /**
     * True only when recommendations exist and none of them equals the user's last move in UCI
     * form; having no current move or an empty list counts as no mistake.
     */
    private boolean isUserMistake() {

        DeviceUtils.logOut("iii isUserMistake");

        if (app.currentMove == null) {
            return false;
        }
        String userMove = app.currentMove.toUci();
        boolean isMistake = true;
        DeviceUtils.logOut("userMove: " + userMove);
        synchronized (recommendedMoves) {
            DeviceUtils.logOut(" REC SIZE: " + recommendedMoves.size());

            for (EngineMove rline : recommendedMoves) {
                String recLine = rline.getMove();
                DeviceUtils.logOut("FOR REC: " + recLine);
                if (recLine != null && userMove.equals(recLine)) {
                    isMistake = false;
                }
            }
            if (recommendedMoves.size() == 0) {
                isMistake = false;
            }

            return isMistake;
        }

    }

    /**
     * Prefers a legal opening-book reply, returning the engine's own entry for that move when
     * results contain one. Otherwise it scans the results in order for the first clearly good one
     * for aiSide, then picks randomly among the acceptable ones, and finally falls back to the top
     * result.
     */
    private EngineMove pickMove(ArrayList<EngineMove> results, Board board, Side sm, String fen) {
        EngineMove m = openingBook.chooseResponse(board, fen);

        if (m != null) {

            ChessMove parsedMove = ChessMove.parse(board, app.moveHistory, m.getMove(), sm);
            if (parsedMove != null) {
                for (EngineMove aLine : results) {
                    if (aLine.getMove().equals(m.getMove())) {
                        m = aLine;
                        break;
                    }
                }
                return m;
            }
        }

        ArrayList<EngineMove> betterAlternatives = new ArrayList<EngineMove>();

        if (bestScore == -10000) {
            EngineMove selectedFirst = results.get(0);
            bestScore = selectedFirst.getScore();
        }

        for (int i = 0; i < results.size(); i++) {
            EngineMove myLine = results.get(i);
            int score = myLine.getScore();

            // For White, a score above 70 is taken at once and above 5 is acceptable; for Black,
            // above 20 is taken and above -70 is acceptable. Example: Black with scores 10, -30
            // and -90 takes nothing at once and keeps the first two as alternatives.
            if (aiSide == Side.WHITE && score > 70) {
                return myLine;
            } else if (aiSide == Side.BLACK && score > 20) {
                return myLine;
            } else {

                if (aiSide == Side.WHITE && score > 5 || aiSide == Side.BLACK && score > -70) {

                    betterAlternatives.add(myLine);
                }
            }

        }

        int alternativeCount = betterAlternatives.size();

        if (alternativeCount > 0) {

            int prefer = 3;

            // alternativeCount becomes the upper bound passed to randomInt(0, ...) for the index:
            // 3 when there are more than three alternatives and randomInt(1, 3) does not return 1,
            // otherwise the last index. Example: five alternatives give bound 3 on a roll of 2,
            // and bound 4 on a roll of 1.
            if (alternativeCount > prefer && DeviceUtils.randomInt(1, 3) != 1) {
                alternativeCount = prefer;
            } else {
                alternativeCount--;

            }
            int sel = DeviceUtils.randomInt(0, alternativeCount);
            return betterAlternatives.get(sel);

        } else {
            // With no acceptable alternative, the engine's first result is used.
            return results.get(0);
        }
    }

    /**
     * Keeps the results that are acceptable for the user's side, above 0 for White and above -80
     * for Black. If none qualifies, the unfiltered results are returned, so recommendedMoves is
     * empty only when the engine returned an empty list.
     */
    private ArrayList<EngineMove> filterCandidates(ArrayList<EngineMove> results, Board b, Side sideToMove,
                                                   String fen) {

        ArrayList<EngineMove> filtered = new ArrayList<EngineMove>();
        for (int i = 0; i < results.size(); i++) {
            EngineMove l = results.get(i);
            int score = l.getScore();

            if (sideToMove == Side.WHITE && score > 0 || sideToMove == Side.BLACK && score > -80) {

                filtered.add(l);
            }
        }

        if (filtered.size() == 0) {
            return results;

        } else {

            return filtered;
        }

    }

    /**
     * Parses the chosen move against the board captured when the search started; an unparsable
     * move returns without playing. The checkmate, stalemate and material checks are made on that
     * board before the move is executed.
     */
    final void makeAIMove(EngineMove myLine, final Side sideToMove, final Board b) {

        DeviceUtils.logOut("iii makeAIMove");
        if (!active) {
            DeviceUtils.logOut("zzz makeAIMove isActive = false");
            return;
        }
        // The search is only stopped here, not shut down; the ponder started after the move
        // replaces the engine.
        pauseEngine();

        String algebraic = myLine.getMove();
        final ChessMove move = ChessMove.parse(b, app.moveHistory, algebraic, sideToMove);
        DeviceUtils.logOut("zzz makeAIMove algebraic: " + algebraic);
        if (move == null) {
            return;
        }

        final boolean isMate = move.isCheckmate(b);
        final boolean isStale = move.isStalemate(b);
        final boolean isDraw = move.leavesInsufficientMaterial(b);

        // Runs once the board has executed the move. It commits the move through applyUserMove,
        // counts it, reports mate, stalemate or draws, and then starts pondering the user's reply,
        // which later lets makeMove check the user's move.
        final Callback callback = new Callback() {

            @Override
            public void accept(Object p) {
                DeviceUtils.logOut("ON EXECUTE");
                app.currentMove = move;
                app.applyUserMove();

                moveCount++;

                if (isMate) {
                    app.feedback.showCheckmate();

                } else if (isStale) {
                    app.feedback.showStalemate();

                } else if (isDraw) {
                    app.feedback.showDraw();
                }

                if (app.moveHistory.isThreefoldRepetition()) {
                    app.feedback.showDrawByRepetition();
                }
                if (app.moveHistory.isFiftyMoveRule()) {
                    app.feedback.showFiftyMoveDraw();
                }

                startPonderRecommendedMoves();

            }

        };
        app.boardController.executeMove(move, true, callback, 300, true, false);

        // Shows the "your move" hint when the computer opened, guarded by the shared Helpers flag
        // that this sets. It runs right after executeMove is called, not from its callback.
        if (moveCount <= 1 && aiMovesFirst) {
            if (!Helpers.isFirstTimeYourMove) {
                app.feedback.showYourMove(true);

                Helpers.isFirstTimeYourMove = true;
            }

        }
    }

    /**
     * sm is the user's side and the computer takes the other. If the user is to move, aiMovesFirst
     * is cleared and makeMove(0, true) only runs a shallow search of the user's position.
     */
    public void startPlayAgainstAI(Side sm) {
        DeviceUtils.logOut("START PLAY AGAINST AI");

        active = true;
        moveCount = 0;

        if (sm == Side.BLACK) {
            aiSide = Side.WHITE;
        } else {
            aiSide = Side.BLACK;
        }

        if (app.game.getSideToMove() != aiSide) {
            aiMovesFirst = false;
            app.feedback.showYourMove(true);
        }

        makeMove(0, true);
    }

    /**
     * Stops the current search but keeps the engine object; it synchronizes on this object, as
     * releaseEngine does, so the two do not interleave.
     */
    public final synchronized void pauseEngine() {

        if (engine != null) {
            engine.stop();
        }

    }

    /**
     * Shuts the engine down and clears the field, so the next search must create a new engine.
     */
    public final synchronized void releaseEngine() {

        if (engine != null) {
            engine.shutdown();
            engine = null;
        }
    }


}
