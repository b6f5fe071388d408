/*
 * Runs the engine opponent with a delayed move and an evaluation log. analyse starts or reuses an
 * engine and queues a search of the current FEN; AnalysisEngineListener picks a move and posts
 * AnalysisResultRunnable to the UI thread, which calls playEngineMove. playEngineMove holds each
 * result back through delayHasPassed for about 1800 ms. It then either stores the score in
 * scoreStore, when only the user's position was searched, or executes the move and records it.
 * While waitingForUser is set, analyse reschedules itself instead of searching, and busy and
 * analysing mark work in progress until releaseEngine clears them.
 */
package com.selnevik.chesstactics.UI;

import android.os.Handler;
import android.view.View;

import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Helpers.Helpers;
import com.selnevik.chesstactics.Main;
import com.selnevik.chesstactics.R;
import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.ChessMove;
import com.selnevik.chesstactics.board.MistakeTracker;
import com.selnevik.chesstactics.board.OpeningBook;
import com.selnevik.chesstactics.board.Side;
import com.selnevik.chesstactics.engine.EngineCommand;
import com.selnevik.chesstactics.engine.EngineMove;
import com.selnevik.chesstactics.engine.StockfishEngine;

import java.util.ArrayList;

/**
 * Plays engine moves against the user and records the engine's
 * evaluation of each position in a MistakeTracker.
 */
public class AnalysisController {
    /**
     * Master switch: analyse and playEngineMove do nothing while it is false. startPlayAgainstAI
     * and resumeAgainstAI set it, and deactivate clears it.
     */
    public boolean enabled = false;
    /**
     * True from the queuing of a search until releaseEngine; a result that arrives while it is
     * false is dropped by AnalysisResultRunnable.
     */
    public boolean analysing = false;
    /**
     * Set while a search or its delayed move is pending; every return of playEngineMove clears it,
     * and so does releaseEngine.
     */
    public boolean busy = false;
    public boolean checkmated;
    public boolean stalemated;
    public boolean drawn;

    /**
     * Number of engine moves played in this game; it drives the thinking indicator and the "your
     * move" hints.
     */
    int analysisCount = 0;
    Side analysisSide = Side.BLACK;
    Main app;
    StockfishEngine analysisEngine;

    MistakeTracker scoreLog = null;
    /**
     * Evaluation log for the current game; each start or resume replaces it with a fresh tracker.
     */
    MistakeTracker scoreStore;

    boolean aiMovesFirst = true;

    /**
     * Set when the game starts with the user to move; later analyse calls only post rechecks until
     * playEngineMove accepts a delayed result and clears it.
     */
    boolean waitingForUser = false;
    int lastMoveNumber = 0;
    /**
     * Time at which the current result started its delay, or -1 when none has; together with
     * pendingLine, this is the state delayHasPassed keeps between calls.
     */
    long pendingSince = -1;
    /**
     * Latest result waiting out the delay; the posted runnable plays whatever is stored here when
     * it fires, so a newer result replaces an older one.
     */
    EngineMove pendingLine = null;
    Handler handler = new Handler();

    int bestScore = -10000;
    OpeningBook openingBook = new OpeningBook();

    public AnalysisController(Main app) {
        this.app = app;
        this.scoreStore = new MistakeTracker(app);
    }

    public boolean isSide(Side sm) {
        return analysisSide == sm;
    }

    /**
     * attempt counts restarts from the engine callback, and more than 5 stops. firstMove is true
     * on start and resume; then, if the user is to move, a score-only search runs instead of
     * returning.
     */
    public void analyse(final int attempt, final boolean firstMove) {
        if (!enabled) {
            return;
        }

        // Example: a game started with the user to move sets this flag below, so every later call
        // only re-posts itself every 1800 ms until a delayed result clears the flag.
        if (waitingForUser) {
            scheduleRecheck();
            return;
        }

        if (attempt > 5) {
            return;
        }

        final Side sideToMove = app.game.getSideToMove();
        String fen = app.game.toFen(app.moveHistory, true);
        DeviceUtils.logOut("FEN " + fen);

        boolean isAnalysedSideToMove = true;
        if (sideToMove != analysisSide) {
            if (firstMove) {
                isAnalysedSideToMove = false;
                waitingForUser = true;
            } else {
                return;
            }
        }

        final Board board = app.game.getBoard();
        busy = true;

        // The thinking indicator is shown only on the first engine turn, before the first-move
        // hint has been shown; after more than two engine moves it is hidden and the hint flag is
        // set.
        if (analysisCount < 1 && isAnalysedSideToMove && !Helpers.isFirstTimeYourMove) {
            app.feedback.setAiThinking(true);
        } else if (analysisCount > 2) {
            app.feedback.setAiThinking(false);
            Helpers.isFirstTimeYourMove = true;
        }

        // Score-only means the search is of the user's position, and its result becomes the
        // starting evaluation instead of being played.
        final boolean scoreOnly = !isAnalysedSideToMove;

        // Passed with the start and search steps; when invoked, it drops the engine and calls
        // analyse again with attempt one higher.
        final Callback callback = new Callback() {
            @Override
            public void accept(Object p) {
                releaseEngine();
                analysisEngine = null;
                analyse(attempt + 1, firstMove);
            }
        };

        // Lets a previous engine process its queue before the isFinished check below decides
        // whether to reuse it.
        if (analysisEngine != null) {
            analysisEngine.processQueue();
        }
        // an engine that is still usable keeps its listener
        if (analysisEngine == null || analysisEngine.isFinished()) {
            analysisEngine = new StockfishEngine(app, new AnalysisEngineListener(this, board, sideToMove, fen, scoreOnly, attempt, firstMove));

            // Only a new engine is queued to start; a reused one just receives the next command.
            analysisEngine.queueStartEngine(1, "stockfish", callback);
        }

        // Depth 6 before move 20 and depth 1 from move 20 on. Example: board.moveNumber 12
        // searches at depth 6, and 25 searches at depth 1.
        int searchDepth = 1;
        lastMoveNumber = board.moveNumber;
        if (lastMoveNumber < 20) {
            searchDepth = 6;
        }

        EngineCommand command = EngineCommand.create(1, fen, searchDepth);
        analysisEngine.queueCommand(command, callback);
        this.analysing = true;
        analysisEngine.processQueue();
        // With crossLocked set, the analyse button is hidden once a search is under way.
        if (app.crossLocked) {
            View btnAnalyze = app.findViewById(R.id.btnAnalyze);
            if (btnAnalyze != null) {
                btnAnalyze.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-enters analyse after 1800 ms as a fresh, non-first call with attempt 0.
     */
    private void scheduleRecheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // analyse schedules the recheck again while the user's position is still being scored
                analyse(0, false);
            }
        }, 1800);
    }

    /**
     * The first call for a result only starts the delay. The runnable posted by delayHasPassed
     * calls again with the stored line, and that call proceeds. Example: a result at t=0 sets
     * pendingSince and posts; the repeat call at about 1800 ms finds more than 1600 ms passed and
     * goes on to play or store the result.
     */
    final void playEngineMove(final EngineMove myLine, final Side side, final String fen, final Board board, final boolean scoreOnly) {
        if (!enabled) {
            busy = false;
            return;
        }

        // Keeps the newest result, so the delayed runnable plays it rather than the one that
        // started the delay.
        pendingLine = myLine;
        if (!delayHasPassed(myLine, fen, side, board, scoreOnly)) {
            busy = false;
            return;
        }

        // The engine is discarded before the result is used, so the next analyse call creates a
        // new one.
        releaseEngine();
        waitingForUser = false;

        // A score-only result starts the tracker with the evaluation of the user's position and
        // plays nothing.
        if (scoreOnly) {
            int scoreCp = myLine.getScore();
            scoreStore.initialize(scoreCp, myLine.isMate(), fen, analysisSide, side);
            DeviceUtils.logOut("SAVE SCORE ONLY " + scoreCp);
            busy = false;
            return;
        }

        String algebraic = myLine.getMove();
        final ChessMove move = ChessMove.parse(board, app.moveHistory, algebraic, side);

        // These end-of-game checks are made on the board before the move is executed.
        final boolean isMate = move.isCheckmate(board);
        final boolean isStale = move.isStalemate(board);
        final boolean isDraw = move.leavesInsufficientMaterial(board);

        // Runs after the board executes the move. It commits the move and counts it, starts the
        // tracker from this move's score if no score-only search did, and then records the move
        // with the FEN after it and the game's move number.
        final Callback callback = new Callback() {
            @Override
            public void accept(Object p) {
                DeviceUtils.logOut("ON EXECUTE");
                app.currentMove = move;
                app.applyUserMove();

                analysisCount++;

                if (analysisCount >= 1) {
                    app.feedback.showYourMove(false);
                }

                if (!scoreStore.isInitialized()) {
                    scoreStore.initialize(myLine.getScore(), myLine.isMate(), null, analysisSide, side);
                }
                String fenAfter = app.game.toFen(app.moveHistory, true);
                scoreStore.recordAiMove(myLine.getScore(), myLine.isMate(), move, fenAfter, app.game.getMoveNumber());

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
            }
        };
        app.boardController.executeMove(move, true, callback, 300, true, false);

        busy = false;
        // The first-move hint for a game the engine opened is shown once, guarded by the shared
        // Helpers flag that this sets.
        if (analysisCount <= 1 && aiMovesFirst && !Helpers.isFirstTimeYourMove) {
            app.feedback.showYourMove(true);
            Helpers.isFirstTimeYourMove = true;
        }
    }

    /**
     * On the first call schedules the move to be played again after a delay and
     * returns false; returns true once enough time has passed since then.
     */
    private boolean delayHasPassed(EngineMove myLine, final String fen, final Side side, final Board board, final boolean scoreOnly) {
        if (pendingSince == -1) {
            pendingSince = System.currentTimeMillis();
            pendingLine = myLine;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null pendingLine means a later call already passed the check and cleared
                    // it, so nothing is repeated.
                    if (pendingLine != null) {
                        playEngineMove(pendingLine, side, fen, board, scoreOnly);
                    }
                }
            }, 1800);
            return false;
        }
        // A call passes 200 ms before the full delay, once more than 1600 ms have passed since
        // pendingSince; passing resets the state, so the next result starts a new delay.
        if (System.currentTimeMillis() - (1800 - 200) > pendingSince) {
            pendingSince = -1;
            pendingLine = null;
            return true;
        }
        return false;
    }

    /**
     * Same selection as AiPlayer's pickMove, keyed to analysisSide. It takes a legal book reply
     * first, then the first result above 70 for White or above 20 for Black, then a random pick
     * among results above 5 for White or above -70 for Black, and otherwise the top result.
     */
    final EngineMove pickMove(ArrayList<EngineMove> results, Board board, Side sm, String fen) {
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

            if (analysisSide == Side.WHITE && score > 70) {
                return myLine;
            } else if (analysisSide == Side.BLACK && score > 20) {
                return myLine;
            } else {
                if (analysisSide == Side.WHITE && score > 5 || analysisSide == Side.BLACK && score > -70) {
                    betterAlternatives.add(myLine);
                }
            }
        }

        int alternativeCount = betterAlternatives.size();

        if (alternativeCount > 0) {
            int prefer = 3;
            if (alternativeCount > prefer && DeviceUtils.randomInt(1, 3) != 1) {
                alternativeCount = prefer;
            } else {
                alternativeCount--;
            }
            int sel = DeviceUtils.randomInt(0, alternativeCount);
            return betterAlternatives.get(sel);
        } else {
            return results.get(0);
        }
    }

    public void setScoreLog(MistakeTracker scoreLog) {
        this.scoreLog = scoreLog;
    }

    /**
     * Stops the engine, cancels every posted callback, including rechecks and delayed moves, and
     * clears the delay state.
     */
    public void deactivate() {
        releaseEngine();
        enabled = false;
        // the move of a result that waits out its delay is not played in the next game
        handler.removeCallbacksAndMessages(null);
        pendingSince = -1;
        pendingLine = null;
    }

    /**
     * sm is the user's side. A fresh tracker and reset counters are in place before analyse(0,
     * true), which, if the user moves first, searches the user's position for a starting score.
     */
    public void startPlayAgainstAI(Side sm) {
        DeviceUtils.logOut("START PLAY AGAINST AI");
        enabled = true;
        analysisCount = 0;
        scoreStore = new MistakeTracker(app);
        waitingForUser = false;

        if (sm == Side.BLACK) {
            analysisSide = Side.WHITE;
        } else {
            analysisSide = Side.BLACK;
        }

        if (app.game.getSideToMove() != analysisSide) {
            aiMovesFirst = false;
            app.feedback.showYourMove(true);
        }

        analyse(0, true);
    }

    /**
     * Unlike startPlayAgainstAI, the argument is the engine's own side, and analysisCount,
     * aiMovesFirst and waitingForUser are left as they were.
     */
    public void resumeAgainstAI(Side aiSide) {
        enabled = true;
        scoreStore = new MistakeTracker(app);
        analysisSide = aiSide;
        analyse(0, true);
    }

    /**
     * Stops and shuts down the engine and clears analysing and busy, so AnalysisResultRunnable
     * drops any result still on its way.
     */
    public final synchronized void releaseEngine() {
        if (analysisEngine != null) {
            analysisEngine.stop();
            analysisEngine.shutdown();
            analysisEngine = null;
        }
        analysing = busy = false;
    }
}
