/*
 * Runs the chess-tactics screen: it picks a puzzle from the local tactic database near the
 * player's stored rating, sets up the board, and judges each move the user enters against the
 * tactic's main line and its alternatives. A mode field switches between Puzzle and Analyze, and
 * most entry points first reset the board controller and then load a tactic or position through
 * loadTactic or loadFenPosition. Board, move history, current tactic and attempt tracker are
 * shared fields that the board callbacks read and replace. Animations and delayed work go through
 * uiHandler, so the board state is only updated after the board controller reports that a move
 * animation has finished. Results from MenuDialog come back through onActivityResult, keyed by
 * numeric request codes.
 */
package com.selnevik.chesstactics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.selnevik.chesstactics.Helpers.BackgroundSyncService;
import com.selnevik.chesstactics.Helpers.CloudSync;
import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Helpers.ReviewHelper;
import com.selnevik.chesstactics.Helpers.Settings2;
import com.selnevik.chesstactics.Helpers.SoundPlayer;
import com.selnevik.chesstactics.Helpers.TacticDatabase;
import com.selnevik.chesstactics.Helpers.TacticUpdate;
import com.selnevik.chesstactics.Helpers.TextHolder;
import com.selnevik.chesstactics.UI.Callback;
import com.selnevik.chesstactics.UI.ChessBoardController;
import com.selnevik.chesstactics.UI.InputDialogHelper;
import com.selnevik.chesstactics.UI.MainHolder;
import com.selnevik.chesstactics.UI.PressableTouchListener;
import com.selnevik.chesstactics.UI.PuzzleInfoPanel;
import com.selnevik.chesstactics.UI.ViewEventListener;
import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.ChessMove;
import com.selnevik.chesstactics.board.MoveHistory;
import com.selnevik.chesstactics.board.PieceType;
import com.selnevik.chesstactics.board.Puzzle;
import com.selnevik.chesstactics.board.Side;
import com.selnevik.chesstactics.board.Square;
import com.selnevik.chesstactics.board.Tactic;
import com.selnevik.chesstactics.pgn.game.PgnGame;
import com.selnevik.chesstactics.pgn.parser.PgnParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Main extends Activity {

	/**
	 * Puzzle means the user is solving the current tactic; Analyze covers free analysis, reviewing
	 * a tactic, and games against the engine.
	 */
	public enum AppMode {
		Puzzle, Analyze;
	}

	/**
	 * Passed to MenuDialog as a string through toString, and used to choose which stored
	 * evaluation position to jump to in goToEvalPosition.
	 */
	public enum EvalCategory {
		Equal, Better, Winning, NoEval;
	}

	/**
	 * Selects the extra and request code that openMenuDialog sends; RatePuzzleInAnalysis has no
	 * branch of its own there and falls through to request code 75.
	 */
	enum MenuRequest {
		RatePuzzle, RatePuzzleInAnalysis, PawnPromotion, ResetPlayAgainstAIWithMistakes, ResetPlayAgainstAINoMistakes, isMistakeLoadedAndAreOtherMistakesAvailable
	}

	/**
	 * These static flags outlive a single activity instance, so onCreate sets superUser,
	 * qualityTesting and syncDisabled back to false on every creation.
	 */
	public static boolean superUser = false;
	public static boolean qualityTesting = false;
	public static boolean syncDisabled = false;
	public static boolean superUserAutoStart = false;
	/**
	 * Cleared by copyDatabaseFromAssets when no database file path or file exists; on first launch
	 * onCreate then sends the user to the Loading screen instead of continuing.
	 */
	private static boolean databaseReady = true;
	/**
	 * Pause in milliseconds between solving a puzzle and loading the next one; easy mode adds 1000
	 * ms on top of it.
	 */
	private static int solveDelayMs = 1800;

	/**
	 * When set, isPeriodicPrompt turns every eighth tactic load into a retry of an earlier
	 * incorrect tactic.
	 */
	public static boolean trainingMode = false;

	/**
	 * Static so that MenuDialog can read the tactic of the launching screen; openMenuDialog and
	 * openAnalysisMenu set it just before starting the dialog.
	 */
	public static Tactic activeTactic;
	public static String kingNotation;
	/**
	 * Localized piece letters, read once from string resources in onCreate and shared statically.
	 */
	public static String queenNotation;
	public static String rookNotation;
	public static String bishopNotation;
	public static String knightNotation;
	public int tinyPadding;
	public int smallPadding;
	public int mediumPadding;
	public int largePadding;

	/**
	 * Holds the promotion callback between requestPawnPromotion and the result with request code
	 * 74; it is never cleared, so a later result reuses the last stored callback.
	 */
	Callback pendingCallback;
	public MainHolder mainHolder;

	/**
	 * In Puzzle mode this is the tactic to return to after retrying an earlier one;
	 * applyPendingTactic loads it and then sets it back to null.
	 */
	Tactic pendingTactic;
	public Tactic currentTactic;
	public ChessMove currentMove;
	public Board game;
	public MoveHistory moveHistory;
	public int multiPv = 1;

	/**
	 * Tracks attempts, hints and solve time for the tactic on screen; it is rebuilt whenever a
	 * different tactic is loaded.
	 */
	public Puzzle attemptTracker;
	public SoundPlayer soundPlayer;
	public TacticDatabase tacticDatabase;
	public Settings2 settings;
	/**
	 * Position strings of the tactics started this session, appended in startTactic;
	 * wasRecentlySeen compares against the last six of them.
	 */
	private List<String> recentTacticTexts;
	public PuzzleInfoPanel feedback;
	public ChessBoardController boardController;

	public AppMode mode = AppMode.Puzzle;
	/**
	 * True after startFreeAnalysis; goBack and goForward then walk the move history instead of the
	 * tactic line.
	 */
	boolean freeBoardMode = false;
	/**
	 * Set only in onCreate, so the first loadNextTactic call can restore a tactic stored by
	 * onStop; loadNextTactic clears it afterwards.
	 */
	boolean restoreSavedTactic = false;
	/**
	 * Set from landscape orientation in onCreate; when true, swipe up and swipe down do nothing,
	 * while swipe left and swipe right still work.
	 */
	public boolean crossLocked = false;
	public boolean showHints = false;

	public boolean praiseEnabled = true;
	public boolean praiseInGerman = false;
	/**
	 * Starts as the database count of done tactics and is incremented by each loadTactic call.
	 */
	public int sessionCount = 0;

	public boolean easyMode = false;
	/**
	 * Persisted through settings so the every-eighth rhythm of isPeriodicPrompt carries on across
	 * launches.
	 */
	int attemptCounter = 0;
	/**
	 * Reset to zero before each idle-wait loop and incremented by each retry in RetryLoadPosition
	 * and RetryRestart.
	 */
	int retryCount = 0;
	ReviewHelper reviewHelper = null;

	/**
	 * Created in onCreate on the main thread, so every posted runnable runs on the UI thread.
	 */
	Handler uiHandler;
	/**
	 * Solve timer: startTime marks the current running stretch, and elapsedMillis collects the
	 * stretches that ended with pauseTimer.
	 */
	long startTime = 0;
	long elapsedMillis = 0;
	long totalPauseMillis = 0;
	/**
	 * Set after the first startAnalysis call, so the cloud update for the previous tactic is only
	 * sent from the second call on.
	 */
	boolean analysisStarted = false;

	/**
	 * Shares the PNG last written by saveBitmapToFile; the FileProvider authority is the package
	 * name, so the manifest provider must be registered under that authority.
	 */
	private void shareScreenshot() {
		File imagePath = new File(getFilesDir(), "images");
		File newFile = new File(imagePath, "image.png");
		Uri contentUri = FileProvider.getUriForFile(
				getApplicationContext(), getPackageName(), newFile);

		if (contentUri == null)
			return;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		shareIntent.setFlags(
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
		shareIntent.setData(contentUri);

		// Each app that can handle the share intent gets explicit read and write permission on the
		// URI; the flags on the intent alone may not reach every target that the chooser offers.
		List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_ALL);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			if (DeviceUtils.isNotEmpty(packageName)) {
				grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
		// Request code 43 makes onActivityResult reload the current position once the chooser
		// returns.
		startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.ShareTactic)), 43);
	}

	private void shareBoardImage() {
		// Reloading the current tactic into Analyze mode first makes the captured image show the
		// tactic position, not whatever move sequence was on screen.
		loadCurrentPosition();
		RelativeLayout boardView = boardController.chessboardLayout;
		if (boardView != null) {
			Bitmap bitmap = DeviceUtils.viewToBitmap(boardView);
			if (bitmap != null) {
				shareBitmap(bitmap);
			}
		}
	}

	/**
	 * Static so that other activities can start a tactic download; it does nothing when offline or
	 * low on storage, or when onlyIfStale is set and no fetch is due for a normal user.
	 */
	public static void startBackgroundSync(Activity activity, Settings2 settings, boolean onlyIfStale) {
		if (!DeviceUtils.isOnline(activity))
			return;

		if (onlyIfStale) {
			if (!settings.isTacticFetchDue(true) && !superUser)
				return;
		}

		if (!DeviceUtils.hasEnoughSpace(activity))
		{
			DeviceUtils.logOut( "NOT ENOUGH STORATE AVAILABLE");
			return;
		}

		// The fetch time and start marker are stored before the work is queued, so a second call
		// right after this one sees no fetch as due and does not queue the work again.
		settings.saveTacticFetchTime();

		DeviceUtils.logOut("FETCH TACTICS FROM SERVER II ");

		settings.markTacticFetchStarted();
		Intent intent = new Intent(activity, BackgroundSyncService.class);
		if (superUser) {
			intent.putExtra("SUPERUSER", "true");
		}
		BackgroundSyncService.enqueueWork(activity, intent);
	}

	/**
	 * Only English or German locales get the eight varied messages; nextInt(8) returns 0 to 7, so
	 * the switch covers every value, and all other locales always get the plain Correct string.
	 */
	private String randomCorrectMessage() {
		if (praiseEnabled || praiseInGerman) {
			int message = new Random().nextInt(8);
			switch (message) {
			case 0:
				return getString(R.string.Correct);
			case 1:
				return getString(R.string.Correct1);
			case 2:
				return getString(R.string.Correct2);
			case 3:
				return getString(R.string.Correct3);
			case 4:
				return getString(R.string.Correct4);
			case 5:
				return getString(R.string.Correct5);
			case 6:
				return getString(R.string.Correct6);
			case 7:
				return getString(R.string.Correct7);
			}
		}
		return getString(R.string.Correct);
	}

	/**
	 * The dialog text is filled with a sample PGN game. When the callback gets non-empty text that
	 * parses, the game's move history becomes the free-analysis line; the dialog closes in every
	 * case.
	 */
	private void showImportPgnDialog() {
		int width = DeviceUtils.getScreenWidth(this);
		final InputDialogHelper dialog = new InputDialogHelper(this, width);
		dialog.showPromptDialog("Import PGN", "", new Callback() {
			@Override
			public void accept(Object data) {
				String pgn = (String) data;
				if (DeviceUtils.isNotEmpty(pgn)) {
					PgnParser parser = new PgnParser(pgn);
					PgnGame game = parser.parse();
					if (game != null) {
						MoveHistory moveHistory = game.getMoveHistory();
						startFreeAnalysis(moveHistory);
						DeviceUtils.hideSystemUi(Main.this);
						if (settings.isImmersiveMode()) {
							DeviceUtils.doNothing(Main.this);
						}
					}
				}
				dialog.dismiss();
			}
		}, null);
		dialog.replaceInput("[Event \"F/S Return Match\"]\n[Site \"Belgrade, Serbia JUG\"]\n[Date \"1992.11.04\"]\n[Round \"29\"]\n[White \"Fischer, Robert J.\"]\n[Black \"Spassky, Boris V.\"]\n[Result \"1/2-1/2\"]\n\n1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 {This opening is called the Ruy Lopez.}\n4. Ba4 Nf6 5. O-O Be7 6. Re1 b5 7. Bb3 d6 8. c3 O-O 9. h3 Nb8 10. d4 Nbd7\n11. c4 c6 12. cxb5 axb5 13. Nc3 Bb7 14. Bg5 b4 15. Nb1 h6 16. Bh4 c5 17. dxe5\nNxe4 18. Bxe7 Qxe7 19. exd6 Qf6 20. Nbd2 Nxd6 21. Nc4 Nxc4 22. Bxc4 Nb6\n23. Ne5 Rae8 24. Bxf7+ Rxf7 25. Nxf7 Rxe1+ 26. Qxe1 Kxf7 27. Qe3 Qg5 28. Qxg5\nhxg5 29. b3 Ke6 30. a3 Kd6 31. axb4 cxb4 32. Ra5 Nd5 33. f3 Bc8 34. Kf2 Bf5\n35. Ra7 g6 36. Ra6+ Kc5 37. Ke1 Nf4 38. g3 Nxh3 39. Kd2 Kb5 40. Rd6 Kc5 41. Ra6\nNf2 42. g4 Bd3 43. Re6 1/2-1/2");
		dialog.showFullscreen();
	}

	/**
	 * For example, 3 yields "3 " followed by the localized Attempts word.
	 */
	private String attemptsLabel(int attempts) {
		String text = Integer.toString(attempts) + " ";
		text += getString(R.string.Attempts);
		return text;
	}

	/**
	 * The promotion menu returns with request code 74, and onActivityResult then hands the chosen
	 * piece type to this callback.
	 */
	private void requestPawnPromotion(Callback callback) {
		pendingCallback = callback;
		openMenuDialog(MenuRequest.PawnPromotion, null, null);
	}

	/**
	 * Returns the solve time and the average on two lines, but returns an empty string when the
	 * tactic has no average of at least one second or when the recorded solve time is zero; for
	 * example, 45 and 60 seconds give the formatted 45, a newline, then "(Average: " and the
	 * formatted 60.
	 */
	private String solveTimeText() {
		if (currentTactic.avgSolvedInSeconds < 1)
			return "";
		int solvedInSeconds = attemptTracker.solvedInSeconds;
		String text = DeviceUtils.formatDuration(solvedInSeconds) + "\n";
		text += "(";
		text += getString(R.string.Average);
		text += ": ";
		text += DeviceUtils.formatDuration(currentTactic.avgSolvedInSeconds);
		text += ")";
		if (solvedInSeconds > 0)
			return text;
		return "";
	}

	/**
	 * Only checks for game end after the user's move in an engine or analysis game. The board is
	 * examined on a background thread, and the result is shown on the UI thread 500 ms later, so
	 * it appears after the move animation.
	 */
	private void scheduleGameEndCheck(ChessMove move, Board game) {
		if (((boardController.isAiGame() && !boardController.isAiTurn(game.getSideToMove()))
				|| (boardController.isAnalysisGame() && !boardController.isAnalysisTurn(game.getSideToMove())))
				&& !boardController.isAiTurn(game.getSideToMove())) {
			
			DeviceUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					// Checkmate takes precedence over stalemate, and stalemate over insufficient
					// material; at most one of the three outcomes is shown.
					final boolean scheduleCheckmate = move.isCheckmate(game);
					final boolean scheduleStalemate = move.isStalemate(game);
					final boolean scheduleInsufficient = move.leavesInsufficientMaterial(game);
					
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							if (scheduleCheckmate) {
								feedback.showCheckmate();
								boardController.markAiGameCheckmate();
							} else if (scheduleStalemate) {
								feedback.showStalemate();
								boardController.markAiGameStalemate();
							} else if (scheduleInsufficient) {
								feedback.showDraw();
								boardController.markAiGameDrawn();
							}
							
						}
					};

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							uiHandler.postDelayed(r, 500);
						}
					});
				}
			});

		}
	}

	/**
	 * Used in easy mode: it tries a new tactic within the bounds from Tactic.ratingBounds, then
	 * the same range with the lower bound 200 lower, then any tactic in the original range, then
	 * any tactic at all. Each of the first two misses starts a sync for more tactics.
	 */
	private Tactic findTacticNearRating(int playerRating, int level) {
		boolean syncRequested = true;
		boolean syncRequestedForNewer;

		int[] ratingRange = Tactic.ratingBounds(playerRating, level);
		Tactic tactic = tacticDatabase.fetchRandomNewTacticInRange(
				ratingRange[0], ratingRange[1]);

		if (tactic == null) {
			tactic = tacticDatabase.fetchRandomNewTacticInRange(
					ratingRange[0] - 200, ratingRange[1]);
			startSync();
			syncRequestedForNewer = true;
		} else {
			syncRequestedForNewer = false;
		}

		if (tactic == null) {
			tactic = tacticDatabase.fetchRandomTacticInRatingRange(
					ratingRange[0], ratingRange[1]);
			startSync();
		} else {
			syncRequested = syncRequestedForNewer;
		}

		if (tactic == null) {
			tactic = tacticDatabase.fetchRandomTactic();
			if (!syncRequested)
				startSync();
		}

		return tactic;
	}

	/**
	 * If the tapped piece has no legal destinations, the selection is dropped at once, so the next
	 * tap starts a fresh selection instead of being read as a destination.
	 */
	private void updateLegalMoves(Square pieceSquare) {
		List<Square> squares = currentMove.legalMoves(pieceSquare, game, game.getSideToMove());
		boardController.highlightSquares(squares);
		if (squares.size() == 0)
			boardController.pieceSelected = false;
	}

	/**
	 * Normal-mode tactic choice, which writes currentTactic directly. A random draw picks "nice"
	 * tactics within ±200, and always does so at level 2 or lower. It then tries a harder, an
	 * easier or a centred band of new tactics, widens the band step by step, and finally takes any
	 * tactic.
	 */
	private void pickTacticFallback(int userRating, int level) {
		boolean syncRequested = false;
		boolean findNiceTactic = DeviceUtils.randomInt(1, 2) == 1;
		boolean findHarderTactic = DeviceUtils.randomInt(1, 5) == 1;
		boolean findEasierTactic = DeviceUtils.randomInt(1, 5) == 1;
		if (level <= 2)
			findNiceTactic = true;
		if (findNiceTactic) {
			currentTactic = tacticDatabase.fetchRandomNiceTacticInRange(
					userRating - 200, userRating + 200);
			if (currentTactic == null) {
				syncRequested = true;
				startSync();
			}
		}

		if (currentTactic == null) {
			// Harder is tested first, so when both draws succeed and the rating is above 1500 the
			// harder band wins; for example, rating 1600 searches 1800 to 1900, while rating 1400
			// with the easier draw searches 1100 to 1300.
			if (findHarderTactic && userRating > 1500) {
				currentTactic = tacticDatabase.fetchRandomNewTacticInRange(
						userRating + 200, userRating + 300);
			} else if (findEasierTactic && userRating > 1300) {
				currentTactic = tacticDatabase.fetchRandomNewTacticInRange(
						userRating - 300, userRating - 100);
			} else {
				currentTactic = tacticDatabase.fetchRandomNewTacticInRange(
						userRating - 150, userRating + 150);
			}
		}

		// A sync is started here only if the nice-tactic search has not already started one.
		if (currentTactic == null) {
			if (!syncRequested)
				startSync();
			currentTactic = tacticDatabase.fetchRandomNewTacticInRange(
					userRating - 300, userRating + 300);
		}
		if (currentTactic == null) {
			currentTactic = tacticDatabase.fetchRandomNewTacticInRange(
					userRating - 500, userRating + 500);
		}
		if (currentTactic == null) {
			currentTactic = tacticDatabase.fetchRandomNewTacticInRange(
					userRating - 600, userRating + 800);
		}
		if (currentTactic == null) {
			currentTactic = tacticDatabase.fetchRandomNewTacticInRange(
					userRating - 600, userRating + 1500);
		}
		if (currentTactic == null) {
			currentTactic = tacticDatabase.fetchRandomTactic();
		}
	}

	private void updateStatusText(boolean showAttemptsLabel) {
		// 1490997600000L is a fixed cut-off timestamp in epoch milliseconds
		if (easyMode && System.currentTimeMillis() < 1490997600000L)
			return;

		// In easy mode only the solve time is shown, and nothing at all when solveTimeText returns
		// an empty string.
		if (easyMode) {
			String text = solveTimeText();
			if (DeviceUtils.isNotEmpty(text))
				feedback.showNote(text);
			return;
		}

		String ratingText = attemptTracker.formatRatingChange(this, easyMode);
		String attemptsText = "";
		// The attempts count appears only when the tactic was not solved on the first try and the
		// caller asks for it.
		if (showAttemptsLabel && !attemptTracker.isFirstTry())
			attemptsText = attemptsLabel(attemptTracker.getAttempts());
		feedback.showRatingChange(ratingText, attemptsText);
	}

	/**
	 * Loads the stored position of the next engine-game mistake. If a move animation or engine
	 * move is still running, it polls every 200 ms through loadGameAsync until the board is idle.
	 */
	private void goToNextMistake() {
		String fen = boardController.getNextMistakeFen();
		ChessMove aiMove = boardController.getAiMistakeMove();
		ChessMove userMove = boardController.getAiMistakeUserMove();

		boolean moveReady = false;
		boardController.deactivateAiGame();
		if (DeviceUtils.isNotEmpty(fen)) {
			if (!boardController.moveInProgress && !boardController.isAiBusy())
				moveReady = true;
			if (moveReady)
				loadFenPosition(fen, aiMove, userMove, true);
			else {
				retryCount = 0;
				loadGameAsync(fen, aiMove, userMove, true);
			}
		}
	}

	/**
	 * Free-board undo: the history index moves back at once, while the board itself is only undone
	 * in the callback after the 300 ms take-back animation.
	 */
	private void stepBackward() {
		ChessMove prevMove = moveHistory.stepBack();
		if (prevMove == null)
			return;

		Callback callback = new Callback() {
			@Override
			public void accept(Object data) {
				game.undoLastMove();
				if (boardController.engineRunning) {
					refreshBoard(multiPv);
				}
				
				DeviceUtils.logOut("board " + game.toFen(moveHistory, true));
			}
		};

		boardController.executeMoveWithEffects(prevMove, true, callback, 300);

	}

	private void resetTimer() {
		startTime = System.currentTimeMillis();
		elapsedMillis = 0;
		totalPauseMillis = 0;
	}

	/**
	 * Free-board redo, with the same ordering as stepBackward: the history advances first and the
	 * board replays the move after the animation.
	 */
	private void stepForward() {
		ChessMove nextMove = moveHistory.stepForward();
		if (nextMove == null)
			return;
		Callback callback = new Callback() {
			@Override
			public void accept(Object data) {
				game.redoMove();
				if (boardController.engineRunning) {
					refreshBoard(multiPv);
				}
				DeviceUtils.logOut("board " + game.toFen(moveHistory, true));
			}
		};

		boardController.executeMove(nextMove, true, callback, 300, true, false);
	}

	/**
	 * Jumps to a stored position of the given evaluation category; there are no mistake moves to
	 * replay, so both moves are null.
	 */
	private void goToEvalPosition(EvalCategory evalAgainst) {

		String fen = boardController.getBetterEvalFen(evalAgainst);

		boolean moveReady = false;
		boardController.deactivateAiGame();
		if (DeviceUtils.isNotEmpty(fen)) {
			if (!boardController.moveInProgress && !boardController.isAiBusy())
				moveReady = true;
			if (moveReady)
				loadFenPosition(fen, null, null, false);
			else {
				retryCount = 0;
				loadGameAsync(fen, null, null, false);
			}
		}
	}

	/**
	 * The helper is created lazily, on the first call where review prompts are not disabled in
	 * settings.
	 */
	private void showReviewIfDue() {
		if (!settings.isReviewPromptDisabled()) {
			if (reviewHelper == null)
				reviewHelper = new ReviewHelper(this);
			reviewHelper.showReviewIfDue(null);
		}
	}

	private void goToMistake() {

		String fen = boardController.getFirstMistakeFen();
		ChessMove aiMove = boardController.getFirstMistakeAiMove();
		ChessMove userMove = boardController.getFirstMistakeUserMove();

		boolean moveReady = false;
		boardController.deactivateAiGame();
		if (DeviceUtils.isNotEmpty(fen)) {
			if (!boardController.moveInProgress && !boardController.isAiBusy())
				moveReady = true;
			if (moveReady)
				loadFenPosition(fen, aiMove, userMove, false);
			else {
				retryCount = 0;
				loadGameAsync(fen, aiMove, userMove, false);
			}
		}
	}

	/**
	 * Passes onlyIfStale, so repeated calls during one tactic search still start at most one
	 * download while the fetch timestamp is fresh.
	 */
	private void startSync() {
		if (!DeviceUtils.isOnline(this))
			return;
		startBackgroundSync(this, settings, true);
	}

	/**
	 * Starts a download when the local store holds fewer than 15000 usable tactics or fewer than
	 * 5000 new unsolved ones.
	 */
	private void syncIfNeeded() {
		final int countNewUnsolvedTactics = tacticDatabase
				.countNewUnsolvedTactics();
		final int countTactics = tacticDatabase.countNonBadTactics();
		boolean enoughPuzzles = countTactics >= 15000;
		boolean enoughNewTactics = countNewUnsolvedTactics >= 5000;
		if (!enoughPuzzles || !enoughNewTactics)
			startSync();
	}

	/**
	 * The second toast is queued 1100 ms after the first, which shows for 700 ms, so the two do
	 * not overlap.
	 */
	private void showGoodMove() {
		feedback.setHintVisible(true);
		feedback.showToast(getString(R.string.GoodMove), 700, 0);
		feedback.showToastDelayed(getString(R.string.ButYouCanDoBetter), 800, 1100);
	}

	private void showWinningMove() {
		feedback.showToast(getString(R.string.YouPlayedTheWinnigMove), 700, 0);
		feedback.showToastDelayed(getString(R.string.CanYouFindAnotherOne), 800, 1100);
		feedback.setHintVisible(true);
	}

	/**
	 * Returns from a retried tactic to the one stored in pendingTactic. The attempt tracker is
	 * kept when its tactic has the same position string, so attempts already counted are not lost.
	 * Without a pending tactic it loads a new one.
	 */
	private void applyPendingTactic() {
		mode = AppMode.Puzzle;
		if (pendingTactic != null) {
			pendingTactic.reset();
			currentTactic = pendingTactic;
			boardController.resetBoardState();
			loadTactic(pendingTactic);
			if (attemptTracker == null || attemptTracker.tactic == null) {
				attemptTracker = new Puzzle(pendingTactic, tacticDatabase);
			} else if (!pendingTactic.fen.equals(attemptTracker.tactic.fen)) {
				attemptTracker = new Puzzle(pendingTactic, tacticDatabase);
			}
			feedback.resetForNewPuzzle();
			pendingTactic = null;
		} else {
			loadNextTactic();
		}
	}

	/**
	 * Time of the running stretch plus all earlier stretches; for example, started at 0 s, paused
	 * at 10 s and resumed at 60 s, it reads 20 s at 70 s.
	 */
	private long elapsedTime() {
		long nowTime = System.currentTimeMillis();
		return nowTime - startTime + elapsedMillis;
	}

	final void showIncorrect() {
		feedback.showHint();
		feedback.showToast(getString(R.string.Incorrect), 1000, 0);
	}

	/**
	 * The layout and state are reset before the animation starts, and the earlier tactic loads
	 * only when the slide-in animation ends.
	 */
	private void openPreviousTactic() {
		boardController.resetBoardLayout(this, true);
		boardController.resetBoardState();
		animateBoardIn(new Callback() {
			@Override
			public void accept(Object data) {
				loadPreviousTactic();
			}
		});
	}

	/**
	 * The mode is checked when the task runs, not when it is posted, so a user who switches to
	 * Analyze during the delay is not sent to the next puzzle.
	 */
	private void scheduleNextPuzzle(int delay) {
		Runnable goToNextTask = new Runnable() {
			public void run() {
				if (!isAnalyzeMode())
					nextAfterSession();
				else
					pendingTactic = null;
			}
		};
		uiHandler.postDelayed(goToNextTask, delay);
	}

	private void doNothing() {
	}

	/**
	 * Shows praise only on a first-try solve, stores the result and marks the tactic done. An
	 * unrated tactic (rating 0) opens the rating menu, whose result loads the next tactic; any
	 * other tactic moves on after solveDelayMs, plus 1000 ms in easy mode.
	 */
	private void onSolved(boolean alternativeSolution) {
		String message = randomCorrectMessage();
		if (alternativeSolution)
			message = getString(R.string.FoundAlternativeMove);

		if (attemptTracker.isFirstTry())
			feedback.showToast(message, 1500, 0);
		soundPlayer.playAsync(SoundPlayer.SoundEffect.SUCCESS);

		if (easyMode || System.currentTimeMillis() < 1490997600000L) {
			long timeSinceStart = elapsedTime();
			// The seconds come from the timer that loadTactic restarts after the entry-move
			// animation, minus any time the activity spent paused.
			int solvedInSeconds = (int) timeSinceStart / 1000;
			attemptTracker.setSolvedInSeconds(solvedInSeconds);
		}

		attemptTracker.saveSuccess(easyMode);
		feedback.hideHint();
		if (currentTactic != null)
			tacticDatabase.updateLocalStatus("done", currentTactic.rowId);
		updateStatusText(true);
		if (currentTactic.rating == 0) {
			feedback.openRatePuzzleMenu(currentTactic);
		} else {
			int time = solveDelayMs;
			if (easyMode)
				time += 1000;
			feedback.hideSolutionAndMainLine();
			feedback.hideAllButtons();
			scheduleNextPuzzle(time);
		}
		maybeStartSession(false);
	}

	/**
	 * Turns sessions on once: either when forced, or when the database shows at least one distinct
	 * solved position for user 1. Once enabled, it never turns them off.
	 */
	private void maybeStartSession(boolean forceOn) {
		if (!settings.isSessionEnabled()) {
			boolean showSession = false;
			if (forceOn)
				showSession = true;
			else {
				int countPracticOverall = tacticDatabase
						.countDistinctFensForUser(1);
				if (countPracticOverall > 0)
					showSession = true;
			}

			if (showSession) {
				settings.setSessionEnabled(true);
			}
		}
	}

	/**
	 * Looks back over at most the six newest entries; with ten entries it checks indices 9 down to
	 * 4, and with three it checks 2 down to 0.
	 */
	private boolean wasRecentlySeen(Tactic tactic) {
		if (recentTacticTexts == null)
			return false;
		int sessionSize = recentTacticTexts.size();
		if (sessionSize == 0)
			return false;
		for (int i = sessionSize - 1, end = sessionSize - 6; i >= 0 && i >= end; i--) {
			String previousText = DeviceUtils.nullToEmpty(recentTacticTexts.get(i));
			if (previousText.equals(tactic.fen))
				return true;
		}
		return false;
	}

	/**
	 * Runs from the holder's post callback, so the screen size is read after layout; the board
	 * size must be computed before the first tactic is placed.
	 */
	private void initBoardLayout(ViewGroup container) {
		boardController.readScreenSize(container);
		boardController.computeBoardSize();
		feedback.refreshLayout();
		loadNextTactic();
	}

	/**
	 * Each call counts as one tactic load and persists the counter; it returns true on loads 8,
	 * 16, 24 and so on, and only in training mode.
	 */
	private boolean isPeriodicPrompt() {
		if (trainingMode) {
			attemptCounter++;
			settings.setPeriodicPromptCounter(attemptCounter);
			return attemptCounter >= 8 && attemptCounter % 8 == 0;
		}
		return false;
	}

	/**
	 * Sends the user to the Loading activity, which gets a testing or production extra, and closes
	 * this screen so back does not return to it.
	 */
	private void startLoadingScreen() {
		Intent intent = new Intent(this, Loading.class);
		if (qualityTesting)
			intent.putExtra("qualityTesting", "qualityTesting");
		else
			intent.putExtra("loadAllForProduction", "true");
		startActivity(intent);
		finish();
	}

	/**
	 * Review flow for special users: it marks the previous tactic as checked and sends a sanitized
	 * update to the cloud, but only after the first run. It then loads a random unchecked tactic
	 * with engine output.
	 */
	private void startAnalysis() {
		boardController.resetBoardState();
		mode = AppMode.Analyze;

		if (attemptTracker != null) {
			int randomNumber = DeviceUtils.randomInt(0, 1);
			if (randomNumber == 0) {
				attemptTracker.saveSuccess(false);
			} else
				attemptTracker.saveFailed(false);
		}
		if (currentTactic != null && analysisStarted) {
			tacticDatabase.updateLocalStatus("checked", currentTactic.rowId);
			CloudSync cloud = new CloudSync(this, tacticDatabase);
			Callback callback = new Callback() {
				@Override
				public void accept(Object data) {
					String resultSan = (String) data;
					DeviceUtils.logOut("resultSAN: " + resultSan);
				}
			};
			TacticUpdate update = new TacticUpdate(currentTactic);
			update.sanitized = true;
			cloud.sendTacticUpdate(callback, update, false);
		}
		tacticDatabase.getLastNewUserRating(1);

		boardController.resetBoardState();

		currentTactic = tacticDatabase.fetchRandomUncheckedTactic();
		if (currentTactic == null) {
			DeviceUtils.logOut("TACTIC IS NULL");
			return;
		}

		attemptTracker = new Puzzle(currentTactic, tacticDatabase);
		loadCurrentPosition();

		feedback.showAltMoves(currentTactic, game);
		
		refreshBoard(multiPv);
		
		analysisStarted = true;
	}

	/**
	 * In Analyze mode the search is relative to the current tactic; in Puzzle mode it passes null.
	 * It returns false and leaves the board alone when there is no earlier tactic.
	 */
	private boolean loadPreviousTactic() {
		Tactic previous = null;
		if (isAnalyzeMode())
			previous = attemptTracker.findPreviousTactic(currentTactic);
		else
			previous = attemptTracker.findPreviousTactic(null);
		if (previous != null) {
			currentTactic = previous;
			loadCurrentPosition();
			return true;
		}
		return false;
	}

	/**
	 * Builds a fresh board from the tactic's position and parses its solution line. In Puzzle mode
	 * the entry move is reverted so the opponent's move can be animated 400 ms later, and only
	 * then is it applied to the board. The solve timer restarts after that animation, so the wait
	 * is not counted.
	 */
	private void loadTactic(final Tactic tactic) {
		sessionCount++;
		DeviceUtils.hideSystemUi(this);

		game = new Board();
		moveHistory = new MoveHistory();
		game.loadFen(tactic.fen);

		final ChessMove entryMove = ChessMove.fromEntry(moveHistory, game, tactic);
		tactic.parseTacticLine(game, moveHistory);
		if (isPuzzleMode()) {
			game.revertMove(entryMove);
		}
		boardController.setBoard(game);


		Side playerSide = Side.WHITE;
		if (game.isBlackToMove()) {
			playerSide = Side.BLACK;
		}
		// Board orientation follows the side to move on the board as it stands after the
		// entry-move step above.
		setupBoard(playerSide, true);
		
		if (isPuzzleMode()) {
			int delay = 400;
			Runnable playBoardAnimation = new Runnable() {
				public void run() {
					boardController.playSolutionMove(tactic);
					game.applyMove(entryMove);
					if (easyMode || System.currentTimeMillis() < 1490997600000L)
						resetTimer();
				}
			};
			uiHandler.postDelayed(playBoardAnimation, delay);
		}
	}

	/**
	 * Always switches to Analyze mode before loadTactic, so the entry move is not reverted and
	 * animated; the tactic's parsed move is then added to the history.
	 */
	private void loadCurrentPosition() {
		mode = AppMode.Analyze;
		loadTactic(currentTactic);
		ChessMove updateMove = currentTactic.parseMove(game, moveHistory);
		if (updateMove != null) {
			moveHistory.makeMove(updateMove, game, boardController.isAiGame() || boardController.isAnalysisGame());
		}
		feedback.showAnalysisLine(currentTactic, game);
		

	}

	/**
	 * Used on the periodic retry loads. It prefers a tactic answered incorrectly before, redraws
	 * up to ten times to avoid the last six shown, and flags the result. With no incorrect tactic
	 * it takes a new one between rating −500 and +800, and otherwise any tactic.
	 */
	private Tactic pickRandomTactic(int userRating) {
		int attempts = 0;
		Tactic tactic = tacticDatabase.fetchRandomIncorrectTactic();
		if (tactic != null) {
			while (tactic != null && wasRecentlySeen(tactic) && attempts < 10) {
				tactic = tacticDatabase.fetchRandomIncorrectTactic();
				attempts++;
			}
		}
		if (tactic != null)
			tactic.flagged = true;
		else
			tactic = tacticDatabase.fetchRandomNewTacticInRange(userRating - 500, userRating + 800);
		if (tactic == null)
			tactic = tacticDatabase.fetchRandomTactic();
		return tactic;
	}

	/**
	 * The stored identifier is cleared before returning, so a tactic saved at onStop is restored
	 * at most once, even if its lookup fails.
	 */
	private boolean loadSavedTactic() {
		String uncommittedTactic = settings.getUncommittedTactic();
		if (DeviceUtils.isNotEmpty(uncommittedTactic)) {
			currentTactic = tacticDatabase.getTacticByCloudId(uncommittedTactic);
			settings.setUncommittedTactic(null);
			return currentTactic != null;
		}
		return false;
	}

	/**
	 * The position is copied before the move is played, so the background end-of-game check never
	 * sees the board that the UI thread is changing. The callback then routes the move to Analyze
	 * or Puzzle handling once the move animation has finished.
	 */
	private void playUserMove() {
		Callback callback = new Callback() {
			@Override
			public void accept(Object data) {
				if (isAnalyzeMode()) {
					applyUserMove();
					DeviceUtils.logOut("iii 22makeMove22");
					// Against the engine, the move is recorded with the position reached and the
					// engine is asked to reply; in an analysis game the engine output panel is
					// hidden while it moves.
					if (boardController.isAiGame()) {
						boardController.addUserMoveAgainstAI(currentMove, game.toFen(moveHistory, true));
						boardController.makeAiMove();
						feedback.showYourMove(false);
					} else if (boardController.isAnalysisGame()) {
						DeviceUtils.logOut("iii 33makeMove33");
						boardController.addUserMoveAgainstAI(currentMove, game.toFen(moveHistory, true));
						boardController.makeAnalysisMove();
						boardController.setEngineOutputVisible(false);
					} else if (boardController.engineRunning) {
						boardController.showEngineOutput(game.toFen(moveHistory, true), 1, false, 0);
					}
				} else
					handleUserMove();

				boardController.clearPendingTouch();
			}
		};

		scheduleGameEndCheck(currentMove, game.copy());

		boardController.executeMove(currentMove, true, callback, 300, true, false);
	}

	/**
	 * Shows the refutation of a wrong move. The board stays locked until ReplyTakeBack has taken
	 * back both the reply and the user's move, so no new input can arrive in between.
	 */
	private void playMove(final ChessMove userMove, final ChessMove computerMove) {
		boardController.lockBoard();
		Callback takeBack = new ReplyTakeBack(computerMove, userMove);
		boardController.executeMove(computerMove, true, takeBack, 500, true, false);
	}

	/**
	 * Plays the tactic's forced opponent reply, if any remain, and returns whether one was played;
	 * false means the user's last move completed the line.
	 */
	private boolean playNextForced() {
		if (!currentTactic.isFinished()) {
			ChessMove nextMove = currentTactic.nextMove(game);
			boardController.executeMove(nextMove, true, null, 600, true, false);
			moveHistory.makeMove(nextMove, game, boardController.isAiGame() || boardController.isAnalysisGame());
			feedback.setHintVisible(false);
			return true;
		}
		return false;
	}

	/**
	 * Caps the music stream at a quarter of its maximum, using integer division, so a maximum of
	 * 15 gives 3; louder volumes are lowered, quieter ones are left alone.
	 */
	private void limitSystemVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxAllowedVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4;
		if (currentVolume > maxAllowedVolume)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxAllowedVolume, 0);
	}

	/**
	 * The user's move is tried in order against the main line, a winning (equal-value)
	 * alternative, a good alternative, and a known refuting variation. Only a main-line match
	 * keeps the move on the board and advances; the other matches show feedback and take the move
	 * back.
	 */
	private void handleUserMove() {
		if (currentTactic.matchesNextMove(currentMove)) {
			currentTactic.advance(game);
			moveHistory.makeMove(currentMove, game, boardController.isAiGame() || boardController.isAnalysisGame());

			boolean replyPlayed = playNextForced();

			if (!replyPlayed) {
				attemptTracker.recordAttempt();
				onSolved(false);
			}

		} else if (currentTactic.matchesEqAlternative(currentMove, game, moveHistory)) {
			attemptTracker.setLastMoveIndex(currentTactic.getMoveIndex());
			if (currentTactic.isOnLastMove()) {
				currentTactic.advance(game);
				onSolved(true);
				return;
			}

			showWinningMove();
			boardController.executeMoveWithEffects(currentMove, true, null, 500);
		} else if (currentTactic.matchesAlternative(currentMove, game, moveHistory)) {
			attemptTracker.setLastMoveIndex(currentTactic.getMoveIndex());
			showGoodMove();
			boardController.executeMoveWithEffects(currentMove, true, null, 500);
		} else {
			// Counts a failed attempt from the current point of the line; a known refutation is
			// played out before the take-back, otherwise the move is just taken back.
			attemptTracker.recordAttemptFrom(currentTactic.getMoveIndex());
			ChessMove replyMove = currentTactic.findVariationMove(currentMove, game, moveHistory);
			if (replyMove != null) {
				playMove(currentMove, replyMove);
			} else {
				showIncorrect();
				boardController.executeMoveWithEffects(currentMove, true, null, 500);
			}

		}
	}

	/**
	 * Rejects a tactic with no position, no line, or an opponent move shorter than four
	 * characters. It marks the tactic BAD in the database and loads another, which repeats until a
	 * usable tactic is found.
	 */
	private void startTactic() {
		if (currentTactic == null || !DeviceUtils.isNotEmpty(currentTactic.fen) || 
				!DeviceUtils.isNotEmpty(currentTactic.tacticLine)
				|| !DeviceUtils.isNotEmpty(currentTactic.oppMove) || currentTactic.oppMove.length() < 4) {
			if (currentTactic != null && DeviceUtils.isNotEmpty(currentTactic.rowId)) {
				tacticDatabase.updateOppMove("BAD", currentTactic.rowId);
			}
			loadNextTactic();
			return;
		}
		
		// In quality testing, a tactic whose first move is en passant is submitted as BAD and
		// skipped before it is shown.
		if (qualityTesting && currentTactic != null) {

			game = new Board();
			moveHistory = new MoveHistory();

			game.loadFen(currentTactic.fen);

			boardController.setBoard(game);
			currentTactic.parseTacticLine(game, moveHistory);
			if (currentTactic.firstMoveIsEnPassant()) {
				PuzzleInfoPanel.submitResult(this, tacticDatabase, "BAD", false,
						currentTactic);

				loadNextTactic();
				return;
			}
		}

		feedback.showControls();

		if (currentTactic != null) {
			loadTactic(currentTactic);
			attemptTracker = new Puzzle(currentTactic, tacticDatabase);
			feedback.resetForNewPuzzle();
		}
		pendingTactic = null;

		showReviewIfDue();

		// Every started tactic's position is appended, which is what wasRecentlySeen checks
		// against.
		if (recentTacticTexts == null)
			recentTacticTexts = new ArrayList<String>();
		if (currentTactic != null)
			recentTacticTexts.add(currentTactic.fen);
	}

	/**
	 * Overwrites the existing database file with the bundled asset, copying in 1024-byte chunks.
	 * The open database is closed first so the file is not written while in use; read or close
	 * errors stop the app with an Error.
	 */
	private void copyDatabaseFromAssets() {
		String filePath = tacticDatabase.getDatabasePath();
		if (!DeviceUtils.isNotEmpty(filePath)) {
			DeviceUtils.logOut("DB filePath IS NULL");
			databaseReady = false;
			return;
		}
		DeviceUtils.logOut("DB PATH: " + filePath);

		File databaseFile = new File(filePath);
		// On a missing file the copy is skipped and databaseReady tells onCreate to go to the
		// Loading screen.
		if (!databaseFile.exists()) {
			databaseReady = false;
			return;
		}
		tacticDatabase.close();

		InputStream input = null;
		OutputStream output = null;

		try {
			input = getAssets().open("databases/data");

			output = new FileOutputStream(databaseFile);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}

			output.flush();
			// The user_version is set to 1 on the copied database.
			SQLiteDatabase db = openOrCreateDatabase("data", Context.MODE_PRIVATE, null);
			db.execSQL("PRAGMA user_version = 1");
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Error(" Error copying database");
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException exception) {
				exception.printStackTrace();
				throw new Error(" Error closing streams");
			}
		}
	}

	/**
	 * Adds the stretch since startTime to the total; onPause calls it, and resumeTimer then starts
	 * a new stretch.
	 */
	private void pauseTimer() {
		long nowTime = System.currentTimeMillis();
		elapsedMillis += nowTime - startTime;
	}

	/**
	 * The tactics index is built once per install, remembered through a settings flag.
	 */
	private void initDatabaseOnce() {
		if (!settings.isTacticsIndexCreated()) {
			tacticDatabase.createTacticsIndex();
			settings.setTacticsIndexCreated(true);
		}
	}

	/**
	 * Waits 200 ms and then retries through RetryLoadPosition, which keeps reposting until the
	 * board is idle.
	 */
	final void loadGameAsync(final String fen, final ChessMove aiMove, final ChessMove userMove, final boolean keepScoreLog) {
		Runnable r = new RetryLoadPosition(fen, aiMove, userMove, keepScoreLog);
		uiHandler.postDelayed(r, 200);
	}

	/**
	 * Like loadGameAsync, but it ends in restartGame once no move or engine work is running.
	 */
	final void restartFromStart(final boolean resetGame) {
		Runnable r = new RetryRestart(resetGame);
		uiHandler.postDelayed(r, 200);
	}

	/**
	 * Starts a new running stretch; elapsedMillis keeps the earlier stretches, so elapsedTime
	 * counts both.
	 */
	private void resumeTimer() {
		long nowTime = System.currentTimeMillis();
		startTime = nowTime;
		if (elapsedMillis > 0) {
			long pauseTime = nowTime - elapsedMillis;
			totalPauseMillis += pauseTime;
		}
	}

	/**
	 * Shows a stored engine-game position in the player's current orientation, then after 200 ms
	 * restores the engine game and replays the user's and the engine's moves through
	 * MistakeReplay.
	 */
	final void loadFenPosition(String fen, final ChessMove aiMove, final ChessMove userMove, final boolean keepScoreLog) {
		moveHistory = new MoveHistory();
		game = new Board();
		game.loadFen(fen);

		boardController.setBoard(game);

		Side playerColor = boardController.getPlayerColor();
		setupBoard(playerColor, false);

		final Callback openAIGame = new Callback() {
			@Override
			public void accept(Object data) {
				boardController.restoreAiGame(keepScoreLog);
			}
		};
		Runnable r = new MistakeReplay(openAIGame, aiMove, userMove);
		uiHandler.postDelayed(r, 200);

	}

	/**
	 * Always writes files/images/image.png, replacing the previous one, which is the file that
	 * shareScreenshot later hands out.
	 */
	private void saveBitmapToFile(Bitmap bitmap) {
		try {
			File imagePath = new File(getFilesDir(), "images");
			imagePath.mkdirs();
			FileOutputStream fos = new FileOutputStream(imagePath + "/image.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the tactic the user would return to: the current one in Puzzle mode, the pending one
	 * in Analyze mode. Settings are created if missing because this runs from onStop.
	 */
	private void saveCurrentTactic() {
		Tactic tactic = mode == AppMode.Puzzle ? currentTactic : mode == AppMode.Analyze ? pendingTactic : null;
		if (tactic == null)
			return;

		if (settings == null)
			settings = new Settings2(this);

		settings.setUncommittedTactic(tactic);
	}

	/**
	 * Queues a rating sync for user 1 unless sync is disabled. A fresh fetch from the server takes
	 * precedence over an update, and it returns false when neither is due.
	 */
	private boolean syncRatings() {
		if (syncDisabled)
			return false;

		Intent updateIntent = new Intent(this, BackgroundSyncService.class);
		if (settings.shouldFetchFreshRatings()) {
			updateIntent.putExtra("FETCH_FRESH_RATINGS_FROM_SERVER", "");
		} else if (settings.shouldUpdateRatings(easyMode))
			updateIntent.putExtra("UPDATE_RATINGS", "");
		else
			return false;
		updateIntent.putExtra("userID", 1);

		int userRating = tacticDatabase.getLastNewUserRating(1);
		updateIntent.putExtra("userRating", userRating);
		BackgroundSyncService.enqueueWork(this, updateIntent);
		return true;
	}

	/**
	 * Orients and redraws the board, then installs the two-tap input. The first tap picks a piece
	 * and lists its legal squares; the second tap sets the destination and, if the move is legal,
	 * plays it, asking for a promotion piece first when needed.
	 */
	private void setupBoard(Side playerSide, boolean gameStart) {
		if (playerSide == Side.BLACK)
			boardController.setFlipped(true, this, gameStart);
		else
			boardController.setFlipped(false, this, gameStart);
		boardController.findSquareViews();
		boardController.placePieces(this);
		feedback.setSideToMove(game.getSideToMove());
		boardController.pieceSelected = false;
		boardController.setMoveListener(new Callback() {
			@Override
			public void accept(final Object data) {
				String squareName = ((TextHolder) data).text;

				Square pieceSquare = game.getSquare(squareName);
				// Each first tap starts a new move object, so an earlier selection is thrown away.
				currentMove = new ChessMove(game, moveHistory);
				currentMove.setFrom(pieceSquare);
				updateLegalMoves(pieceSquare);
			}
		});

		boardController.setPendingMoveListener(new Callback() {
			@Override
			public void accept(Object data) {
				if (currentMove == null)
					return;
				// Taps during the engine's turn, in an engine or analysis game, are ignored; the
				// pending move stays selected.
				if ((boardController.isAiGame() && boardController.isAiTurn(game.getSideToMove()))) {
					return;
				}
				if (boardController.isAnalysisGame() && boardController.isAnalysisTurn(game.getSideToMove())) {
					DeviceUtils.logOut("RETURN OnMoveEntered");
					return;
				}

				String squareName = ((TextHolder) data).text;
				Square destination = game.getSquare(squareName);
				currentMove.setTo(destination, false);
				if (currentMove.isValidMove()) {
					if (currentMove.checkPromotion()) {
						Callback callback = new Callback() {
							@Override
							public void accept(Object data) {
								PieceType promotedTo = (PieceType) data;
								currentMove.promote(promotedTo);
								playUserMove();
							}
						};
						requestPawnPromotion(callback);
					} else {
						playUserMove();
					}
				} else {
					boardController.clearPendingTouch();
				}
			}
		});

		boardController.bindSquareListeners();
		feedback.setupEasyMode();
	}

	/**
	 * What follows a puzzle depends on the stop mode: NeverStop and unknown modes go straight on,
	 * StopAfterError goes back to the previous tactic only after a failed first try, and
	 * StopAfterEach always goes back.
	 */
	private void nextAfterSession() {
		Settings2.SyncMode mode = settings.getStopMode();
		if (mode == Settings2.SyncMode.NeverStop) {
			loadNextTactic();
		} else if (mode == Settings2.SyncMode.StopAfterError) {
			if (attemptTracker.isFirstTry())
				loadNextTactic();
			else
				openPreviousTactic();
		} else if (mode == Settings2.SyncMode.StopAfterEach)
			openPreviousTactic();
		else
			loadNextTactic();
	}

	private void shareBitmap(Bitmap bitmap) {
		saveBitmapToFile(bitmap);
		shareScreenshot();
	}

	/**
	 * With true, the current tactic is reset and shown again in Analyze mode; with false, free
	 * analysis restarts from the existing move history.
	 */
	public void restartGame(boolean fromCurrentTactic) {
		feedback.showAnalyzeButton();
		boardController.stopAiGame();
		if (fromCurrentTactic) {
			currentTactic.reset();
			loadCurrentPosition();
			boardController.resetBoardState();
		} else {
			startFreeAnalysis(moveHistory);
		}
	}

	public void setupLayout() {
		setContentView(R.layout.activity_main);
	}

	/**
	 * MenuDialog results come back through onActivityResult: 73 rating, 74 promotion, 75 main
	 * menu, 76 reset of an engine game, 78 skipping a mistake. The two reset requests share 76 and
	 * differ only by extra; FROM_USER is false for special users.
	 */
	public void openMenuDialog(MenuRequest menuRequest, EvalCategory evalAgainstAi, EvalCategory mistakeEval) {
		activeTactic = currentTactic;
		Intent intent = new Intent(this, MenuDialog.class);
		int requestCode;
		if (menuRequest == MenuRequest.RatePuzzle) {
			intent.putExtra("RATE_PUZZLE", "RATE_PUZZLE");
			requestCode = 73;
		} else if (menuRequest == MenuRequest.PawnPromotion) {
			intent.putExtra("PAWN_PROMOTION", "PAWN_PROMOTION");
			requestCode = 74;
		} else if (menuRequest == MenuRequest.ResetPlayAgainstAIWithMistakes) {
			String resetText = "RESET_AI_WITH_MISTAKES";
			intent.putExtra(resetText, resetText);
			requestCode = 76;
		} else if (menuRequest == MenuRequest.ResetPlayAgainstAINoMistakes) {
			String resetText = "RESET_AI_NO_MISTAKES";
			intent.putExtra(resetText, resetText);
			requestCode = 76;
		} else if (menuRequest == MenuRequest.isMistakeLoadedAndAreOtherMistakesAvailable) {
			intent.putExtra("RESET_AI_SKIP_MISTAKE", "RESET_AI_SKIP_MISTAKE");
			requestCode = 78;
		} else {
			requestCode = 75;
		}
		if (evalAgainstAi != null)
			intent.putExtra("EVALAGAINSTAI", evalAgainstAi.toString());
		if (mistakeEval != null)
			intent.putExtra("MISTAKE_EVAL", mistakeEval.toString());

		intent.putExtra("FROM_USER", !superUser);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Gives up the current tactic: it stores a failure without a win, marks it done, forces
	 * sessions on, and shows the tactic's solution position in Analyze mode once the board has
	 * slid in.
	 */
	public void skipTactic() {
		attemptTracker.saveFailureWithoutWin(easyMode);
		pendingTactic = null;
		feedback.hideHintPanel();
		updateStatusText(false);
		if (currentTactic != null) {
			tacticDatabase.updateLocalStatus("done", currentTactic.rowId);
		}
		maybeStartSession(true);
		animateBoardIn(new Callback() {
			@Override
			public void accept(Object data) {
				currentTactic.reset();
				loadCurrentPosition();
			}
		});
	}

	/**
	 * A missing history is replaced by an empty one so the position string can still be built.
	 */
	public void refreshBoard(int multiPv) {
		if (moveHistory == null) {
			moveHistory = new MoveHistory();
		}
		boardController.showEngineOutput(game.toFen(moveHistory, true), multiPv, true, 0);
	}

	/**
	 * Moves on from Analyze mode to the pending or next puzzle after the board slides out; in
	 * Puzzle mode it does nothing, except for special users with auto start, who are sent to
	 * startAnalysis.
	 */
	public void advanceWithAnimation() {
		if (superUser && superUserAutoStart) {
			startAnalysis();
			return;
		}
		if (isPuzzleMode())
			return;

		boardController.resetBoardState();
		boardController.resetBoardLayout(this, true);
		boardController.stopAiGame();
		animateBoardOut(new Callback() {
			@Override
			public void accept(Object data) {
				applyPendingTactic();
			}
		});
	}

	/**
	 * Returns to the previous tactic. In Puzzle mode the current tactic is kept as pending so
	 * applyPendingTactic can come back to it, and the search uses a null context. Nothing happens
	 * when no earlier game is stored.
	 */
	public void retryTactic() {
		Tactic tacticContext = currentTactic;
		if (isPuzzleMode()) {
			pendingTactic = currentTactic;
			tacticContext = null;
		}
		if (attemptTracker == null)
			return;
		if (boardController == null)
			return;
		boolean hasGame = attemptTracker.hasSavedGame(tacticContext);
		if (!hasGame)
			return;

		if (feedback != null)
			feedback.hideEasyMode();

		boardController.resetBoardLayout(this, true);
		boardController.resetBoardState();

		animateBoardIn(new Callback() {
			@Override
			public void accept(Object data) {
				loadPreviousTactic();
			}
		});
	}


	/**
	 * Opens the menu in analysis form with request code 75, whose result may share the board,
	 * start an engine game or the opening trainer, or import a PGN.
	 */
	public void openAnalysisMenu() {
		activeTactic = currentTactic;
		Intent intent = new Intent(this, MenuDialog.class);
		intent.putExtra("FROM_USER", !superUser);
		intent.putExtra("FROM_ANALYSIS", true);
		startActivityForResult(intent, 75);
	}


	/**
	 * Chooses the user's side at random from the starting position and starts an analysis game for
	 * that side.
	 */
	public void startOpeningTrainer() {
		Side playerSide = Side.WHITE;
		final int random = DeviceUtils.randomInt(0, 1);
		if (random == 0)
			playerSide = Side.BLACK;
		String fen = Board.START_FEN;

		feedback.showYourMove(true);

		moveHistory = new MoveHistory();
		game = new Board();
		game.loadFen(fen);

		boardController.setBoard(game);

		setupBoard(playerSide, true);
		boardController.startAnalysisGame(playerSide);
	}

	/**
	 * newGame starts from the initial position, fromPos from the board on screen, and any other
	 * value from the tactic's position. The colour is White unless exactly Black, and an empty
	 * position argument does nothing.
	 */
	public void startPlayAgainstAI(String fromPosition, String color) {
		if (!DeviceUtils.isNotEmpty(fromPosition))
			return;
		Side playerSide = Side.WHITE;
		if (DeviceUtils.isNotEmpty(color)) {
			if (color.equals("White")) {
				playerSide = Side.WHITE;
			} else if (color.equals("Black")) {
				playerSide = Side.BLACK;
			} else {
				playerSide = Side.WHITE;
			}
		}
		
		String fen = currentTactic.fen;
		feedback.showYourMove(true);

		if (fromPosition.equals("newGame")) {
			fen = Board.START_FEN;
		} else if (fromPosition.equals("fromPos")) {
			// The position string must be read here, before moveHistory and game are replaced a
			// few lines below.
			fen = game.toFen(moveHistory, true);
		}

		moveHistory = new MoveHistory();
		game = new Board();
		game.loadFen(fen);

		boardController.setBoard(game);

		setupBoard(playerSide, true);
		boardController.startAiGame(playerSide);
		boardController.playBoardAnimation(600);
	}

	/**
	 * Marks the hint as used on the attempt tracker, which keeps that flag alongside the attempts.
	 */
	public void showHint() {
		boardController.showHint(currentTactic);
		attemptTracker.hintUsed = true;
	}

	public boolean isAnalyzeMode() {
		return mode == AppMode.Analyze;
	}

	public boolean isPuzzleMode() {
		return mode == AppMode.Puzzle;
	}


	/**
	 * The imported or existing history is rewound to its start, and the board always begins from
	 * the initial position, so goForward replays the moves from move one.
	 */
	public void startFreeAnalysis(MoveHistory moveHistory) {
		mode = AppMode.Analyze;
		freeBoardMode = true;
		game = new Board();
		this.moveHistory = moveHistory;
		moveHistory.resetIndex();
		String fen = Board.START_FEN;
		game.loadFen(fen);
		boardController.setBoard(game);
		Side playerSide = Side.WHITE;
		if (game.isBlackToMove()) {
			playerSide = Side.BLACK;
		}
		setupBoard(playerSide, true);

		feedback.showAnalysisText(moveHistory);
	}

	/**
	 * Switches to Puzzle mode and picks the next tactic from the stored rating, using 1200 when
	 * there is none. A tactic saved at the last stop comes first, then the periodic retry, then
	 * the easy-mode, quality-testing or normal choice.
	 */
	public void loadNextTactic() {
		mode = AppMode.Puzzle;
		freeBoardMode = false;
		boardController.resetBoardState();
		int userRating = tacticDatabase.getLastNewUserRating(1);
		if (userRating == -1)
			userRating = 1200;
		int level = settings.getLaunchCount();
		currentTactic = null;
		if (!restoreSavedTactic || !loadSavedTactic()) {
			if (isPeriodicPrompt()) {
				currentTactic = pickRandomTactic(userRating);
			} else {
				if (easyMode)
					currentTactic = findTacticNearRating(userRating, level);
				else if (qualityTesting && !syncDisabled) {
					currentTactic = tacticDatabase.fetchRandomUnratedTactic();
				} else {
					pickTacticFallback(userRating, level);
				}
			}
		}
		restoreSavedTactic = false;
		startTactic();
	}

	/**
	 * Records the user's move in the history and the tactic line. In engine or analysis games the
	 * fifty-move rule is checked before threefold repetition, so only one draw message is shown.
	 */
	public void applyUserMove() {


		currentTactic.advance(game);
		moveHistory.makeMove(currentMove, game, boardController.isAiGame() || boardController.isAnalysisGame());
		moveHistory.recordMove(currentMove, currentTactic);
		if (boardController.isAiGame() || boardController.isAnalysisGame()) {
			if (moveHistory.isFiftyMoveRule()) {
				feedback.showFiftyMoveDraw();
			}
			else if (moveHistory.isThreefoldRepetition())
				feedback.showDrawByRepetition();
		}
	
	}

	/**
	 * In tactic mode it does nothing at the tactic's start or when the tactic refuses the undo.
	 * Note that the history entry has already been removed before the tactic's undo is tried.
	 */
	public void goBack() {
		if (freeBoardMode) {
			stepBackward();
			return;
		}
		boolean atStart = currentTactic.isAtStart();
		if (atStart)
			return;
		ChessMove lastMove = moveHistory.removeLast();
		if (lastMove == null)
			return;
		boolean canCancel = currentTactic.undo(game);
		if (!canCancel)
			return;

		Callback callback = new Callback() {
			@Override
			public void accept(Object data) {
				if (boardController.engineRunning) {
					refreshBoard(multiPv);
				}
			}
		};

		boardController.executeMoveWithEffects(lastMove, true, callback, 300);
	}

	/**
	 * The history advances as soon as the animation starts, not in its callback, so it is ahead of
	 * the board during the 300 ms animation.
	 */
	public void goForward() {
		if (freeBoardMode) {
			stepForward();
			return;
		}
		final ChessMove nextMove = currentTactic.nextMove(game);
		if (nextMove != null) {

			Callback callback = new Callback() {
				@Override
				public void accept(Object data) {
					if (boardController.engineRunning) {
						refreshBoard(multiPv);
					}
					
					DeviceUtils.logOut("board " + game.toFen(moveHistory, true));
				}
			};

			boardController.executeMove(nextMove, true, callback, 300, true, false);
			moveHistory.makeMove(nextMove, game, boardController.isAiGame() || boardController.isAnalysisGame());
		}

	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 73 follows the rating menu, which was opened after an unrated tactic was solved, so the
		// next tactic is loaded.
		if (requestCode == 73) {
			loadNextTactic();
		} else if (requestCode == 74) {
			if (data != null) {
				// An unknown or missing piece name fails in valueOf and is caught, leaving the
				// default of a queen.
				String targetType = data.getStringExtra("PROMOTE_TO");
				PieceType type = PieceType.QUEEN;
				try {
					type = PieceType.valueOf(targetType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (pendingCallback != null && type != null) {
					pendingCallback.accept(type);
				}
			}
		} else if (requestCode == 75) {

			if (data != null) {
				if (data.hasExtra("SHARE_IMAGE")) {
					shareBoardImage();
				} else if (data.hasExtra("PLAY_AGAINST_AI")) {
					String fromPosition = data.getStringExtra("PLAY_AGAINST_AI");
					String color = "";
					if (data.hasExtra("PLAY_AGAINST_AI_COLOR"))
						color = data.getStringExtra("PLAY_AGAINST_AI_COLOR");
					if (fromPosition != null && color != null) {
						startPlayAgainstAI(fromPosition, color);
					}
				} else if (data.hasExtra("OPENING_TRAINER")) {
					data.getStringExtra("OPENING_TRAINER");
					startOpeningTrainer();
				} else {
					if (data.hasExtra("IMPORT")) {
						showImportPgnDialog();
					}
				}
			}
		} else if (requestCode == 76) {
			if (data == null)
				return;
			// The panels are reset even when the dialog returns no action; continue and unknown
			// values leave the engine game as it is.
			String returnMessage = data.getStringExtra("RESET_AI");
			feedback.setPanelsHiddenWithReset(true);
			if (returnMessage == null)
				return;
			if (returnMessage.equals("goToMistake")) {
				goToMistake();
			} else if (returnMessage.equals("goToEqualEval")) {
				goToEvalPosition(EvalCategory.Equal);
			} else if (returnMessage.equals("goToBetterEval")) {
				goToEvalPosition(EvalCategory.Better);
			} else if (returnMessage.equals("goToWinningEval")) {
				goToEvalPosition(EvalCategory.Winning);
			} else if (returnMessage.equals("reset")) {
				endSession(true);
			} else if (returnMessage.equals("analyzeGame")) {
				endSession(false);
			} else if (returnMessage.equals("continue")) {
				return;
			}
		} else if (requestCode == 78) {
			// Anything but an explicit reset, including a cancelled dialog with no data, moves on
			// to the next stored mistake.
			String resetFullGame = null;
			if (data != null && data.hasExtra("RESET_AI"))
				resetFullGame = data.getStringExtra("RESET_AI");
			if (resetFullGame != null && resetFullGame.equals("reset")) {
				endSession(true);
			} else {
				goToNextMistake();
			}
		} else if (requestCode == 43) {
			loadCurrentPosition();
		}
	}

	@Override
	public void onBackPressed() {
		// Back in Puzzle mode retries the previous tactic instead of leaving; in any other mode it
		// closes the screen.
		if (isPuzzleMode())
			retryTactic();
		else
			finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Opens the database and settings, and on the first launch copies the bundled database,
	 * reopening it afterwards because the copy closed it. It queues the layout work, then creates
	 * the board controller and info panel, which that queued work uses.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		superUser = false;
		qualityTesting = false;
		syncDisabled = false;
		databaseReady = true;

		PressableTouchListener.DEFAULT_SLOP = DeviceUtils.dpToPx(this, 15);
		tacticDatabase = new TacticDatabase(this);
		tacticDatabase.open();
		settings = new Settings2(this);
		settings.load();
		settings.migrate();
		Settings2.cachedPreference = settings.readCachedPreference();
		final int launchCount = settings.getLaunchCount();
		// A launch count of 1 marks the first run after install, when defaults, statistics and the
		// bundled database are set up.
		if (launchCount == 1) {
			settings.initDefaults(this);
			settings.saveInstallTime();
			settings.setRated(false);
			settings.resetStatistics();
			settings.setAvgSolvedColumnAdded(true);
			settings.setOpeningTablesCreated(true);
			limitSystemVolume();
			DeviceUtils.logOut("copyDatabaseFromAssets");
			copyDatabaseFromAssets();
			if (!databaseReady) {
				settings.load();
				startLoadingScreen();
				return;
			}
			tacticDatabase = new TacticDatabase(this);
			tacticDatabase.open();
		}
		if (!settings.isAvgSolvedColumnAdded()) {
			boolean columnAdded = tacticDatabase.addAvgSolvedColumn();
			if (columnAdded)
				settings.setAvgSolvedColumnAdded(true);
		}
		praiseEnabled = DeviceUtils.isEnglishLocale();
		praiseInGerman = DeviceUtils.isGermanLocale();

		kingNotation = getString(R.string.KingNotation);
		queenNotation = getString(R.string.QueenNotation);
		rookNotation = getString(R.string.RookNotation);
		bishopNotation = getString(R.string.BishopNotation);
		knightNotation = getString(R.string.KnightNotation);

		DeviceUtils.hideSystemUi(this);
		if (settings.isImmersiveMode()) {
			DeviceUtils.doNothing(this);
		}

		largePadding = DeviceUtils.dpToPx(this, 30);
		mediumPadding = DeviceUtils.dpToPx(this, 10);
		smallPadding = DeviceUtils.dpToPx(this, 5);
		tinyPadding = DeviceUtils.dpToPx(this, 2);
		uiHandler = new Handler();
		recentTacticTexts = new ArrayList<String>();
		restoreSavedTactic = true;

		sessionCount = tacticDatabase.countDoneTactics();
		
		setupLayout();

		final MainHolder holder = (MainHolder) findViewById(R.id.mainHolder);
		holder.setScreenScale(DeviceUtils.getDensity(this));
		// Board layout needs measured view sizes, so it runs after the holder's layout pass; by
		// then the rest of onCreate has created the board controller and feedback panel.
		holder.post(new Runnable() {
			@Override
			public void run() {
				initBoardLayout(holder);
			}
		});
		doNothing();

		View chessboardView = findViewById(R.id.chessboard);
		chessboardView.setVisibility(View.INVISIBLE);

		bindMainHolderListeners();

		crossLocked = DeviceUtils.isLandscape(this);

		showHints = settings.isHintsEnabled();

		if (superUser && !syncDisabled) {
			startBackgroundSync(this, settings, true);
		}

		game = new Board();
		moveHistory = new MoveHistory();
		boardController = new ChessBoardController(this, game);
		boardController.resetBoardLayout(this, true);
		feedback = new PuzzleInfoPanel(this);
		soundPlayer = new SoundPlayer(this, settings.isSoundEnabled());
		maybeStartSession(false);
		easyMode = settings.isEasyMode();
		trainingMode = settings.isTrainingMode();
		attemptCounter = settings.getPeriodicPromptCounter();
		initDatabaseOnce();
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseTimer();
	}

	/**
	 * Reloads settings that the menu may have changed: easy mode (a change drops the pending
	 * tactic), sound, keep-screen-on and board colours. It then restarts the solve timer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!settings.isAvgSolvedColumnAdded()) {
			boolean columnAdded = tacticDatabase.addAvgSolvedColumn();
			if (columnAdded)
				settings.setAvgSolvedColumnAdded(true);
		}
		boolean easyModeCurrent = easyMode;
		if (settings != null) {
			easyMode = settings.isEasyMode();
			if (easyModeCurrent != easyMode)
				pendingTactic = null;
		}
		DeviceUtils.hideSystemUi(this);
		if (settings.isImmersiveMode()) {
			DeviceUtils.doNothing(this);
		}

		if (boardController != null) {
			boardController.requestBoardLayout();
		}
		soundPlayer = new SoundPlayer(this, settings.isSoundEnabled());
		if (settings.isKeepScreenOn())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (MenuDialog.boardColorChanged) {
			if (boardController != null)
				boardController.onResume(this);
			MenuDialog.boardColorChanged = false;
		}
		resumeTimer();
	}

	/**
	 * Saved only when a tactic is loaded: its row id, the mode name and the attempt count.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (currentTactic != null) {
			outState.putString("STATE_TACTIC_ROWID", currentTactic.rowId);
			if (mode != null)
				outState.putString("STATE_MODE", mode.toString());
			if (attemptTracker != null) {
				int nrAttempts = attemptTracker.getAttempts();
				outState.putInt("NR_ATTEMPTS", nrAttempts);
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!settings.isOpeningTablesCreated()) {
			tacticDatabase.createOpeningTables();
			settings.setOpeningTablesCreated(true);
		}
	}

	/**
	 * Stops the engine and sound, and starts rating and tactic syncs. In puzzle work, an untouched
	 * tactic that has not failed is saved so the next launch restores it; otherwise it counts as a
	 * failure and is marked done.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (boardController != null && !boardController.isAiGame()
				&& !boardController.isAnalysisGame())
			boardController.resetBoardState();
		boardController.stopEngine();
		if (soundPlayer != null)
			soundPlayer.stop();
		if (!superUser)
			syncRatings();
		syncIfNeeded();
		if (mode == AppMode.Puzzle
				|| (mode == AppMode.Analyze && pendingTactic != null)) {
			if (attemptTracker != null) {
				if (attemptTracker.attempts <= 0
						&& attemptTracker.result != Puzzle.Outcome.FAIL)
					saveCurrentTactic();
				else {
					attemptTracker.saveFailed(easyMode);
					Tactic toSave = null;
					if (mode == AppMode.Puzzle)
						toSave = currentTactic;
					else if (mode == AppMode.Analyze)
						toSave = pendingTactic;
					if (toSave != null)
						tacticDatabase.updateLocalStatus("done", toSave.rowId);
				}
			}
		}
	}

	/**
	 * Leaving easy mode sets the sync strategy to Normal and loads a new tactic under the normal
	 * rules.
	 */
	public void onEasyModeCancelled() {
		feedback.showToast(getString(R.string.EasyModeCancelled), 2000, 1);
		settings.setSyncStrategy(Settings2.SyncStrategy.Normal);
		easyMode = false;
		loadNextTactic();
	}

	/**
	 * In an engine game it offers, in order: skipping to another mistake, a reset that reviews the
	 * game's mistakes, or a plain reset while moves remain or a mistake was set recently.
	 * Otherwise the session ends and the tactic is shown again.
	 */
	public void onResetRequested() {
		if (boardController.isAiGame()) {
			if (boardController.hasOtherMistakesAvailable()) {
				openMenuDialog(MenuRequest.isMistakeLoadedAndAreOtherMistakesAvailable, null, null);
				return;
			}

			EvalCategory evalState = boardController.getEvalState();
			EvalCategory evalType = boardController.getEvalType();
			if (evalType == null)
				DeviceUtils.logOut("SSSSS IS NULL EVAL MISTAKES");

			if (boardController.hasAiGameMistakes()) {
				openMenuDialog(MenuRequest.ResetPlayAgainstAIWithMistakes, evalState, evalType);
				return;
			}
			if (boardController.hasMoreAiMoves() || boardController.mistakeSetRecently) {
				openMenuDialog(MenuRequest.ResetPlayAgainstAINoMistakes, evalState, evalType);
				return;
			}
		}
		endSession(true);
	}

	public void reloadCurrentTactic() {
		currentTactic.reset();
		loadTactic(currentTactic);
		feedback.hideSolutionAndMainLine();
		if (boardController.engineRunning) {
			boardController.resetBoardState();
		}
	}

	/**
	 * Restarts at once when the board is idle; otherwise restartFromStart polls every 200 ms until
	 * it is.
	 */
	public void endSession(boolean resetBoard) {
		boardController.deactivateAiGame();
		boolean moveReady = false;
		if (!boardController.moveInProgress && !boardController.isAiBusy())
			moveReady = true;
		if (moveReady)
			restartGame(resetBoard);
		else {
			retryCount = 0;
			restartFromStart(resetBoard);
		}
	}

	/**
	 * The info panel is switched to puzzle mode before the callback loads the next tactic.
	 */
	public void animateBoardOut(final Callback callback) {
		feedback.hideSideArea();
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (feedback == null) {
					feedback = new PuzzleInfoPanel(Main.this);
				}
				feedback.switchToPuzzleMode();
				callback.accept(null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		};
		boardController.animateOut(animationListener);
	}

	/**
	 * The callback runs before switchToAnalyzeMode, so the panel shows the tactic and board that
	 * the callback has just loaded.
	 */
	public void animateBoardIn(final Callback callback) {
		feedback.prepareSwitchToModeAnalyze();

		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				callback.accept(null);
				feedback.switchToAnalyzeMode(currentTactic, game);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		};
		boardController.animateIn(animationListener);
	}

	/**
	 * Engine and analysis games ignore every swipe; swipe up and swipe down also do nothing while
	 * crossLocked is set.
	 */
	public void bindMainHolderListeners() {
		mainHolder = ((MainHolder) findViewById(R.id.mainHolder));
		mainHolder.setOnCrossListener(new ViewEventListener() {
			@Override
			public void onSwipeDown(View mainHolder) {
				if (boardController != null && boardController.isAiGame())
					return;
				if (boardController != null && boardController.isAnalysisGame())
					return;
				if (!crossLocked)
					advanceWithAnimation();
			}

			@Override
			public void onSwipeLeft(View mainHolder) {
				if (boardController != null && boardController.isAiGame())
					return;
				if (boardController != null && boardController.isAnalysisGame())
					return;
				advanceWithAnimation();
			}

			@Override
			public void onSwipeRight(View mainHolder) {
				if (boardController != null && boardController.isAiGame())
					return;
				if (boardController != null && boardController.isAnalysisGame())
					return;
				retryTactic();
			}

			@Override
			public void onSwipeUp(View mainHolder) {
				if (boardController != null && boardController.isAiGame())
					return;
				if (boardController != null && boardController.isAnalysisGame())
					return;
				if (!crossLocked)
					retryTactic();
			}
		});

	}

	// waits until the board is idle, then loads the position
	class RetryLoadPosition implements Runnable {

		private final String fen;
		private final ChessMove aiMove;
		private final ChessMove userMove;
		private final boolean keepScoreLog;

		RetryLoadPosition(String fen, ChessMove aiMove, ChessMove userMove, boolean keepScoreLog) {
			this.fen = fen;
			this.aiMove = aiMove;
			this.userMove = userMove;
			this.keepScoreLog = keepScoreLog;
		}

		/**
		 * Keeps reposting itself every 200 ms until no move animation or engine move is running,
		 * then loads the position.
		 */
		@Override
		public void run() {
			if (!boardController.moveInProgress && !boardController.isAiBusy()) {
				loadFenPosition(fen, aiMove, userMove, keepScoreLog);
			} else {
				retryCount++;
				loadGameAsync(fen, aiMove, userMove, keepScoreLog);
			}
		}
	}

	// after the refutation is shown, takes back the reply and the user's move
	class ReplyTakeBack implements Callback {

		/**
		 * The reply is taken back first and the user's move only after that animation ends, before
		 * the board is unlocked.
		 */
		private final ChessMove replyMove;
		private final ChessMove userMove;

		public ReplyTakeBack(ChessMove replyMove, ChessMove userMove) {
			this.replyMove = replyMove;
			this.userMove = userMove;
		}

		@Override
		public void accept(Object data) {
			showIncorrect();
			boardController.executeMoveWithEffects(replyMove, true, new Callback() {
				@Override
				public void accept(Object data) {
					boardController.executeMoveWithEffects(userMove, true, null, 500);
					boardController.unlockBoard();
				}
			}, 500);
		}
	}

	/**
	 * Runs after loadFenPosition's delay: it restores the engine game, then adds the user's
	 * mistaken move and the engine's move to the history in that order, and refreshes the engine
	 * output for the resulting position.
	 */
	class MistakeReplay implements Runnable {

		private final Callback onLoaded;
		private final ChessMove aiMove;
		private final ChessMove userMove;

		public MistakeReplay(Callback onLoaded, ChessMove aiMove, ChessMove userMove) {
			this.onLoaded = onLoaded;
			this.aiMove = aiMove;
			this.userMove = userMove;
		}

		@Override
		public void run() {
			if (onLoaded != null) {
				onLoaded.accept(true);
			}

			if (userMove != null)
				moveHistory.makeMove(userMove, game, true);

			if (aiMove != null) {

				moveHistory.makeMove(aiMove, game, true);
			}

			refreshBoard(multiPv);
		}
	}

	// waits until the board is idle, then restarts the game
	class RetryRestart implements Runnable {

		private final boolean resetGame;

		public RetryRestart(boolean resetGame) {
			this.resetGame = resetGame;
		}

		@Override
		public void run() {
			// Keeps reposting every 200 ms until no move animation or engine move is running, then
			// restarts the game.
			if (!boardController.moveInProgress && !boardController.isAiBusy()) {
				restartGame(resetGame);
			} else {
				retryCount++;
				restartFromStart(resetGame);
			}
		}
	}

}
