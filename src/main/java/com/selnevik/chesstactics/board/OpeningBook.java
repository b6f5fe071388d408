/*
 * Chooses an opening move for the engine from a small book keyed by position. The constructor
 * fills book with MoveChooser nodes, each tied to a FEN prefix and a set of candidate moves.
 * chooseResponse first handles a few positions itself, using the board's ply count and side to
 * move plus fixed prefixes, and hands them to helpers that roll a number from 1 to 100 and map it
 * through ascending limits to a move. Any other position goes to findMoveFor, which returns the
 * first matching node's pick, or null when the book has no entry. Moves are written as from-square
 * and to-square pairs such as e2e4.
 */
package com.selnevik.chesstactics.board;

import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.engine.EngineMove;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OpeningBook {
    /**
     * Scanned front to back by findMoveFor, so list order decides which node answers; initBook
     * replaces this list during construction.
     */
    List<MoveChooser> book = new ArrayList<>();

    public OpeningBook() {
        initBook();
    }

    /**
     * Black's reply after 1.e4 e5 2.Nf3 Nc6 3.Bc4, reached from chooseResponse. Rolls 1–48 give
     * f8c5, 49–89 g8f6, 90–96 f8e7, 97–99 d7d6 and 100 h7h6; for example a roll of 90 fails the
     * first two tests and lands on f8e7.
     */
    private EngineMove randomItalianMove() {
        int score = -30;
        int i = DeviceUtils.randomInt(1, 100);
        String move = "f8c5";
        if (i <= 48) {
            move = "f8c5";
        } else if (i <= 89) {
            move = "g8f6";
        } else if (i <= 96) {
            move = "f8e7";
        } else if (i <= 99) {
            move = "d7d6";
        } else if (i == 100) {
            move = "h7h6";
        }
        return new EngineMove(score, move);
    }

    /**
     * White's first move when chooseResponse sees ply 1 with White to move. The roll is compared
     * against ascending limits and the first limit it does not exceed wins: 1–51 e2e4, 52–83 d2d4,
     * 84–91 g1f3, 92–99 c2c4, 100 g2g3. A roll of 60 fails the first test and gives d2d4. Unlike
     * the Black helpers, the returned score is positive.
     */
    private EngineMove randomFirstMove() {
        int score = 30;
        int i = DeviceUtils.randomInt(1, 100);
        String move = "e2e4";
        if (i <= 51) {
            move = "e2e4";
        } else if (i <= 83) {
            move = "d2d4";
        } else if (i <= 91) {
            move = "g1f3";
        } else if (i <= 99) {
            move = "c2c4";
        } else if (i == 100) {
            move = "g2g3";
        }
        return new EngineMove(score, move);
    }

    /**
     * Black's second move after 1.e4 e5 2.Nf3, used only when the ply count is 4. Rolls 1–82 give
     * b8c6, 83–93 g8f6, 94–98 d7d6, 99 f7f5 and 100 d7d5, so the starting value c7c5 is replaced
     * for every roll from 1 to 100.
     */
    private EngineMove randomKnightReply() {
        int i = DeviceUtils.randomInt(1, 100);
        String move = "c7c5";
        if (i <= 82) {
            move = "b8c6";
        } else if (i <= 93) {
            move = "g8f6";
        } else if (i <= 98) {
            move = "d7d6";
        } else if (i <= 99) {
            move = "f7f5";
        } else if (i == 100) {
            move = "d7d5";
        }
        return new EngineMove(-30, move);
    }

    /**
     * White's move after 1.e4 e5; the prefix ends in w, so only positions with White to move can
     * match it.
     */
    private MoveChooser createKingsPawnNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w");
        chooser.addMove("g1f3", 85);
        chooser.addMove("b1c3", 5);
        chooser.addMove("f2f4", 4);
        chooser.addMove("f1c4", 4);
        chooser.addMove("d2d4", 2);
        return chooser;
    }

    private MoveChooser createItalianNode() {
        MoveChooser chooser = new MoveChooser("r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w");
        chooser.addMove("f1b5", 53);
        chooser.addMove("f1c4", 24);
        chooser.addMove("d2d4", 14);
        chooser.addMove("b1c3", 8);
        chooser.addMove("c2c3", 1);
        return chooser;
    }

    // Order matters: the first node whose FEN prefix matches is used.
    private void initBook() {
        this.book = new ArrayList();
        this.book.add(createQueenPawnNode());
        this.book.add(createRuyLopezExchangeNode());
        this.book.add(createIndianDefenceNode());
        this.book.add(createKingsPawnNode());
        this.book.add(createEnglishNode());
        this.book.add(createSicilianNode());
        this.book.add(createItalianNode());
        this.book.add(createNf3ReplyNode());
        this.book.add(createCaroKannMainNode());
        this.book.add(createCaroKannAdvanceLineNode());
        this.book.add(createPhilidorNode());
        this.book.add(createSicilianCaptureNode());
        this.book.add(createSicilianD6Node());
        this.book.add(createSicilianD6Nc3Node());
        this.book.add(createSicilianOpenNode());
        this.book.add(createSicilianE6Node());
        this.book.add(createRuyLopezBa4Node());
        this.book.add(createRuyLopezNode());
        this.book.add(createRuyLopezMorphyNode());
        this.book.add(createCaroKannNode());
        this.book.add(createCaroKannNxe4Node());
        this.book.add(createFrenchNode());
        this.book.add(createFrenchWinawerNode());
        this.book.add(createFrenchAlternateNode());
        this.book.add(createSicilianRossolimoNode());
        this.book.add(createFrenchBishopNode());
        this.book.add(createFrenchClassicalNode());
        this.book.add(createFrenchBreakNode());
    }

    /**
     * White's move after 1.e4 e5 2.Nf3 Nc6 3.Bb5 Nf6; castling short is written e1g1.
     */
    private MoveChooser createRuyLopezNode() {
        MoveChooser chooser = new MoveChooser("r1bqkb1r/pppp1ppp/2n2n2/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R w");
        chooser.addMove("e1g1", 68);
        chooser.addMove("d2d3", 17);
        chooser.addMove("b1c3", 7);
        chooser.addMove("d1e2", 5);
        chooser.addMove("d2d4", 3);
        return chooser;
    }

    /**
     * White's fourth move after 1.e4 e5 2.Nf3 Nc6 3.Bb5 a6: b5a4 retreats the bishop and b5c6
     * takes the knight.
     */
    private MoveChooser createRuyLopezExchangeNode() {
        MoveChooser chooser = new MoveChooser("r1bqkbnr/1ppp1ppp/p1n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R w");
        chooser.addMove("b5a4", 86);
        chooser.addMove("b5c6", 14);
        return chooser;
    }

    private MoveChooser createSicilianRossolimoNode() {
        MoveChooser chooser = new MoveChooser("r1bqkbnr/pp1ppppp/2n5/1Bp5/4P3/5N2/PPPP1PPP/RNBQK2R b");
        chooser.addMove("g7g6", 52);
        chooser.addMove("e7e6", 22);
        chooser.addMove("d7d6", 13);
        chooser.addMove("g8f6", 5);
        chooser.addMove("a7a6", 3);
        chooser.addMove("d8b6", 2);
        chooser.addMove("d8c7", 2);
        chooser.addMove("c6d4", 1);
        return chooser;
    }

    /**
     * Black's reply to 3.Bb5 after 1.e4 e5 2.Nf3 Nc6. Rolls 1–73 keep a7a6, 74–83 give g8f6, 84–88
     * f7f5, 89–92 f8c5, 93–96 d7d6, 97–98 c6d4 and 100 g8e7.
     */
    private EngineMove randomRuyLopezMove() {
        int score = -30;
        int i = DeviceUtils.randomInt(1, 100);
        String move = "a7a6";
        if (i <= 73) {
            move = "a7a6";
        } else if (i <= 83) {
            move = "g8f6";
        } else if (i <= 88) {
            move = "f7f5";
        } else if (i <= 92) {
            move = "f8c5";
        } else if (i <= 96) {
            move = "d7d6";
        } else if (i <= 98) {
            move = "c6d4";
        } else if (i == 100) {
            move = "g8e7";
        }
        return new EngineMove(score, move);
    }

    /**
     * Black's second move after 1.e4 c5 2.Nf3. Rolls 1–40 give d7d6, 41–72 b8c6, 73–95 e7e6, 96–97
     * g7g6, 99 a7a6 and 100 g8f6; a roll of 72 still passes the second test and gives b8c6.
     */
    private EngineMove randomSicilianMove() {
        int score = -30;
        int i = DeviceUtils.randomInt(1, 100);
        String move = "d7d6";
        if (i <= 40) {
            move = "d7d6";
        } else if (i <= 72) {
            move = "b8c6";
        } else if (i <= 95) {
            move = "e7e6";
        } else if (i <= 97) {
            move = "g7g6";
        } else if (i == 99) {
            move = "a7a6";
        } else if (i == 100) {
            move = "g8f6";
        }
        return new EngineMove(score, move);
    }

    /**
     * Black's answer to 1.e4, the only ply-2 reply that chooseResponse handles outside the book.
     * The limits split 1–100 into ten bands, from c7c5 on 1–35 and e7e5 on 36–64 down to single
     * values: 99 gives b8c6 and 100 gives b7b6.
     */
    private EngineMove randomKingsPawnReply() {
        int score = -30;
        int i = DeviceUtils.randomInt(1, 100);
        String move = "c7c5";
        if (i <= 35) {
            move = "c7c5";
        } else if (i <= 64) {
            move = "e7e5";
        } else if (i <= 77) {
            move = "e7e6";
        } else if (i <= 84) {
            move = "c7c6";
        } else if (i <= 88) {
            move = "d7d6";
        } else if (i <= 92) {
            move = "d7d5";
        } else if (i <= 95) {
            move = "g7g6";
        } else if (i <= 98) {
            move = "g8f6";
        } else if (i <= 99) {
            move = "b8c6";
        } else if (i == 100) {
            move = "b7b6";
        }
        return new EngineMove(score, move);
    }

    /**
     * Black's reply to 1.Nf3, reached through findMoveFor at ply 2 because chooseResponse handles
     * only 1.e4 itself.
     */
    private MoveChooser createNf3ReplyNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pppppppp/8/8/8/5N2/PPPPPPPP/RNBQKB1R b");
        chooser.addMove("g8f6", 47);
        chooser.addMove("d7d5", 26);
        chooser.addMove("c7c5", 11);
        chooser.addMove("g7g6", 6);
        chooser.addMove("f7f5", 3);
        chooser.addMove("d7d6", 3);
        chooser.addMove("e7e6", 2);
        chooser.addMove("b8c6", 2);
        return chooser;
    }

    /**
     * Black's third move after 1.e4 c6 2.d4 d5 3.e5. Rolls 1–82 give c8f5, 83–97 c6c5, 99 g7g6 and
     * 100 e7e6.
     */
    private EngineMove randomCaroKannMove() {
        int score = -30;
        int i = DeviceUtils.randomInt(1, 100);
        String move = "c8f5";
        if (i <= 82) {
            move = "c8f5";
        } else if (i <= 97) {
            move = "c6c5";
        } else if (i == 99) {
            move = "g7g6";
        } else if (i == 100) {
            move = "e7e6";
        }
        return new EngineMove(score, move);
    }

    /**
     * Special cases are tried before the book, so a position they catch never reaches findMoveFor.
     * Ply count and side to move come from board while the position comes from fen, so callers
     * must pass the FEN of that same board. Only piece placement and the side letter are compared,
     * so castling rights, the en passant square and move counters never change the outcome.
     * Returns null when nothing matches.
     */
    public EngineMove chooseResponse(Board board, String fen) {
        // Only ply count and side decide this case; the FEN is not checked.
        if (board.plyCount == 1 && !board.isBlackToMove()) {
            return randomFirstMove();
        }

        // Every ply-2 Black position returns here, either through the 1.e4 helper or a book
        // lookup, so the prefix tests below are never tried at this ply.
        if (board.plyCount == 2 && board.isBlackToMove()) {
            if (fen.startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b")) {
                return randomKingsPawnReply();
            }
            return findMoveFor(fen);
        }

        // The ply test limits this helper to the direct move order; the same position at another
        // ply falls through to the tests below and then to the book.
        if (fen.startsWith("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b") && board.plyCount == 4) {
            return randomKnightReply();
        }

        if (fen.startsWith("rnbqkbnr/pp2pppp/2p5/3pP3/3P4/8/PPP2PPP/RNBQKBNR b") && board.isBlackToMove()) {
            return randomCaroKannMove();
        }

        // These last tests rely on the prefix alone and apply at any ply not already returned
        // above.
        if (fen.startsWith("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b")) {
            return randomSicilianMove();
        }

        if (fen.startsWith("r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R b")) {
            return randomRuyLopezMove();
        }

        if (fen.startsWith("r1bqkbnr/pppp1ppp/2n5/4p3/2B1P3/5N2/PPPP1PPP/RNBQK2R b")) {
            return randomItalianMove();
        }

        return findMoveFor(fen);
    }

    /**
     * Linear scan of book in insertion order; the first node whose matchesPrefix accepts fen
     * supplies the result of its pickMove. Null means no node matched, and chooseResponse passes
     * that null on to its caller.
     */
    private EngineMove findMoveFor(String fen) {
        Iterator<MoveChooser> it = this.book.iterator();
        while (it.hasNext()) {
            MoveChooser node = it.next();
            if (node.matchesPrefix(fen)) {
                return node.pickMove();
            }
        }
        return null;
    }

    /**
     * Black's move after 1.e4 e6 2.d4.
     */
    private MoveChooser createFrenchNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pppp1ppp/4p3/8/3PP3/8/PPP2PPP/RNBQKBNR b");
        chooser.addMove("d7d5", 97);
        chooser.addMove("c7c5", 1);
        chooser.addMove("a7a6", 1);
        return chooser;
    }

    private MoveChooser createFrenchClassicalNode() {
        MoveChooser chooser = new MoveChooser("rnbqkb1r/ppp2ppp/4pn2/3p4/3PP3/2N5/PPP2PPP/R1BQKBNR w");
        chooser.addMove("c1g5", 60);
        chooser.addMove("e4e5", 36);
        chooser.addMove("e4d5", 3);
        chooser.addMove("f1d3", 1);
        return chooser;
    }

    /**
     * Black's move once e4e5 has hit the knight on f6; both entries are knight moves.
     */
    private MoveChooser createFrenchBreakNode() {
        MoveChooser chooser = new MoveChooser("rnbqkb1r/ppp2ppp/4pn2/3pP3/3P4/2N5/PPP2PPP/R1BQKBNR b");
        chooser.addMove("f6d7", 98);
        chooser.addMove("f6e4", 2);
        return chooser;
    }

    private MoveChooser createFrenchWinawerNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/ppp2ppp/4p3/3p4/3PP3/2N5/PPP2PPP/R1BQKBNR b");
        chooser.addMove("f8b4", 53);
        chooser.addMove("g8f6", 36);
        chooser.addMove("d5e4", 10);
        chooser.addMove("c7c5", 1);
        return chooser;
    }

    private MoveChooser createFrenchAlternateNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/ppp2ppp/4p3/3p4/3PP3/8/PPPN1PPP/R1BQKBNR b");
        chooser.addMove("g8f6", 44);
        chooser.addMove("c7c5", 29);
        chooser.addMove("d5e4", 11);
        chooser.addMove("b8c6", 6);
        chooser.addMove("f8e7", 5);
        chooser.addMove("a7a6", 4);
        chooser.addMove("b7b6", 1);
        return chooser;
    }

    private MoveChooser createFrenchBishopNode() {
        MoveChooser chooser = new MoveChooser("rnbqk1nr/ppp2ppp/4p3/3p4/1b1PP3/2N5/PPP2PPP/R1BQKBNR w");
        chooser.addMove("e4e5", 76);
        chooser.addMove("g1e2", 9);
        chooser.addMove("e4d5", 8);
        chooser.addMove("a2a3", 4);
        chooser.addMove("f1d3", 3);
        return chooser;
    }

    /**
     * Black to move after 1.e4 c6 2.d4 d5 3.Nc3; d5e4 takes the pawn on e4.
     */
    private MoveChooser createCaroKannNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pp2pppp/2p5/3p4/3PP3/2N5/PPP2PPP/R1BQKBNR b");
        chooser.addMove("d5e4", 95);
        chooser.addMove("g7g6", 5);
        return chooser;
    }

    private MoveChooser createCaroKannNxe4Node() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pp2pppp/2p5/8/3PN3/8/PPP2PPP/R1BQKBNR b");
        chooser.addMove("c8f5", 50);
        chooser.addMove("b8d7", 28);
        chooser.addMove("g8f6", 23);
        return chooser;
    }

    private MoveChooser createRuyLopezBa4Node() {
        MoveChooser chooser = new MoveChooser("r1bqkbnr/1ppp1ppp/p1n5/4p3/B3P3/5N2/PPPP1PPP/RNBQK2R b");
        chooser.addMove("g8f6", 86);
        chooser.addMove("d7d6", 9);
        chooser.addMove("b7b5", 3);
        chooser.addMove("f8c5", 1);
        chooser.addMove("f7f5", 1);
        return chooser;
    }

    private MoveChooser createRuyLopezMorphyNode() {
        MoveChooser chooser = new MoveChooser("r1bqkb1r/1ppp1ppp/p1n2n2/4p3/B3P3/5N2/PPPP1PPP/RNBQK2R w");
        chooser.addMove("e1g1", 79);
        chooser.addMove("d2d3", 10);
        chooser.addMove("d2d4", 4);
        chooser.addMove("d1e2", 4);
        chooser.addMove("b1c3", 3);
        chooser.addMove("a4c6", 1);
        return chooser;
    }

    private MoveChooser createCaroKannAdvanceLineNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pp2pppp/2p5/3p4/3PP3/8/PPP2PPP/RNBQKBNR w");
        chooser.addMove("e4e5", 31);
        chooser.addMove("b1c3", 28);
        chooser.addMove("e4d5", 26);
        chooser.addMove("b1d2", 12);
        chooser.addMove("f2f3", 3);
        return chooser;
    }

    private MoveChooser createCaroKannMainNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pp1ppppp/2p5/8/4P3/8/PPPP1PPP/RNBQKBNR w");
        chooser.addMove("d2d4", 84);
        chooser.addMove("b1c3", 7);
        chooser.addMove("c2c4", 4);
        chooser.addMove("g1f3", 3);
        chooser.addMove("f2f4", 2);
        return chooser;
    }

    private MoveChooser createIndianDefenceNode() {
        MoveChooser chooser = new MoveChooser("rnbqkb1r/pppppppp/5n2/8/3P4/8/PPP1PPPP/RNBQKBNR w");
        chooser.addMove("c2c4", 64);
        chooser.addMove("g1f3", 25);
        chooser.addMove("c1g5", 4);
        chooser.addMove("b1c3", 2);
        chooser.addMove("g2g3", 2);
        chooser.addMove("e2e3", 1);
        chooser.addMove("c1f4", 1);
        chooser.addMove("c2c3", 1);
        return chooser;
    }

    private MoveChooser createEnglishNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pp1ppppp/8/2p5/2P5/8/PP1PPPPP/RNBQKBNR w");
        chooser.addMove("b1c3", 50);
        chooser.addMove("g1f3", 35);
        chooser.addMove("g2g3", 16);
        return chooser;
    }

    /**
     * White's move after 1.d4 d5. The last entry goes through addMoveWithScore to give e2e4 its
     * own score of -22, while the others go through addMove.
     */
    private MoveChooser createQueenPawnNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/ppp1pppp/8/3p4/3P4/8/PPP1PPPP/RNBQKBNR w");
        chooser.addMove("c2c4", 66);
        chooser.addMove("g1f3", 26);
        chooser.addMove("b1c3", 2);
        chooser.addMove("c1g5", 2);
        chooser.addMove("e2e3", 2);
        chooser.addMove("c1f4", 1);
        chooser.addMoveWithScore("e2e4", 1, -22);
        return chooser;
    }

    private MoveChooser createSicilianNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w");
        chooser.addMove("g1f3", 75);
        chooser.addMove("b1c3", 11);
        chooser.addMove("c2c3", 8);
        chooser.addMove("d2d4", 2);
        chooser.addMove("f2f4", 1);
        chooser.addMove("d2d3", 1);
        chooser.addMove("d2d3", 1);
        chooser.addMove("c2c4", 1);
        chooser.addMove("b2b3", 1);
        return chooser;
    }

    private MoveChooser createSicilianOpenNode() {
        MoveChooser chooser = new MoveChooser("r1bqkbnr/pp1ppppp/2n5/8/3NP3/8/PPP2PPP/RNBQKB1R b");
        chooser.addMove("g8f6", 53);
        chooser.addMove("g7g6", 20);
        chooser.addMove("e7e5", 11);
        chooser.addMove("e7e6", 6);
        chooser.addMove("d8c7", 4);
        chooser.addMove("d8b6", 3);
        chooser.addMove("d7d6", 2);
        chooser.addMove("a7a6", 1);
        return chooser;
    }

    /**
     * Black's reply to 3.d4 after 1.e4 c5 2.Nf3 d6; c5d4 captures the centre pawn.
     */
    private MoveChooser createSicilianCaptureNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pp2pppp/3p4/2p5/3PP3/5N2/PPP2PPP/RNBQKB1R b");
        chooser.addMove("c5d4", 97);
        chooser.addMove("g8f6", 3);
        return chooser;
    }

    private MoveChooser createSicilianD6Nc3Node() {
        MoveChooser chooser = new MoveChooser("rnbqkb1r/pp2pppp/3p1n2/8/3NP3/2N5/PPP2PPP/R1BQKB1R b");
        chooser.addMove("a7a6", 56);
        chooser.addMove("g7g6", 23);
        chooser.addMove("b8c6", 14);
        chooser.addMove("e7e6", 6);
        chooser.addMove("e7e5", 1);
        return chooser;
    }

    private MoveChooser createSicilianD6Node() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pp2pppp/3p4/8/3NP3/8/PPP2PPP/RNBQKB1R b");
        chooser.addMove("g8f6", 98);
        chooser.addMove("b8c6", 1);
        chooser.addMove("a7a6", 1);
        return chooser;
    }

    private MoveChooser createSicilianE6Node() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/pp1p1ppp/4p3/8/3NP3/8/PPP2PPP/RNBQKB1R b");
        chooser.addMove("a7a6", 42);
        chooser.addMove("g8f6", 31);
        chooser.addMove("b8c6", 25);
        chooser.addMove("d8b6", 2);
        chooser.addMove("f8c5", 1);
        return chooser;
    }

    /**
     * Black to move after 1.e4 e5 2.Nf3 d6 3.d4; e5d4 captures.
     */
    private MoveChooser createPhilidorNode() {
        MoveChooser chooser = new MoveChooser("rnbqkbnr/ppp2ppp/3p4/4p3/3PP3/5N2/PPP2PPP/RNBQKB1R b");
        chooser.addMove("e5d4", 52);
        chooser.addMove("g8f6", 24);
        chooser.addMove("b8d7", 19);
        chooser.addMove("c8g4", 5);
        return chooser;
    }
}
