package com.selnevik.chesstactics.pgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnevik.chesstactics.board.ChessMove;
import com.selnevik.chesstactics.board.MoveHistory;
import com.selnevik.chesstactics.pgn.game.PgnGame;
import com.selnevik.chesstactics.pgn.parser.PgnParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Robolectric for android.util.Log, which MoveHistory logs each move to
@RunWith(RobolectricTestRunner.class)
public class PgnParserTest {

    private static List<ChessMove> moves(String pgn) {
        PgnGame game = new PgnParser(pgn).parse();
        if (game == null) return null;
        MoveHistory history = game.getMoveHistory();
        history.resetIndex();
        List<ChessMove> out = new ArrayList<>();
        ChessMove m;
        while ((m = history.stepForward()) != null) out.add(m);
        return out;
    }

    private static List<String> uci(String pgn) {
        List<ChessMove> moves = moves(pgn);
        if (moves == null) return null;
        List<String> out = new ArrayList<>();
        for (ChessMove m : moves) out.add(m.toUci());
        return out;
    }

    @Test
    public void disambiguatesByFileAndByRank() {
        String start = "1. d3 a6 2. Nd2 a5 3. Ngf3 a4 4. Nd4 a3 ";
        assertEquals(Arrays.asList("d2d3", "a7a6", "b1d2", "a6a5", "g1f3", "a5a4", "f3d4", "a4a3", "d2f3"),
                uci(start + "5. N2f3"));
        assertEquals("d4f3", uci(start + "5. N4f3").get(8));
        assertEquals("d2f3", uci(start + "5. Nd2f3").get(8));
        // both knights reach f3: ambiguous, the game ends before it
        assertEquals(8, uci(start + "5. Nf3").size());
    }

    @Test
    public void castlesOnBothSides() {
        List<ChessMove> moves = moves("1. e4 d5 2. Nf3 Qd6 3. Be2 Bd7 4. O-O Nc6 5. d3 O-O-O");
        assertEquals("e1g1", moves.get(6).toUci());
        assertTrue(moves.get(6).isKingsideCastle());
        assertEquals("e8c8", moves.get(9).toUci());
        assertTrue(moves.get(9).isQueensideCastle());
    }

    @Test
    public void promotesWithAndWithoutCapture() {
        String start = "1. e4 d5 2. exd5 c6 3. dxc6 Nf6 4. cxb7 Nbd7 ";
        assertEquals("b7b8q", uci(start + "5. b8=Q").get(8));
        assertEquals("b7a8n", uci(start + "5. bxa8=N").get(8));
    }

    @Test
    public void readsCheckMateAndAnnotationMarks() {
        assertEquals(Arrays.asList("e2e4", "e7e5", "f1c4", "b8c6", "c4f7", "e8f7", "d1h5", "g7g6"),
                uci("1. e4 e5 2. Bc4 Nc6 3. Bxf7+!? Kxf7 4. Qh5+ g6"));
        assertEquals("h5f7", uci("1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6?? 4. Qxf7# 1-0").get(6));
    }

    @Test
    public void skipsTagsCommentsNagsAndStopsAtTheResult() {
        String pgn = "[Event \"Test\"]\n[White \"A\"]\n\n"
                + "1. e4 {a comment with 1. d4 in it} e5 $1 2.Nf3 ; to the end of the line: 2... d5\n"
                + "2... Nc6 3. Bb5 a6 1/2-1/2 4. Ba4";
        assertEquals(Arrays.asList("e2e4", "e7e5", "g1f3", "b8c6", "f1b5", "a7a6"), uci(pgn));
    }

    @Test
    public void wrongMoveEndsTheGame() {
        assertEquals(Arrays.asList("e2e4", "e7e5"), uci("1. e4 e5 2. Ke3 Nc6 3. Nf3"));
        assertEquals(2, uci("1. e4 e5 2. O-O").size());
        assertNull(uci("1. e5 e4"));
    }
}
