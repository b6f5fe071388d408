package com.selnevik.chesstactics;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.chesstactics.Helpers.Settings2;
import com.selnevik.chesstactics.Helpers.TacticDatabase;
import com.selnevik.chesstactics.board.Tactic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The puzzle-solving job through the real Main, by touches on the squares and buttons. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

    // puzzle 1001 (d3d8 c7d8 d1d8) before the player's move, after d3d8 c7d8, and solved
    private static final String START = "3r2k1/pbq2ppp/1p6/8/8/1P1Q4/PB3PPP/3R2K1";
    private static final String AFTER_REPLY = "3q2k1/pb3ppp/1p6/8/8/1P6/PB3PPP/3R2K1";
    private static final String SOLVED = "3R2k1/pb3ppp/1p6/8/8/1P6/PB3PPP/6K1";

    @Before
    public void resetStore() {
        ReflectionHelpers.setStaticField(TacticDatabase.class, "sHelper", null);
    }

    @Test
    public void solvesAPuzzleByTouchesAndGoesOnToTheNext() {
        Main main = start(null, null);
        assertEquals("1001", main.currentTactic.cloudId);

        Touch.tapSquare(main, "d3");
        assertEquals(main.getColor(main.settings.getDarkHighlightColor()), background(main, "d8"));
        assertEquals(main.getColor(main.settings.getLightHighlightColor()), background(main, "h7"));
        assertNotEquals(main.getColor(main.settings.getDarkHighlightColor()), background(main, "e5"));
        Touch.tapSquare(main, "e5");
        assertEquals(START, position(main));

        move(main, "d3d8");
        assertEquals(AFTER_REPLY, position(main));
        move(main, "d1d8");
        List<String> praise = new ArrayList<>();
        for (int id : new int[]{R.string.Correct, R.string.Correct1, R.string.Correct2, R.string.Correct3,
                R.string.Correct4, R.string.Correct5, R.string.Correct6, R.string.Correct7}) {
            praise.add(main.getString(id));
        }
        assertTrue(praise.contains(ShadowToast.getTextOfLatestToast()));
        assertEquals("SUCCESS 1200", query(main, "SELECT result || ' ' || old_user_rating FROM play WHERE cloudID = 1001"));
        int newRating = Integer.parseInt(query(main, "SELECT new_user_rating FROM play WHERE cloudID = 1001"));
        assertTrue(newRating > 1200);
        assertTrue(texts(main.mainHolder).contains("+" + (newRating - 1200)));
        assertEquals("done", query(main, "SELECT localStatus FROM tactics WHERE cloudID = 1001"));

        Touch.idle(2500);
        assertTrue(main.isPuzzleMode());
        assertNotEquals("1001", main.currentTactic.cloudId);
        assertEquals(main.currentTactic.fen.split(" ")[0], position(main));
    }

    @Test
    public void aWrongMoveIsTakenBackAndItsRefutationShown() {
        Main main = start(null, null);
        move(main, "b2e5");
        assertEquals(main.getString(R.string.Incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(START, position(main));

        // variation 24__d3h7 g8h7: the king takes, then both moves go back
        List<String> shown = watchBoard(main);
        int toasts = ShadowToast.shownToastCount();
        move(main, "d3h7");
        assertTrue(shown.contains("3r4/pbq2ppk/1p6/8/8/1P6/PB3PPP/3R2K1"));
        assertEquals(START, position(main));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.Incorrect), ShadowToast.getTextOfLatestToast());

        move(main, "d3d8");
        assertEquals(AFTER_REPLY, position(main));
    }

    @Test
    public void anAlternativeMoveIsPraisedAndTakenBack() {
        Main main = start("1002", null);
        String puzzle = position(main);
        move(main, "h6f7");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.GoodMove)));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.ButYouCanDoBetter)));
        assertEquals(puzzle, position(main));
        assertEquals(0, main.currentTactic.getMoveIndex());
    }

    @Test
    public void hintRepeatAndGiveUp() {
        Main main = start(null, null);
        // the hint button comes with a wrong move
        move(main, "b2e5");
        Touch.tap(main.findViewById(R.id.btnHint));
        assertEquals(main.getColor(main.settings.getHintColor()), background(main, "d3"));

        move(main, "d3d8");
        Touch.tap(main.findViewById(R.id.btnRepeat));
        Touch.idle(1000);
        assertEquals(START, position(main));
        assertEquals(0, main.currentTactic.getMoveIndex());
        move(main, "d3d8");
        assertEquals(AFTER_REPLY, position(main));

        Touch.tap(main.findViewById(R.id.btnGiveUp));
        Touch.idle(1500);
        assertEquals("FAIL 1", query(main, "SELECT result || ' ' || hint_used FROM play WHERE cloudID = 1001"));
        assertEquals("done", query(main, "SELECT localStatus FROM tactics WHERE cloudID = 1001"));
        assertTrue(main.isAnalyzeMode());
        assertEquals(START, position(main));
    }

    @Test
    public void givingUpInEasyModeLeavesTheRatingAsItIs() {
        new Settings2(RuntimeEnvironment.getApplication()).setSyncStrategy(Settings2.SyncStrategy.Easy);
        Main main = start(null, null);
        Touch.tap(main.findViewById(R.id.btnGiveUp));
        Touch.idle(1500);
        assertEquals("FAIL EasyMode 1200", query(main, "SELECT result || ' ' || type || ' ' || new_user_rating FROM play"));
    }

    @Test
    public void stopAfterEachOpensTheSolvedPuzzleInReviewAndTheArrowsStepThroughIt() throws Exception {
        Main main = start(null, Settings2.SyncMode.StopAfterEach);
        move(main, "d3d8");
        move(main, "d1d8");
        Touch.idle(2500);
        assertTrue(main.isAnalyzeMode());
        assertEquals("1001", main.currentTactic.cloudId);
        assertEquals(START, position(main));

        List<String> steps = new ArrayList<>();
        for (int id : new int[]{R.id.imgGoRightAnalysis, R.id.imgGoRightAnalysis, R.id.imgGoRightAnalysis,
                R.id.imgGoLeftAnalysis, R.id.imgGoLeftAnalysis, R.id.imgGoLeftAnalysis}) {
            Thread.sleep(301); // the arrows take one tap per 300 ms of wall time
            Touch.tap(main.findViewById(id));
            Touch.idle(500);
            steps.add(position(main));
        }
        assertEquals(List.of("3Q2k1/pbq2ppp/1p6/8/8/1P6/PB3PPP/3R2K1", AFTER_REPLY, SOLVED,
                AFTER_REPLY, "3Q2k1/pbq2ppp/1p6/8/8/1P6/PB3PPP/3R2K1", START), steps);

        // Next: the next puzzle, in puzzle mode
        Touch.tap(main.findViewById(R.id.btnNext));
        Touch.idle(3000);
        assertTrue(main.isPuzzleMode());
        assertNotEquals("1001", main.currentTactic.cloudId);
    }

    @Test
    public void promotionAsksForThePieceAndPromotesToIt() {
        Main main = start("1004", null);
        move(main, "c1c8");
        move(main, "b7c8");
        List<String> shown = watchBoard(main);
        ShadowActivity.IntentForResult menu = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(menu.intent.hasExtra("PAWN_PROMOTION"));
        MenuDialog dialog = Robolectric.buildActivity(MenuDialog.class, menu.intent).setup().get();
        Touch.tapEntry(dialog.findViewById(R.id.llContainer), dialog.getString(R.string.Rook));
        shadowOf(main).receiveResult(menu.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Touch.idle(1000);

        // b7c8r is the puzzle's equally winning altMove (33_eq_b7c8r)
        assertTrue(shown.contains("2R3k1/5ppp/p7/n3p3/8/8/P4PPP/6K1"));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.FoundAlternativeMove)));
        assertEquals("SUCCESS", query(main, "SELECT result FROM play WHERE cloudID = 1004"));
    }

    // the first launch; a puzzle the user left unsolved is the one the app loads first
    private static Main start(String unsolvedCloudId, Settings2.SyncMode stopMode) {
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication());
        if (unsolvedCloudId != null) {
            Tactic tactic = new Tactic();
            tactic.cloudId = unsolvedCloudId;
            settings.setUncommittedTactic(tactic);
        }
        if (stopMode != null) {
            settings.setStopMode(stopMode);
        }
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Touch.idle(3000);
        return main;
    }

    private static void move(Main main, String uci) {
        Touch.tapSquare(main, uci.substring(0, 2));
        Touch.tapSquare(main, uci.substring(2, 4));
        Touch.idle(2000);
    }

    private static String position(Main main) {
        return main.game.toFen(main.moveHistory, true).split(" ")[0];
    }

    // each position the board shows as pieces are put on it
    private static List<String> watchBoard(final Main main) {
        final List<String> shown = new ArrayList<>();
        ((ViewGroup) main.findViewById(R.id.chessboard)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                shown.add(position(main));
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return shown;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static int background(Main main, String square) {
        View view = main.findViewById(main.getResources().getIdentifier(square, "id", main.getPackageName()));
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String query(Main main, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.tacticDatabase.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.stringForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }
}
