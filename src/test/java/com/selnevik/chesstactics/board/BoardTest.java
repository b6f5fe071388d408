package com.selnevik.chesstactics.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Robolectric for android.util.Log, which ChessMove and MoveHistory log to
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    private static Board load(String fen) {
        Board b = new Board();
        b.loadFen(fen);
        return b;
    }

    // as the PGN import and the engine's lines play a move: on the board, then into the history
    private static ChessMove play(Board b, MoveHistory h, String uci) {
        ChessMove m = ChessMove.parse(b, h, uci, b.getSideToMove());
        b.applyMove(m);
        h.makeMove(m, b, false);
        return m;
    }

    private static String targets(Board b, MoveHistory h, String square) {
        List<String> out = new ArrayList<>();
        for (Square s : new ChessMove(b, h).legalMoves(Board.parseSquare(square), b, b.getSideToMove())) {
            out.add(s.fileLetter() + s.rankNumber());
        }
        Collections.sort(out);
        return String.join(" ", out);
    }

    private static int keys(MoveHistory h) {
        synchronized (h.positionKeys) {
            return h.positionKeys.size();
        }
    }

    @Test
    public void readsAndWritesFen() {
        for (String fen : new String[]{Board.START_FEN,
                "r3k2r/pp3ppp/2n5/3q4/8/2N5/PP3PPP/R3K2R b Kq - 5 23",
                "8/8/8/4k3/8/8/8/4K3 w - - 0 71"}) {
            assertEquals(fen, load(fen).toFen(new MoveHistory(), true));
        }
        Board b = load("r3k2r/pp3ppp/2n5/3q4/8/2N5/PP3PPP/R3K2R b Kq - 5 23");
        assertEquals(Side.BLACK, b.getSideToMove());
        assertEquals(23, b.getMoveNumber());
        assertEquals(46, b.plyCount);
        assertEquals("r3k2r/pp3ppp/2n5/3q4/8/2N5/PP3PPP/R3K2R b Kq -", b.getPositionKey(new MoveHistory()));
        assertEquals(1, load(Board.START_FEN).plyCount);
    }

    @Test
    public void countsMovesAndPassesTurns() {
        Board b = load(Board.START_FEN);
        MoveHistory h = new MoveHistory();
        play(b, h, "g1f3");
        assertEquals("rnbqkbnr/pppppppp/8/8/8/5N2/PPPPPPPP/RNBQKB1R b KQkq - 1 1", b.toFen(h, true));
        play(b, h, "e7e5");
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/8/5N2/PPPPPPPP/RNBQKB1R w KQkq e6 0 2", b.toFen(h, true));
        assertEquals(3, b.plyCount);

        // the board controller moved the pieces: the turn only is passed on and taken back
        b.nextTurn();
        assertEquals(Side.BLACK, b.getSideToMove());
        b.nextTurn();
        assertEquals(Side.WHITE, b.getSideToMove());
        assertEquals(3, b.getMoveNumber());
        assertEquals(5, b.plyCount);
        b.undoLastMove();
        b.previousTurn();
        assertEquals(Side.WHITE, b.getSideToMove());
        assertEquals(2, b.getMoveNumber());
        assertEquals(3, b.plyCount);
    }

    @Test
    public void entryMoveRevertedThenAppliedGivesBackTheLoadedPosition() {
        // 1. e4 e5 2. Nf3 Nc6 3. Bc4 Nf6 4. O-O Nxe4
        String fen = "r1bqkb1r/pppp1ppp/2n5/4p3/2B1n3/5N2/PPPP1PPP/RNBQ1RK1 w kq - 0 5";
        Tactic t = new Tactic();
        t.oppMove = "f6e4xxP";
        Board b = load(fen);
        MoveHistory h = new MoveHistory();
        ChessMove entry = ChessMove.fromEntry(h, b, t);

        b.revertMove(entry);
        assertEquals("r1bqkb1r/pppp1ppp/2n2n2/4p3/2B1P3/5N2/PPPP1PPP/RNBQ1RK1 w kq -", b.getPositionKey(h));
        assertEquals(4, b.getMoveNumber());
        assertEquals(8, b.plyCount);

        Board applied = b.copy();
        applied.applyMove(entry);
        assertEquals(fen, applied.toFen(h, true));

        // the board controller moved the knight on the squares first
        b.placedAt(Board.parseSquare("e4")).setPiece(entry.getPiece());
        b.placedAt(Board.parseSquare("f6")).setPiece(null);
        b.applyMove(entry);
        assertEquals(fen, b.toFen(h, true));

        t.oppMove = "e4";   // no move this board can parse
        assertNull(t.parseMove(b, h));
    }

    @Test
    public void castlesAndLosesCastlingRights() {
        MoveHistory h = new MoveHistory();
        Board b = load("r3k2r/8/8/8/8/8/5r2/R3K2R w KQkq - 0 1");
        assertEquals("c1 d1 f2", targets(b, h, "e1"));   // f1 is attacked: no short castling
        assertEquals("c1 d1 d2 e2 f1 f2 g1", targets(load("1r2k3/8/8/8/8/8/8/R3K2R w KQ - 0 1"), h, "e1"));   // b1 may be attacked
        play(b, h, "e1c1");
        assertEquals("r3k2r/8/8/8/8/8/5r2/2KR3R b kq - 1 1", b.toFen(h, true));
        ChessMove capture = play(b, h, "h8h1");
        assertEquals("r3k3/8/8/8/8/8/5r2/2KR3r w q - 0 2", b.toFen(h, true));

        b.revertMove(capture);
        assertEquals("r3k2r/8/8/8/8/8/5r2/2KR3R w kq -", b.getPositionKey(h));   // the rights come back

        b = load("r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 0 1");
        assertEquals("c8 d7 d8 e7 f7 f8 g8", targets(b, h, "e8"));
        b.loadFen("r3k2r/8/8/8/8/8/8/R3K2R b - - 0 1");
        assertEquals("d7 d8 e7 f7 f8", targets(b, h, "e8"));

        // the board controller moved the king: passing the turn drops the rights
        b = load("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        b.placedAt(Board.parseSquare("f1")).setPiece(b.getPieceAt("e1"));
        b.placedAt(Board.parseSquare("e1")).setPiece(null);
        b.nextTurn();
        assertEquals("r3k2r/8/8/8/8/8/8/R4K1R b kq -", b.getPositionKey(h));
    }

    @Test
    public void capturesEnPassantOnlyRightAfterTheDoubleStep() {
        MoveHistory h = new MoveHistory();
        Board b = load("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        play(b, h, "d7d5");
        assertEquals("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", b.toFen(h, true));
        assertEquals("d6 e6", targets(b, h, "e5"));
        ChessMove ep = play(b, h, "e5d6");
        assertTrue(ep.isEnPassant());
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 2", b.toFen(h, true));

        h = new MoveHistory();
        b = load("4k3/8/3p4/4P3/8/8/8/4K3 b - - 0 1");
        play(b, h, "d6d5");
        assertEquals("e6", targets(b, h, "e5"));
    }

    @Test
    public void promotesAndTakesThePromotionBack() {
        MoveHistory h = new MoveHistory();
        Board b = load("4k3/P7/8/8/8/8/8/4K3 w - - 0 1");
        ChessMove m = play(b, h, "a7a8q");
        assertEquals("Q3k3/8/8/8/8/8/8/4K3 b - - 0 1", b.toFen(h, true));
        assertTrue(m.isKingAttacked(b, Side.BLACK, null));

        // as the player promotes: from, to, then the piece chosen in the menu
        b = load("1r2k3/P7/8/8/8/8/8/4K3 w - - 0 1");
        m = new ChessMove(b, h);
        m.setFrom(Board.parseSquare("a7"));
        m.setTo(Board.parseSquare("b8"), false);
        assertTrue(m.isValidMove() && m.checkPromotion());
        m.promote(PieceType.KNIGHT);
        Board before = b.copy();
        b.applyMove(m);
        assertEquals("1N2k3/8/8/8/8/8/8/4K3 b - -", b.getPositionKey(h));
        b.revertMove(m);
        assertEquals(before.getPositionKey(h).replace(" w ", " b "), b.getPositionKey(h));
    }

    @Test
    public void findsLegalMovesAndCheck() {
        MoveHistory h = new MoveHistory();
        Board b = load(Board.START_FEN);
        int count = 0;
        for (List<PlacedPiece> row : b.squares) {
            for (PlacedPiece pp : row) {
                count += new ChessMove(b, h).legalMoves(pp.getSquare(), b, Side.WHITE).size();
            }
        }
        assertEquals(20, count);

        b = load("4k3/4r3/8/8/8/8/4B3/4K3 w - - 0 1");
        assertEquals("", targets(b, h, "e2"));   // pinned

        b = load("4k3/8/8/8/8/8/8/r3K3 w - - 0 1");
        assertTrue(new ChessMove(b, h).isKingAttacked(b, Side.WHITE, null));
        assertEquals("d2 e2 f2", targets(b, h, "e1"));
    }

    @Test
    public void findsMateAndStalemate() {
        MoveHistory h = new MoveHistory();
        Board b = load(Board.START_FEN);
        play(b, h, "f2f3");
        play(b, h, "e7e5");
        play(b, h, "g2g4");
        ChessMove mate = ChessMove.parse(b, h, "d8h4", b.getSideToMove());
        assertTrue(mate.isCheckmate(b));
        assertFalse(mate.isStalemate(b));
        assertFalse(ChessMove.parse(b, h, "d8e7", b.getSideToMove()).isCheckmate(b));

        b = load("k7/2K5/8/8/8/8/8/1Q6 w - - 0 1");
        ChessMove stalemate = ChessMove.parse(b, h, "b1b6", Side.WHITE);
        assertTrue(stalemate.isStalemate(b));
        assertFalse(stalemate.isCheckmate(b));
        assertFalse(ChessMove.parse(b, h, "b1b7", Side.WHITE).isStalemate(b));
    }

    @Test
    public void findsInsufficientMaterial() {
        ChessMove m = new ChessMove(load(Board.START_FEN), new MoveHistory());
        assertTrue(m.isInsufficientMaterial(load("8/8/8/4k3/8/8/8/4KB2 w - - 0 1")));
        assertFalse(m.isInsufficientMaterial(load("8/8/8/4k3/8/8/8/4KR2 w - - 0 1")));

        Board b = load("8/8/8/4k3/3P4/8/8/4K3 b - - 0 1");
        MoveHistory h = new MoveHistory();
        assertTrue(ChessMove.parse(b, h, "e5d4", Side.BLACK).leavesInsufficientMaterial(b));
        assertFalse(ChessMove.parse(b, h, "e5e4", Side.BLACK).leavesInsufficientMaterial(b));
    }

    @Test
    public void openingBookAnswersLegalMoves() {
        OpeningBook book = new OpeningBook();
        MoveHistory h = new MoveHistory();
        // the Caro-Kann advance and the Ruy Lopez after 4. Ba4 Nf6: rare picks come up in 2000 rolls
        for (String fen : new String[]{"rnbqkbnr/pp2pppp/2p5/3pP3/3P4/8/PPP2PPP/RNBQKBNR b KQkq - 0 3",
                "r1bqkb1r/1ppp1ppp/p1n2n2/4p3/B3P3/5N2/PPPP1PPP/RNBQK2R w KQkq - 4 5"}) {
            Board b = load(fen);
            for (int i = 0; i < 2000; i++) {
                String uci = book.chooseResponse(b, fen).getMove();
                assertTrue(uci, targets(b, h, uci.substring(0, 2)).contains(uci.substring(2, 4)));
            }
        }
    }

    @Test
    public void historyFindsRepetitionAndStepsBackToTheStart() throws InterruptedException {
        Board b = load(Board.START_FEN);
        MoveHistory h = new MoveHistory();
        String[] shuffle = {"g1f3", "g8f6", "f3g1", "f6g8"};
        for (int i = 0; i < 9; i++) {
            assertFalse(h.isThreefoldRepetition());
            ChessMove m = ChessMove.parse(b, h, shuffle[i % 4], b.getSideToMove());
            b.applyMove(m);
            h.makeMove(m, b, true);
            // the position key is taken in the background: wait for it before the next move
            for (int wait = 0; wait < 200 && keys(h) <= i; wait++) Thread.sleep(10);
        }
        assertTrue(h.isThreefoldRepetition());

        for (int i = 8; i >= 0; i--) assertSame(h.moves.get(i), h.stepBack());
        assertNull(h.stepBack());
    }

    @Test
    public void aMoveTakenBackAndPlayedAgainCountsOnceForRepetition() throws InterruptedException {
        Board b = load(Board.START_FEN);
        MoveHistory h = new MoveHistory();
        for (String uci : new String[]{"g1f3", "g8f6", "f3g1", "f6g8"}) playCounted(b, h, uci);
        for (int i = 0; i < 2; i++) {
            b.revertMove(h.removeLast());
            playCounted(b, h, "f6g8");
        }
        assertFalse(h.isThreefoldRepetition());
    }

    // as a game against the computer plays a move; its position key is taken in the background
    private static void playCounted(Board b, MoveHistory h, String uci) throws InterruptedException {
        int before = keys(h);
        ChessMove m = ChessMove.parse(b, h, uci, b.getSideToMove());
        b.applyMove(m);
        h.makeMove(m, b, true);
        for (int wait = 0; wait < 200 && keys(h) == before; wait++) Thread.sleep(10);
    }

    @Test
    public void historyFindsTheFiftyMoveRule() {
        Board b = load(Board.START_FEN);
        MoveHistory h = new MoveHistory();
        String[] shuffle = {"g1f3", "g8f6", "f3g1", "f6g8"};
        for (int i = 0; i < 100; i++) {
            assertFalse(h.isFiftyMoveRule());
            ChessMove m = ChessMove.parse(b, h, shuffle[i % 4], b.getSideToMove());
            b.applyMove(m);
            h.makeMove(m, b, true);
        }
        assertTrue(h.isFiftyMoveRule());
        ChessMove pawn = ChessMove.parse(b, h, "e2e4", b.getSideToMove());
        b.applyMove(pawn);
        h.makeMove(pawn, b, true);
        assertFalse(h.isFiftyMoveRule());
    }
}
