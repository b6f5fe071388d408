package com.selnevik.chesstactics;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selnevik.chesstactics.Helpers.TacticDatabase;
import com.selnevik.chesstactics.board.Board;
import com.selnevik.chesstactics.board.Piece;
import com.selnevik.chesstactics.board.Square;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PgnImportTest {

    private Main main;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(TacticDatabase.class, "sHelper", null);
        main = Robolectric.buildActivity(Main.class).setup().get();
        Touch.idle(3000);
        // give up: the puzzle opens in review, where the menu button is
        Touch.tap(main.findViewById(R.id.btnGiveUp));
        Touch.idle(3000);
    }

    /** Menu, Import PGN, then the dialog's text (null: as the app fills it) and OK. */
    private void importPgn(String text) {
        Touch.tap(main.findViewById(R.id.imgMenu));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        MenuDialog menu = Robolectric.buildActivity(MenuDialog.class, started).setup().get();
        Touch.tapEntry((LinearLayout) menu.findViewById(R.id.llContainer), menu.getString(R.string.ImportPgn));
        ShadowActivity shadowMenu = shadowOf(menu);
        shadowOf(main).receiveResult(started, shadowMenu.getResultCode(), shadowMenu.getResultIntent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        if (text != null) {
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        Touch.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Touch.idle(1000);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps an arrow as a user does: the app takes one tap per 300 ms of wall-clock time. */
    private void step(int id, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(310);
            Touch.tap(main.findViewById(id));
            Touch.idle(400);
        }
    }

    /** The placement part of the FEN, read from the piece views on the board; checks they match main.game. */
    private String shown() {
        RelativeLayout board = main.findViewById(R.id.chessboard);
        int size = main.boardController.squareSize;
        int views = 0;
        for (int i = 0; i < board.getChildCount(); i++) {
            View v = board.getChildAt(i);
            if (!(v instanceof ImageView)) continue;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            int file = lp.leftMargin / size;
            int rank = 7 - lp.topMargin / size;
            Piece piece = main.game.getPieceAt(new Square(rank, file));
            assertNotNull("view without a piece on " + (char) ('a' + file) + (rank + 1), piece);
            assertEquals(piece.getViewId(), v.getId());
            views++;
        }
        String fen = main.game.toFen(main.moveHistory, true).split(" ")[0];
        assertEquals(fen.replaceAll("[^a-zA-Z]", "").length(), views);
        return fen;
    }

    @Test
    public void importsTheSampleGameAndStepsThroughIt() throws Exception {
        importPgn(null);
        String start = Board.START_FEN.split(" ")[0];
        assertEquals(start, shown());

        // 1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 4. Ba4 Nf6 5. O-O
        step(R.id.imgGoRightAnalysis, 9);
        assertEquals("r1bqkb1r/1ppp1ppp/p1n2n2/4p3/B3P3/5N2/PPPP1PPP/RNBQ1RK1", shown());
        assertEquals("3", main.game.toFen(main.moveHistory, true).split(" ")[4]);   // three quiet moves since 3... a6
        // ... Be7 6. Re1 b5 7. Bb3 d6 8. c3 O-O 9. h3 Nb8 10. d4 Nbd7 11. c4 c6 12. cxb5 axb5
        step(R.id.imgGoRightAnalysis, 15);
        assertEquals("r1bq1rk1/3nbppp/2pp1n2/1p2p3/3PP3/1B3N1P/PP3PP1/RNBQR1K1", shown());
        assertEquals("0", main.game.toFen(main.moveHistory, true).split(" ")[4]);   // after the capture axb5

        step(R.id.imgGoLeftAnalysis, 24);
        assertEquals(start, shown());
        assertEquals(Board.START_FEN, main.game.toFen(main.moveHistory, true));
    }

    @Test
    public void textThatIsNotAGameImportsNothing() throws Exception {
        String before = main.game.toFen(main.moveHistory, true);
        importPgn("this is not a game");
        assertEquals(before, main.game.toFen(main.moveHistory, true));
        // still usable: the menu opens and a game imports
        importPgn(null);
        step(R.id.imgGoRightAnalysis, 1);
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", shown());
    }
}
