/*
 * Runs the info and control panel around the board of the Main activity. The constructor looks up
 * every view by id once. refreshLayout then places and wires the buttons, using the board
 * controller's gap centers when crossLocked is set and the XML layout otherwise. Public methods
 * switch between puzzle mode and analysis mode by changing which views are visible, and several of
 * them share one main-line text view to show status messages. Static helpers change a tactic's
 * flags, rating, FEN or move fields: each writes the value into the Tactic and the local
 * TacticDatabase and sends a TacticUpdate through CloudSync, whose reply shows up as a toast. The
 * note and rating-change views are created in code and added to main.mainHolder.
 */
package com.selnevik.chesstactics.UI;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.chesstactics.Helpers.CloudSync;
import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.Helpers.TacticDatabase;
import com.selnevik.chesstactics.Helpers.TacticUpdate;
import com.selnevik.chesstactics.Main;
import com.selnevik.chesstactics.MenuDialog;
import com.selnevik.chesstactics.R;
import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.MoveHistory;
import com.selnevik.chesstactics.board.Puzzle;
import com.selnevik.chesstactics.board.Side;
import com.selnevik.chesstactics.board.Tactic;

/**
 * The view fields are filled by bindViews from the activity's layout and stay null where the
 * layout has no matching id. Most setup methods branch on main.showHints, which picks round icons
 * and larger text, and on main.crossLocked, which places controls in the gaps beside the board.
 */
public class PuzzleInfoPanel {

    Main main;
    ImageView sideToMoveIcon;
    TextView mainLineText;
    TextView tacticCountText;
    TextView tacticCountAnalysisText;
    TextView sideToMoveText;
    TextView ratingChangeText;
    TextView solutionText;
    TextView noteText;
    ImageView previousButton;
    ImageView goLeftButton;
    ImageView resetButton;
    ImageView goRightButton;
    View nextButton;
    ImageView repeatButton;
    View sideArea;
    ImageView hintButton;
    ImageView menuButton;
    View easyModePanel;
    ImageView giveUpButton;
    View divider;
    public View analyzeButton;
    /**
     * The toast most recently made by showToast; it is cancelled before a new one is made, so only
     * one of these toasts is on screen at a time.
     */
    Toast toast;
    /**
     * A Handler built with no Looper argument is tied to the Looper of the thread that constructs
     * this panel; runDelayed posts its runnables here.
     */
    Handler handler = new Handler();
    /**
     * These timestamps debounce the step-forward and step-back buttons. A click counts only when
     * more than 300 ms have passed since the last accepted click on the same button: after an
     * accepted click at t=1000, a click at 1300 is ignored and one at 1301 counts.
     */
    long lastRightClickTime = 0;
    long lastLeftClickTime = 0;

    /**
     * The views are bound right away, so the activity's content view must already be set. Buttons
     * get no positions or listeners until refreshLayout runs.
     */
    public PuzzleInfoPanel(Main activity) {
        DeviceUtils.logOut("InfoUI INIT ");
        this.main = activity;
        bindViews();
    }

    /**
     * The repeat button is placed ABOVE the give-up button. In the side layout its left margin is
     * the right gap center minus half its measured width; for a gap center of 900 and a width of
     * 80 that gives 860, so the button's middle lands on the gap center. Without crossLocked these
     * params are not applied and the XML placement stays.
     */
    private void setupRepeatButton() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.btnGiveUp);

        if (main.showHints) {
            repeatButton.setImageResource(R.drawable.ic_replay_button);
        }

        // measure(0, 0) passes UNSPECIFIED specs, which gives the wrap-content size before any
        // layout pass, so the centering math works right away.
        repeatButton.measure(0, 0);
        int w = repeatButton.getMeasuredWidth();

        if (main.crossLocked) {
            int off = main.boardController.getRightGapCenter() - w / 2;
            params.leftMargin = off;
            repeatButton.setLayoutParams(params);
        }

        repeatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                main.reloadCurrentTactic();
            }
        });

    }

    /**
     * Each step measures and places its own view from the current board controller values. The
     * side-to-move text is laid out last and ends hidden.
     */
    private void setupButtons() {
        setupRepeatButton();
        setupHintButton();
        setupGiveUpButton();
        setupPreviousButton();
        setupNextButton();
        setupMenuButton();
        layoutSideToMoveText();
    }

    /**
     * The result string is written to the tactic, uploaded, and saved as the local flags. Three
     * values also change the local status: "hanging_piece" additionally submits a rating near 800
     * and marks the tactic done, "BAD" marks it done, and "bug" sets status "bug". Any other
     * string changes only the flags. result must not be null, since equals is called on it.
     */
    public static void submitResult(final Activity a, final TacticDatabase db, String result, boolean fromUser, final Tactic tactic) {
        // This is assigned before the TacticUpdate is built from the tactic below.
        tactic.flags = result;

        new CloudSync(a, db).sendTacticUpdate(new Callback() {

            @Override
            public void accept(Object message) {
                PuzzleInfoPanel.showResultToast(a, (String) message);

            }
        }, new TacticUpdate(tactic), fromUser);

        // The local write happens right after the upload request is made. It does not wait for the
        // callback.
        db.updateFlags(result, tactic.rowId);


        if (result.equals("hanging_piece")) {
            PuzzleInfoPanel.submitRating(a, db, 800, false, tactic);
            db.updateLocalStatus("done", tactic.rowId);
        }

        if (result.equals("BAD")) {
            db.updateLocalStatus("done", tactic.rowId);
        }

        if (result.equals("bug")) {
            db.updateLocalStatus("bug", tactic.rowId);
        }
    }

    /**
     * The stored rating is the given rating plus DeviceUtils.randomInt(-150, 150). For example,
     * 1500 with an offset of 37 gives 1537, and that same value goes to the tactic, to the upload
     * and to the database row named by rowId.
     */
    public static void submitRating(final Activity a, final TacticDatabase db, int rating, boolean fromUser, final Tactic tactic) {
        final int newRating = rating + DeviceUtils.randomInt(-150, 150);
        tactic.rating = newRating;

        new CloudSync(a, db).sendTacticUpdate(new Callback() {

            @Override
            public void accept(Object message) {
                PuzzleInfoPanel.showResultToast(a, (String) message);

            }
        }, new TacticUpdate(tactic), fromUser);

        db.updateRatingById(newRating, tactic.rowId);
    }

    /**
     * Shows the tactic's play position in the analysis counter and makes the counter visible. It
     * returns quietly when the layout has no such counter.
     */
    private void showPlayCount(Puzzle play) {

        if (tacticCountAnalysisText == null) {
            return;
        }

        int played = main.tacticDatabase.getPlayPosition(1,
                play.tactic);
        int all = main.tacticDatabase.countNonBadTactics();
        String secondPart = Integer.toString(played);

        tacticCountAnalysisText.setText("" + secondPart);
        tacticCountAnalysisText.setVisibility(View.VISIBLE);
    }

    /**
     * In the side layout the text is centered on the right gap, but its start is kept past the
     * board's right edge. With boardOffsetX 40 and boardSize 720 the edge is 760, so a computed
     * offset of 700 becomes 765. Otherwise the text is centered horizontally at the top gap center
     * minus smallPadding, at 18sp.
     */
    private void layoutSideToMoveText() {

        sideToMoveText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.btnRepeat);

        sideToMoveText.measure(0, 0);
        int w = sideToMoveText.getMeasuredWidth();

        if (main.crossLocked) {
            int off = main.boardController.getRightGapCenter() - w / 2;
            if (off < (main.boardController.boardOffsetX + main.boardController.boardSize)) {
                off = main.boardController.boardOffsetX + main.boardController.boardSize + 5;
            }

            params.leftMargin = off;
            params.rightMargin = main.mediumPadding;
            params.bottomMargin = main.largePadding;
        } else {
            params.topMargin = main.boardController.getTopGapCenter()
                    - main.smallPadding;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            sideToMoveText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        }
        if (sideToMoveText != null) {
            sideToMoveText.setLayoutParams(params);
        }

        // Hint style replaces the size chosen above: 26sp when the text sits above the board and
        // 20sp in the side layout.
        if (main.showHints) {
            if (!main.crossLocked) {
                sideToMoveText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            } else {
                sideToMoveText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
        }

        // The text starts hidden; showControls and switchToPuzzleMode make it visible.
        sideToMoveText.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens a fullscreen input dialog that starts with the tactic's current alt moves. OK saves
     * the entered text and closes the dialog. No cancel callback is given.
     */
    public static void editAltMoves(final Activity a, final TacticDatabase tacticDatabase,
                                    final Tactic tactic) {
        final InputDialogHelper di = new InputDialogHelper(a, DeviceUtils.getScreenWidth(a));

        Callback okClicked = new Callback() {

            @Override
            public void accept(Object text) {
                saveAltMoves((String) text, a, tacticDatabase, tactic);

                di.dismiss();
            }
        };

        // The current value is put into the input only after showInputDialog has opened it with an
        // empty default.
        di.showInputDialog("EDIT ALT MOVES", "", okClicked, null);
        di.replaceInput(tactic.altMoves);
        di.showFullscreen();
    }

    /**
     * Works like editAltMoves, but for the FEN, and saves through saveFen.
     */
    public static void editFen(final Activity a, final TacticDatabase tacticDatabase,
                               final Tactic tactic) {
        final InputDialogHelper di = new InputDialogHelper(a, DeviceUtils.getScreenWidth(a));

        Callback okClicked = new Callback() {

            @Override
            public void accept(Object text) {
                saveFen((String) text, a, tacticDatabase, tactic);

                di.dismiss();
            }
        };

        di.showInputDialog("EDIT FEN", "", okClicked, null);
        di.replaceInput(tactic.fen);
        di.showFullscreen();
    }

    /**
     * Works like editAltMoves, but for the opponent move, and saves through saveOppMove.
     */
    public static void editOppMove(final Activity a, final TacticDatabase tacticDatabase,
                                   final Tactic tactic) {
        final InputDialogHelper di = new InputDialogHelper(a, DeviceUtils.getScreenWidth(a));

        Callback okClicked = new Callback() {

            @Override
            public void accept(Object text) {
                saveOppMove((String) text, a, tacticDatabase, tactic);

                di.dismiss();
            }
        };

        di.showInputDialog("EDIT OPP MOVE", "", okClicked, null);
        di.replaceInput(tactic.oppMove);
        di.showFullscreen();
    }

    /**
     * Works like editAltMoves, but for the tactic line, and saves through saveTacticLine.
     */
    public static void editTacticLine(final Activity a, final TacticDatabase tacticDatabase,
                                      final Tactic tactic) {
        final InputDialogHelper di = new InputDialogHelper(a, DeviceUtils.getScreenWidth(a));

        Callback okClicked = new Callback() {

            @Override
            public void accept(Object text) {
                saveTacticLine((String) text, a, tacticDatabase, tactic);

                di.dismiss();
            }
        };

        di.showInputDialog("EDIT TACTIC LINE", "", okClicked, null);
        di.replaceInput(tactic.tacticLine);
        di.showFullscreen();
    }

    /**
     * Creates the note view on the first call only and adds it to mainHolder. Later calls return
     * at once, so the view is never added twice.
     */
    private void addMessageView() {
        if (noteText != null) {
            return;
        }

        noteText = createTextView(true);
        noteText.setTextColor(Color.LTGRAY);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (main.crossLocked) {
            params.leftMargin = main.boardController.getLeftGapCenter()
                    - main.tinyPadding;
        } else {
            params.topMargin = main.boardController.getTopGapCenter();
        }

        // These values decide the final margins. In the side layout the note sits at the left gap
        // center minus tinyPadding, with a top margin of getBoardCenterX() plus largePadding.
        // Otherwise it sits at largePadding from the left and mediumPadding from the top.
        if (main.crossLocked) {
            int leftM = main.boardController.getLeftGapCenter()
                    - main.tinyPadding;
            params.leftMargin = leftM;
            params.topMargin = main.boardController.getBoardCenterX() + main.largePadding;

        } else {
            params.leftMargin = main.largePadding;
            params.topMargin = main.mediumPadding;
        }
        params.bottomMargin = 0;

        main.mainHolder.addView(noteText, params);
    }

    /**
     * A message that DeviceUtils.isNotEmpty accepts is shown as "RESULT <message>" through
     * runOnUiThread, which runs the action at once if the caller is already on the UI thread. Any
     * other message shows "NO RESULT" directly on the calling thread.
     */
    private static void showResultToast(final Activity activity, final String string) {
        if (DeviceUtils.isNotEmpty(string)) {
            activity.runOnUiThread(new Runnable() {

                public void run() {
                    Toast.makeText(activity, "RESULT " + string,
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(activity, "NO RESULT ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each call removes the current rating-change view from mainHolder, including the one first
     * bound from the layout, and adds a new one. Each showRatingChange therefore animates a fresh
     * view.
     */
    private void addRatingChangeView() {

        if (ratingChangeText != null) {
            main.mainHolder.removeView(ratingChangeText);
            DeviceUtils.logOut("addTextViewRatingChange REMOVE");
        }
        ratingChangeText = createTextView(false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // In the side layout the view sits at the left gap center minus tinyPadding, with a top
        // margin of getBoardCenterX(). Otherwise its left margin is getBoardCenterY() minus
        // largePadding and its top margin is mediumPadding.
        if (main.crossLocked) {
            params.leftMargin = main.boardController.getLeftGapCenter()
                    - main.tinyPadding;

        } else {
            params.leftMargin = main.boardController.getBoardCenterY()
                    - main.largePadding;
        }

        if (main.crossLocked) {
            params.topMargin = main.boardController.getBoardCenterX();
        } else {
            params.topMargin = main.mediumPadding;
        }
        params.bottomMargin = 0;

        main.mainHolder.addView(ratingChangeText, params);
    }


    /**
     * Every lookup may return null if the current layout does not define that id. Later methods
     * check some of these fields for null and use others directly.
     */
    private void bindViews() {
        solutionText = (TextView) main.findViewById(R.id.txtSolution);
        mainLineText = (TextView) main.findViewById(R.id.txtMainLine);
        TextView alternativeMovesText = (TextView) main.findViewById(R.id.txtAltMoves);
        TextView ratingText = (TextView) main.findViewById(R.id.txtRating);
        sideToMoveIcon = (ImageView) main.findViewById(R.id.imgSideToMoveNear);
        previousButton = (ImageView) main.findViewById(R.id.imgPrevious);
        goLeftButton = (ImageView) main.findViewById(R.id.imgGoLeftAnalysis);
        resetButton = (ImageView) main.findViewById(R.id.imgResetAnalysis);
        goRightButton = (ImageView) main.findViewById(R.id.imgGoRightAnalysis);
        nextButton = main.findViewById(R.id.btnNext);
        sideArea = main.findViewById(R.id.llSidearea);
        repeatButton = (ImageView) main.findViewById(R.id.btnRepeat);
        tacticCountText = (TextView) main.findViewById(R.id.txtNumberOfTactics);
        tacticCountAnalysisText = (TextView) main.findViewById(R.id.txtNumberOfTacticsAnalysis);
        ratingChangeText = (TextView) main.findViewById(R.id.txtRatingChange);
        TextView userRating = (TextView) main.findViewById(R.id.txtUserRating);
        TextView tacticRating = (TextView) main.findViewById(R.id.txtTacticRating);
        TextView tacticRatingChange = (TextView) main.findViewById(R.id.txtRatingChangeTactic);
        TextView userRatingChange = (TextView) main.findViewById(R.id.txtRatingChangeUser);
        hintButton = (ImageView) main.findViewById(R.id.btnHint);
        menuButton = (ImageView) main.findViewById(R.id.imgMenu);
        giveUpButton = (ImageView) main.findViewById(R.id.btnGiveUp);
        sideToMoveText = (TextView) main.findViewById(R.id.txtSideToMove);
        easyModePanel = main.findViewById(R.id.llEasyMode);

        // The divider is hidden from the start; switchToAnalyzeMode hides it again when hints are
        // off.
        divider = main.findViewById(R.id.vDivider1);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
        analyzeButton = main.findViewById(R.id.btnAnalyze);
        // This must come after easyModePanel is assigned above, because setupEasyMode sets that
        // panel's visibility.
        setupEasyMode();
    }

    /**
     * The text size starts at 20sp. With hints it becomes 24 in the side layout and 32 otherwise.
     * Note views are then reduced by 4 with hints and by 2 without, so a hint-style note above the
     * board is 28sp and a plain note is 18sp.
     */
    private TextView createTextView(boolean note) {

        TextView tv = new TextView(main);
        tv.setTextColor(Color.WHITE);

        int textSize = 20;
        if (main.showHints) {
            if (main.crossLocked) {
                textSize = 24;
            } else
                textSize = 32;
        }

        if (note) {
            if (main.showHints) {
                textSize -= 4;
            } else {
                textSize -= 2;
            }
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tv.setBackgroundResource(R.color.Grey80Percent);
        tv.setPadding(main.smallPadding, main.smallPadding, main.smallPadding, main.smallPadding);

        return tv;
    }

    /**
     * Updates the in-memory tactic and the local row, then uploads the change with fromUser set to
     * false.
     */
    private static void saveAltMoves(String altMoves, final Activity a, final TacticDatabase db,
                                     final Tactic tactic) {
        tactic.altMoves = altMoves;
        db.updateAltMoves(altMoves, tactic.rowId);

        new CloudSync(a, db).sendTacticUpdate(new Callback() {

            @Override
            public void accept(Object message) {
                PuzzleInfoPanel.showResultToast(a, (String) message);

            }
        }, new TacticUpdate(tactic), false);
    }

    /**
     * The TacticUpdate is built while t.fen still holds the previous value; the new FEN travels in
     * updateFen. The in-memory field is changed only after the upload request is made.
     */
    private static void saveFen(String fen, final Activity a, final TacticDatabase db, final Tactic t) {
        db.updateFen(fen, t.rowId);

        TacticUpdate tu = new TacticUpdate(t);
        tu.updateFen = fen;
        new CloudSync(a, db).sendTacticUpdate(new Callback() {

            @Override
            public void accept(Object message) {
                PuzzleInfoPanel.showResultToast(a, (String) message);

            }
        }, tu, false);

        t.fen = fen;
    }

    /**
     * Writes the database first and then the in-memory field. The upload is then built from the
     * updated tactic.
     */
    private static void saveOppMove(String oppMove, final Activity a, final TacticDatabase db,
                                    final Tactic newTactic) {
        db.updateOppMove(oppMove, newTactic.rowId);

        newTactic.oppMove = oppMove;

        new CloudSync(a, db).sendTacticUpdate(new Callback() {

            @Override
            public void accept(Object message) {
                PuzzleInfoPanel.showResultToast(a, (String) message);

            }
        }, new TacticUpdate(newTactic), false);
    }

    /**
     * Updates the in-memory field first, then the local row, and then uploads.
     */
    private static void saveTacticLine(String tacticLine, final Activity a, final TacticDatabase db,
                                       final Tactic newTactic) {
        newTactic.tacticLine = tacticLine;

        db.updateTacticLine(tacticLine, newTactic.rowId);

        new CloudSync(a, db).sendTacticUpdate(new Callback() {

            @Override
            public void accept(Object message) {
                PuzzleInfoPanel.showResultToast(a, (String) message);

            }
        }, new TacticUpdate(newTactic), false);
    }

    /**
     * Each step button gets a touch listener with a normal and a pressed drawable. The square
     * icons are replaced by round ones in hint style.
     */
    private void setupAnalysisButtons(final Tactic tactic) {

        int res1 = R.drawable.ic_step_back_button;
        int res2 = R.drawable.ic_step_back_pressed;
        if (main.showHints) {
            res1 = R.drawable.ic_left_round_button;
            res2 = R.drawable.ic_left_round_button_pressed;
        }
        goLeftButton.setOnTouchListener(new ImageTouchListener(new Callback() {

            @Override
            public void accept(Object message) {
                // Debounce check. With lastLeftClickTime at 5000, a touch at 5200 is ignored and
                // one at 5400 steps back.
                if (lastLeftClickTime + 300 < System.currentTimeMillis()) {
                    lastLeftClickTime = System.currentTimeMillis();
                    main.goBack();
                }
            }

        }, res1, res2));

        res1 = R.drawable.ic_step_forward_button;
        res2 = R.drawable.ic_step_forward_pressed;
        if (main.showHints) {
            res1 = R.drawable.ic_right_round_button;
            res2 = R.drawable.ic_right_round_button_pressed;
        }
        goRightButton.setOnTouchListener(new ImageTouchListener(new Callback() {

            @Override
            public void accept(Object message) {
                if (lastRightClickTime + 300 < System.currentTimeMillis()) {
                    lastRightClickTime = System.currentTimeMillis();
                    main.goForward();
                }
            }

        }, res1, res2));

        res1 = R.drawable.ic_restart_circular;
        res2 = R.drawable.ic_restart_circular_pressed;
        if (main.showHints) {
            res1 = R.drawable.ic_history_round_button;
            res2 = R.drawable.ic_history_round_button_pressed;
        }
        // Reset has no debounce; every accepted touch calls onResetRequested.
        resetButton.setOnTouchListener(new ImageTouchListener(new Callback() {
            @Override
            public void accept(Object message) {
                main.onResetRequested();
            }
        }, res1, res2));

        analyzeButton.setOnTouchListener(new PressableTouchListener(new Callback() {

            @Override
            public void accept(Object message) {
                // Placeholder dots are shown in the engine info view in hint style, or in the main
                // line otherwise, until refreshBoard(main.multiPv) runs the analysis.
                TextView tv = main.showHints ? main.boardController.engineInfoView
                        : mainLineText;
                tv.setText(".  .  .");
                main.refreshBoard(main.multiPv);
            }

        }, R.drawable.bg_shape_button, R.drawable.bg_shape_button_pressed));

        // Hint style also swaps the icons on the analyze and continue buttons.
        if (main.showHints) {
            ImageView imgAnalyze = (ImageView) main.findViewById(R.id.imgAnalyze);
            imgAnalyze.setImageResource(R.drawable.ic_chess_horse);
        }

        if (main.showHints) {
            ImageView imgPuzzle = (ImageView) main.findViewById(R.id.imgContinue);
            imgPuzzle.setImageResource(R.drawable.ic_chess_piece);
        }
    }

    /**
     * In hint style the give-up button uses the main-line icon. In the side layout it is centered
     * vertically, and its left margin is the right gap center minus half its width. A click skips
     * the current tactic.
     */
    private void setupGiveUpButton() {

        if (main.showHints) {
            giveUpButton.setImageResource(R.drawable.ic_main_line_button);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        giveUpButton.measure(0, 0);
        int w = giveUpButton.getMeasuredWidth();

        if (main.crossLocked) {
            params.topMargin = main.largePadding;
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            int off = main.boardController.getRightGapCenter() - w / 2;
            params.leftMargin = off;
            if (giveUpButton != null) {
                giveUpButton.setLayoutParams(params); // causes layout
            }

        }

        giveUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                main.skipTactic();
            }
        });
    }

    /**
     * In the side layout the hint button goes BELOW give-up, with a largePadding top margin, and
     * is centered on the right gap. Otherwise the whole action-button row is moved instead: its
     * top margin becomes the bottom gap center minus half the hint button's width, so 1400 and 120
     * give 1340.
     */
    private void setupHintButton() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.btnGiveUp);

        if (main.showHints) {
            hintButton.setImageResource(R.drawable.ic_chess_piece_hanging);
        }

        hintButton.measure(0, 0);
        int w = hintButton.getMeasuredWidth();

        if (main.crossLocked) {
            params.topMargin = main.largePadding;
            int off = main.boardController.getRightGapCenter() - w / 2;
            params.leftMargin = off;
            hintButton.setLayoutParams(params);

        } else {

            View llA = main.findViewById(R.id.llActionButtons);

            if (llA != null) {
                // The cast requires llActionButtons to sit inside a RelativeLayout; any other
                // parent throws ClassCastException.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) llA
                        .getLayoutParams();
                int off = main.boardController.getBottomGapCenter() - w / 2;
                rlp.topMargin = off;
                llA.setLayoutParams(rlp);
            }
        }

        hintButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                main.showHint();
            }
        });
    }

    /**
     * The menu view is looked up again here instead of using menuButton. The same drawable is
     * passed for both the normal and the pressed state, so touching it does not change its look.
     * The callback opens the analysis menu.
     */
    private void setupMenuButton() {
        ImageView btnMenu = (ImageView) main.findViewById(R.id.imgMenu);
        if (btnMenu == null) {
            return;
        }

        int menu1 = R.drawable.ic_menu_button;
        if (main.showHints) {
            menu1 = R.drawable.ic_sandwich_round_button;
        }

        btnMenu.setOnTouchListener(new ImageTouchListener(new Callback() {

            @Override
            public void accept(Object message) {
                main.openAnalysisMenu();
            }
        }, menu1, menu1));
    }

    /**
     * A touch on the next button starts main's animated advance to the following puzzle.
     */
    private void setupNextButton() {

        if (nextButton == null) {
            return;
        }

        nextButton.setOnTouchListener(new PressableTouchListener(new Callback() {

            @Override
            public void accept(Object message) {
                main.advanceWithAnimation();
            }

        }, R.drawable.bg_shape_button, R.drawable.bg_shape_button_pressed));

    }

    /**
     * The previous button is shown only when the settings allow advanced mode. A click calls
     * main.retryTactic.
     */
    private void setupPreviousButton() {
        if (previousButton == null) {
            return;
        }

        if (main.settings.isAdvancedAllowed()) {

            previousButton.setVisibility(View.VISIBLE);

        } else {
            previousButton.setVisibility(View.GONE);
        }
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                main.retryTactic();

            }
        });
    }

    /**
     * The reset button's params must be LinearLayout params. big removes the left margin;
     * otherwise the margin is 35dp, converted to pixels by DeviceUtils.dpToPx.
     */
    public void setResetButtonOffset(boolean big) {
        if (resetButton == null) {
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resetButton
                .getLayoutParams();
        int offset = big ? 0 : DeviceUtils.dpToPx(main, 35);

        params.leftMargin = offset;
        resetButton.setLayoutParams(params);
    }

    /**
     * Positions come from board controller values read at call time, so calling this again
     * re-places and re-wires every button.
     */
    public void refreshLayout() {
        setupButtons();
    }

    /**
     * The text shows the tactic's notation, a blank line, then for example "ALT(12)" followed by a
     * new line and ": " plus the stored alt moves, at 24dip. A null tactic leaves the view
     * unchanged.
     */
    public void showAltMoves(Tactic tactic, Board board) {
        if (tactic == null) {
            return;
        }

        String text = tactic.toNotation(board);
        text += "\n\n";
        text += "ALT(" + board.getMoveNumber() + ")\n: " + tactic.altMoves;

        mainLineText.setText(text);
        mainLineText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        mainLineText.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the note view if needed. A message that DeviceUtils.isNotEmpty accepts is shown; any
     * other message hides the note with GONE.
     */
    public void showNote(String text) {
        addMessageView();
        if (DeviceUtils.isNotEmpty(text)) {
            noteText.setVisibility(View.VISIBLE);
            noteText.setText(text);
        } else {
            noteText.setVisibility(View.GONE);
        }

    }

    /**
     * The icon and the text both follow the side: white gets the white icon and the WhiteToMove
     * string, and black or any other value gets the black ones.
     */
    public void setSideToMove(Side side) {

        if (sideToMoveIcon != null) {
            sideToMoveIcon
                    .setImageResource(side == Side.WHITE ? R.drawable.side_white : R.drawable.side_black);
        }

        if (sideToMoveText == null) {
            return;
        }

        if (sideToMoveText == null) {
            return;
        }

        String t = side == Side.WHITE ? main.getString(R.string.WhiteToMove)
                : main.getString(R.string.BlackToMove);
        sideToMoveText.setText(t);
    }

    /**
     * Loads the Puzzle record for the tactic. If none exists, it logs and returns without touching
     * the text; otherwise it shows the notation and the play position.
     */
    public void showAnalysisLine(final Tactic tactic, final Board board) {
        Puzzle play = Puzzle.load(main.tacticDatabase, tactic, 1);
        if (play == null) {
            DeviceUtils.logOut("setViewAnalyze  PLAY IS NULL");
            return;
        }

        setMainLineText(tactic.toNotation(board));

        showPlayCount(play);
    }

    /**
     * Shows the history's kind as the main line and hides the play-position counter, keeping its
     * space.
     */
    public void showAnalysisText(MoveHistory history) {
        setMainLineText(history.getKind());


        if (tacticCountAnalysisText != null) {
            tacticCountAnalysisText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Makes the puzzle controls visible. All four views must be bound, because none is
     * null-checked here.
     */
    public void showControls() {
        giveUpButton.setVisibility(View.VISIBLE);
        repeatButton.setVisibility(View.VISIBLE);
        sideToMoveText.setVisibility(View.VISIBLE);
        sideToMoveIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding uses INVISIBLE, so the text keeps its space, and the previous text stays in place.
     */
    public void setAiThinking(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (visible) {
            mainLineText.setText(main.getString(R.string.AIThinking));
        }
        mainLineText.setVisibility(visibility);
    }

    public void showAnalyzeButton() {
        if (analyzeButton != null) {
            analyzeButton.setVisibility(View.VISIBLE);
        }
    }

    public void setHintVisible(boolean visible) {
        if (hintButton != null) {
            hintButton.setVisibility(visible ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * The tactic is handed over through the static Main.activeTactic, because the intent carries
     * only the flags. FROM_USER is true unless Main.superUser is set. The result comes back to
     * main with request code 73.
     */
    public void openRatePuzzleMenu(Tactic tactic) {
        Main.activeTactic = tactic;

        Intent i = new Intent(main, MenuDialog.class);
        i.putExtra("RATE_PUZZLE", "RATE_PUZZLE");
        i.putExtra("FROM_USER", !Main.superUser);
        main.startActivityForResult(i, 73);
    }

    /**
     * Like the four game-end methods that follow, this makes the main line visible and replaces
     * its text with a fixed string resource.
     */
    public void showDrawByRepetition() {
        mainLineText.setVisibility(View.VISIBLE);
        mainLineText.setText(main.getString(R.string.Draw3FoldRep));
    }

    public void showCheckmate() {
        mainLineText.setVisibility(View.VISIBLE);
        mainLineText.setText(main.getString(R.string.Checkmate));
    }

    public void showDraw() {
        mainLineText.setVisibility(View.VISIBLE);
        mainLineText.setText(main.getString(R.string.Draw));
    }

    public void showFiftyMoveDraw() {
        mainLineText.setVisibility(View.VISIBLE);
        mainLineText.setText(main.getString(R.string.DrawFiftyMoveRule));
    }

    public void showStalemate() {
        mainLineText.setVisibility(View.VISIBLE);
        mainLineText.setText(main.getString(R.string.Stalemate));
    }

    /**
     * There are three formats. Super-user auto start shows checked over all tactics, for example
     * "120 / 5000". Otherwise the counter shows the distinct-FEN count plus one, for example "42".
     * Quality testing extends that to "42 / 5000   NR: 17" at 12sp.
     */
    public void updateTacticCounter() {
        if (tacticCountText == null) {
            return;
        }

        if (Main.superUserAutoStart) {
            int all = main.tacticDatabase.countNonBadTactics();
            int checked = main.tacticDatabase.countCheckedTactics();
            String count = Integer.toString(checked) + " / "
                    + Integer.toString(all);
            tacticCountText.setText(count);
        } else {

            int rateduser = main.tacticDatabase.countDistinctFensForUser(1);
            // One is added to the stored count, so 41 recorded gives 42 on screen.
            int played = rateduser + 1;
            tacticCountText.setText(Integer.toString(played));

            if (Main.qualityTesting) {
                int notRated = main.tacticDatabase.countUnratedTactics();
                int all = main.tacticDatabase.countNonBadTactics();

                String str = Integer.toString(played) + " / "
                        + Integer.toString(all);
                str += "   ";
                str += "NR: " + Integer.toString(notRated);
                tacticCountText.setText(str);
                tacticCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }

        }

    }

    /**
     * Rebuilds the rating-change view, makes sure the note exists, and shows the message through
     * showNote. The rating text is then animated with a hardware layer. When the animation ends
     * the view goes GONE; a cancel leaves it as it is.
     */
    public void showRatingChange(String text, final String message) {
        addRatingChangeView();
        addMessageView();


        if (ratingChangeText == null) {
            return;
        }


        ratingChangeText.setVisibility(View.VISIBLE);
        showNote(message);
        ratingChangeText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ratingChangeText.setText(text);
        Animator.AnimatorListener al = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                DeviceUtils.logOut("ON RATING CHANGE ANIMATION END");
                ratingChangeText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                DeviceUtils.logOut("ON RATING CHANGE ANIMATION CANCEL");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        // The side layout animates along Y and the layout above the board animates along X; the
        // numeric arguments are passed straight to AnimationHelper.
        if (main.crossLocked) {
            AnimationHelper.fadeSlideY(ratingChangeText, 200, -100, al, 5500);
        } else {
            AnimationHelper.fadeSlideX(ratingChangeText, 10, 500, al, 5500);
        }
    }

    /**
     * Cancels the previous toast and shows a centered one. yPos 1 adds a 20 px y offset; any other
     * value adds none. A durationMs above 1 schedules a cancel after that many milliseconds;
     * otherwise the LENGTH_SHORT duration applies.
     */
    public void showToast(final String text, int durationMs, int yPos) {

        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(main, text, Toast.LENGTH_SHORT);

        int gravity;
        int xOffset = 0;
        int yOffset;
        if (yPos == 1) {
            gravity = Gravity.CENTER;
            yOffset = 20;
        } else {
            gravity = Gravity.CENTER;
            yOffset = 0;
        }

        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
        if (durationMs > 1) {
            runDelayed(new Runnable() {

                @Override
                public void run() {
                    toast.cancel();
                }
            }, durationMs);
        }
    }

    /**
     * After delayMs, shows the toast through showToast with yPos 0, so it has no y offset.
     */
    public void showToastDelayed(final String text, int delayMs, final int durationMs) {
        runDelayed(new Runnable() {

            @Override
            public void run() {
                showToast(text, durationMs, 0);
            }

        }, delayMs);
    }

    /**
     * Hiding uses INVISIBLE and keeps the last text. Showing sets the YourMove string first.
     */
    public void showYourMove(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (visible) {
            mainLineText.setText(main.getString(R.string.YourMove));
        }
        mainLineText.setVisibility(visibility);
    }

    /**
     * Reveals the side area and hides the rating and note views. In hint style it sets the round
     * icons, and it shows the next button. When hints are off it hides the engine output and
     * divider and compacts the buttons and text. It finishes by wiring the analysis buttons and
     * showing the tactic line.
     */
    public void switchToAnalyzeMode(Tactic tactic, Board board) {
        DeviceUtils.logOut("switchToModeAnalyze ");
        sideArea.setVisibility(View.VISIBLE);

        if (ratingChangeText != null) {
            DeviceUtils.logOut("switchToModeAnalyze REMOVE txtRatingChange");
            if (ratingChangeText != null) {
                ratingChangeText.setVisibility(View.GONE);
            }
            if (noteText != null) {
                noteText.setVisibility(View.GONE);
            }
        }

        if (main.showHints) {
            goLeftButton.setImageResource(R.drawable.ic_left_round_button);
            goLeftButton.setImageResource(R.drawable.ic_left_round_button);
            resetButton.setImageResource(R.drawable.ic_history_round_button);
            goRightButton.setImageResource(R.drawable.ic_right_round_button);
            menuButton.setImageResource(R.drawable.ic_sandwich_round_button);
        }

        nextButton.setVisibility(View.VISIBLE);

        if (!main.showHints) {
            View llEngine = main.findViewById(R.id.llEngineOutput);
            if (llEngine != null) {
                llEngine.setVisibility(View.GONE);
            }

            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        }

        if (!main.showHints) {
            analyzeButton.setPadding(main.mediumPadding, main.smallPadding, main.mediumPadding,
                    main.smallPadding);
            nextButton.setPadding(main.mediumPadding, main.smallPadding, main.mediumPadding,
                    main.smallPadding);
            mainLineText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            if (!main.crossLocked) {
                View llMainLine = main.findViewById(R.id.llMainLine);
                if (llMainLine != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llMainLine
                            .getLayoutParams();
                    // An anchor id of 0 clears the ABOVE rule, so the main-line block is no longer
                    // pinned above another view.
                    params.addRule(RelativeLayout.ABOVE, 0);
                    llMainLine.setLayoutParams(params);
                }

                View scrollViewMainLine = main.findViewById(R.id.scrollViewMainline);
                // These params assume the scroll view's parent is a LinearLayout; the scroll view
                // fills the width and wraps its content in height.
                LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                if (scrollViewMainLine != null) {
                    scrollViewMainLine.setLayoutParams(paramsLL);
                }

            }

            TextView txtTitlePuzzleMode = (TextView) main.findViewById(R.id.txtAnalyze);
            if (txtTitlePuzzleMode != null) {
                txtTitlePuzzleMode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            TextView txtTitleAnalyzeMode = (TextView) main.findViewById(R.id.txtContinue);
            if (txtTitleAnalyzeMode != null) {
                txtTitleAnalyzeMode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }

        }

        setupAnalysisButtons(tactic);
        showAnalysisLine(tactic, board);
    }

    /**
     * Hides the side area and the next button and restores the puzzle controls and the counter.
     * The previous button follows the advanced setting again. The rating and note views are
     * hidden.
     */
    public void switchToPuzzleMode() {
        sideArea.setVisibility(View.GONE);

        if (!main.settings.isAdvancedAllowed()) {
            previousButton.setVisibility(View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }

        // nextButton is looked up again before use, so this line uses whatever view currently has
        // that id.
        nextButton = main.findViewById(R.id.btnNext);
        nextButton.setVisibility(View.GONE);

        sideToMoveIcon.setVisibility(View.VISIBLE);
        repeatButton.setVisibility(View.VISIBLE);
        sideToMoveText.setVisibility(View.VISIBLE);
        giveUpButton.setVisibility(View.VISIBLE);
        tacticCountText.setVisibility(View.VISIBLE);

        if (ratingChangeText != null) {
            DeviceUtils.logOut("switchToModePuzzle REMOVE txtRatingChange");
            if (ratingChangeText != null) {
                ratingChangeText.setVisibility(View.GONE);
            }

            if (noteText != null) {
                noteText.setVisibility(View.GONE);
            }
        }
    }

    public void hideHintPanel() {
        setHintVisible(false);
        hideEasyMode();
    }

    /**
     * hide uses GONE for the step and analyze buttons, and INVISIBLE for the menu and next buttons
     * so they keep their space. Unhiding needs main.currentTactic to be set, because its notation
     * is written back to the main line.
     */
    public void setPanelsHidden(boolean hide) {
        if (hide) {
            goRightButton.setVisibility(View.GONE);
            goLeftButton.setVisibility(View.GONE);
            analyzeButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.INVISIBLE);

            nextButton.setVisibility(View.INVISIBLE);
            hideSolutionAndMainLine();
        } else {
            goRightButton.setVisibility(View.VISIBLE);
            goLeftButton.setVisibility(View.VISIBLE);
            analyzeButton.setVisibility(View.VISIBLE);
            if (solutionText != null) {
                solutionText.setVisibility(View.VISIBLE);
            }
            if (mainLineText != null) {
                mainLineText.setVisibility(View.VISIBLE);
            }
            menuButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            setMainLineText(main.currentTactic.toNotation(main.game));
            setResetButtonOffset(false);
        }
    }

    public void showHint() {
        setHintVisible(true);
    }

    /**
     * This differs from setPanelsHidden only on the hide path, which also removes the reset
     * button's left margin; unhiding restores the 35dp margin.
     */
    public void setPanelsHiddenWithReset(boolean hide) {
        if (hide) {
            goRightButton.setVisibility(View.GONE);
            goLeftButton.setVisibility(View.GONE);
            analyzeButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.INVISIBLE);

            nextButton.setVisibility(View.INVISIBLE);
            hideSolutionAndMainLine();
            setResetButtonOffset(true);
        } else {
            goRightButton.setVisibility(View.VISIBLE);
            goLeftButton.setVisibility(View.VISIBLE);
            analyzeButton.setVisibility(View.VISIBLE);
            if (solutionText != null) {
                solutionText.setVisibility(View.VISIBLE);
            }
            if (mainLineText != null) {
                mainLineText.setVisibility(View.VISIBLE);
            }
            menuButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            setMainLineText(main.currentTactic.toNotation(main.game));
            setResetButtonOffset(false);
        }

    }

    public void hideHint() {
        setHintVisible(false);
    }

    /**
     * INVISIBLE keeps each control's space, so the layout does not shift while they are hidden.
     */
    public void hideAllButtons() {
        giveUpButton.setVisibility(View.INVISIBLE);
        hintButton.setVisibility(View.INVISIBLE);
        repeatButton.setVisibility(View.INVISIBLE);
        sideToMoveText.setVisibility(View.INVISIBLE);
        sideToMoveIcon.setVisibility(View.INVISIBLE);
    }

    public void hideEasyMode() {
        if (easyModePanel != null) {
            easyModePanel.setVisibility(View.GONE);
        }
    }

    /**
     * If the field is null, the view is looked up again; when the layout still lacks it, the call
     * does nothing.
     */
    public void setMainLineText(String text) {
        if (mainLineText == null) {
            mainLineText = (TextView) main.findViewById(R.id.txtMainLine);
        }
        if (mainLineText != null) {
            mainLineText.setText(text);
            mainLineText.setVisibility(View.VISIBLE);
        }
    }

    public void hideSolutionAndMainLine() {
        if (solutionText != null) {
            solutionText.setVisibility(View.GONE);
        }
        if (mainLineText != null) {
            mainLineText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the hint, refreshes the counter, clears the texts and hides the side area before
     * switchToPuzzleMode restores the puzzle controls.
     */
    public void resetForNewPuzzle() {
        setHintVisible(false);
        updateTacticCounter();
        hideSolutionAndMainLine();
        hideSideArea();
        switchToPuzzleMode();
    }

    /**
     * Runs the runnable on the panel's Handler after the given number of milliseconds.
     */
    public void runDelayed(Runnable r, int time) {
        handler.postDelayed(r, time);
    }

    /**
     * Hides every puzzle-only control with GONE, so the analysis layout can use their space before
     * switchToAnalyzeMode runs.
     */
    public void prepareSwitchToModeAnalyze() {
        DeviceUtils.logOut("prepareSwitchToModeAnalyze");
        previousButton.setVisibility(View.GONE);
        sideToMoveIcon.setVisibility(View.GONE);
        hintButton.setVisibility(View.GONE);
        repeatButton.setVisibility(View.GONE);
        sideToMoveText.setVisibility(View.GONE);
        giveUpButton.setVisibility(View.GONE);
        tacticCountText.setVisibility(View.GONE);
    }

    public void hideSideArea() {
        if (sideArea != null) {
            sideArea.setVisibility(View.GONE);
        }
    }

    /**
     * The easy-mode panel is shown only when main.easyMode is set and main reports puzzle mode;
     * otherwise it is hidden with GONE. In that case the label is shrunk to 14sp when hints are
     * off, and touching the cancel button calls main.onEasyModeCancelled.
     */
    public void setupEasyMode() {
        boolean hide = true;
        if (main.easyMode && main.isPuzzleMode()) {
            hide = false;
        }

        if (!hide) {
            easyModePanel.setVisibility(View.VISIBLE);
            TextView txtEasy = (TextView) main.findViewById(R.id.txtEasyMode);
            if (txtEasy != null && !main.showHints) {
                txtEasy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            if (main.easyMode) {
                txtEasy.setText(main.getString(R.string.GameModeEasyButton));
            }

            final View v = main.findViewById(R.id.btnCancelEasyMode);
            if (v != null) {
                v.setOnTouchListener(new ImageTouchListener(new Callback() {

                    @Override
                    public void accept(Object message) {
                        main.onEasyModeCancelled();
                    }

                }, R.drawable.cancel_easy_mode, R.drawable.cancel_easy_mode_pressed));
            }

        } else {
            easyModePanel.setVisibility(View.GONE);
        }

    }

}
