package com.selnevik.chesstactics;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.chesstactics.Helpers.TacticDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void freshStore() {
        // TacticDatabase keeps its helper in a static that outlives the test before
        ReflectionHelpers.setStaticField(TacticDatabase.class, "sHelper", null);
    }

    @Test
    public void startsWithAPuzzleFromTheStarterStore() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Touch.idle(3000);

        assertTrue(main.tacticDatabase.countNonBadTactics() > 0);
        assertNotNull(main.currentTactic);
        // the opponent's move has been played: the board shows the puzzle's position
        assertEquals(main.currentTactic.fen.split(" ")[0], main.game.toFen(main.moveHistory, true).split(" ")[0]);
        RelativeLayout board = main.findViewById(R.id.chessboard);
        int pieces = 0;
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof ImageView) {
                pieces++;
            }
        }
        assertEquals(main.currentTactic.fen.split(" ")[0].replaceAll("[^a-zA-Z]", "").length(), pieces);
        String sideToMove = ((TextView) main.findViewById(R.id.txtSideToMove)).getText().toString();
        assertEquals(main.getString(main.game.isBlackToMove() ? R.string.BlackToMove : R.string.WhiteToMove), sideToMove);
    }
}
