/*
 * Represents one chess move on a Board and holds the rules for building, checking and describing
 * moves. Each piece type has its own target generator, and a legality filter plays every candidate
 * on a board copy and tests the mover's king. Further helpers cover attack detection, castling and
 * en passant, mate, stalemate and material draws. A move is built by setFrom and then setTo
 * (create and parse do this), which read the moving and captured pieces from the shared board and
 * consult MoveHistory for en passant. toNotation and toUci render a move, while formatMoveList and
 * describeEvaluation turn an engine line and score into display text.
 */
package com.selnevik.chesstactics.board;

import android.app.Activity;

import com.selnevik.chesstactics.R;
import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.engine.EngineMove;

import java.util.ArrayList;
import java.util.List;

public class ChessMove {
    /**
     * Piece a pawn turns into; parse fills it with the colour passed as the mover, setPromotion
     * with the side to move on board.
     */
    Piece promotion;
    Piece piece;
    Square to;
    /**
     * Set by create or parse, and also as a side effect whenever checkPromotion returns true.
     */
    boolean promoting = false;
    /**
     * Computed by setTo unless the caller suppresses it, as reversed does.
     */
    boolean enPassant = false;
    Square from;
    /**
     * Position the move is read against: setFrom and setTo look up pieces here, so it must show
     * the position before the move (or after it, for reversed).
     */
    Board board;
    MoveHistory history;
    /**
     * Whatever stood on the target when setTo ran, or the piece fromEntry supplies; hasCaptured
     * treats only null as no capture.
     */
    Piece captured = null;
    /**
     * Starts as the side to move on board, but every legalMoves call overwrites it with the side
     * being generated for.
     */
    Side movingColor;
    /**
     * Assigned only in legalMoves; the pawn generators read it to find capture targets, so it must
     * be set before they run.
     */
    Side opponent;
    /**
     * Last list produced by legalMoves, also kept by isValidMove.
     */
    List<Square> legalTargets;

    /**
     * Created on first use by addAlternative; each MoveList is headed by one alternative move.
     */
    List<MoveList> alternatives;

    /**
     * Takes the side to move from b; from, to and piece stay null until setFrom and setTo run.
     */
    public ChessMove(Board b, MoveHistory mh) {
        this.board = b;
        this.history = mh;
        this.movingColor = b.getTurn();
    }

    private Side opposite(Side s) {
        return (s == Side.WHITE) ? Side.BLACK : Side.WHITE;
    }

    /**
     * Both forward diagonals are returned even when off the board; isSquareAttacked only compares
     * them with the target square, so an off-board entry never matches.
     */
    private List<Square> pawnAttacks(Square from, Side color) {
        Square capLeft = pawnCaptureLeft(from, color);
        Square capRight = pawnCaptureRight(from, color);

        List<Square> res = new ArrayList<>();
        res.add(capLeft);
        res.add(capRight);
        return res;
    }

    /**
     * Attack rays ignore blockers: each direction walks eight steps and off-board squares are
     * dropped at the end, while blocking is tested later by isPathBlocked. From rank 0, file 0 the
     * upward ray yields ranks 1 to 7 plus one off-board square, which filterOnBoard removes.
     */
    private List<Square> rookAttacks(Square from, Board b) {
        List<Square> out = new ArrayList<>();
        int i;
        Square s;

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.UP);
            out.add(s);
        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.LEFT);
            out.add(s);
        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.DOWN);
            out.add(s);
        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.RIGHT);
            out.add(s);
        }
        return filterOnBoard(out, b);
    }

    /**
     * Each jump is a diagonal step followed by an orthogonal one, e.g. UP_RIGHT then UP gives two
     * ranks up and one file right. Squares held by side us are skipped and off-board ones dropped
     * last; isSquareAttacked passes the attacker's side, so the same code serves as the knight's
     * attack set.
     */
    private List<Square> knightMoves(Square from, Board b, Side us) {

        List<Square> out = new ArrayList<>();
        Square tgt;

        // 8 possible knight jumps
        tgt = step(step(from, Direction.UP_RIGHT), Direction.UP);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(step(from, Direction.UP_LEFT), Direction.UP);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(step(from, Direction.DOWN_RIGHT), Direction.DOWN);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(step(from, Direction.DOWN_LEFT), Direction.DOWN);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(step(from, Direction.UP_RIGHT), Direction.RIGHT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(step(from, Direction.UP_LEFT), Direction.LEFT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(step(from, Direction.DOWN_RIGHT), Direction.RIGHT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(step(from, Direction.DOWN_LEFT), Direction.LEFT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        return filterOnBoard(out, b);
    }

    /**
     * Keeps the input order and drops every square isOnBoard rejects.
     */
    private List<Square> filterOnBoard(List<Square> list, Board b) {

        List<Square> out = new ArrayList<>();

        for (Square s : list) {
            if (b.isOnBoard(s)) out.add(s);
        }
        return out;
    }

    /**
     * One step in each of the eight directions, skipping squares held by us. isSquareAttacked
     * passes false for includeCastles: the castling checks call isSquareAttacked, so generating
     * castles there would recurse without end.
     */
    private List<Square> kingMoves(Square from, Board b, Side us, boolean includeCastles) {

        List<Square> out = new ArrayList<>();
        Square tgt;

        tgt = step(from, Direction.UP);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(from, Direction.LEFT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(from, Direction.RIGHT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(from, Direction.DOWN);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(from, Direction.UP_LEFT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(from, Direction.UP_RIGHT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(from, Direction.DOWN_LEFT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);

        tgt = step(from, Direction.DOWN_RIGHT);
        if (!b.isOccupiedBy(tgt, us)) out.add(tgt);


        // Castling landing squares are two files from the king and are added only when every
        // castling condition holds.
        if (includeCastles) {
            // castling
            if (canCastleKingside(us, b)) {
                tgt = kingsideKingSquare(us);
                out.add(tgt);
            }
            if (canCastleQueenside(us, b)) {
                tgt = queensideKingSquare(us);
                out.add(tgt);
            }
        }
        return filterOnBoard(out, b);
    }

    /**
     * Scans all 64 squares, returning false at the first pawn of either colour and otherwise
     * counting queens, rooks, knights and bishops per side. A draw is declared only when no queen
     * or rook remains and the minor pieces are bare kings, a single minor piece, one knight per
     * side, or one bishop per side on squares of one colour.
     */
    public boolean isInsufficientMaterial(Board current) {

        int qCountBlack = 0;
        int qCountWhite = 0;

        int rCountBlack = 0;
        int rCountWhite = 0;

        int bCountWhite = 0;
        int bCountBlack = 0;
        int nCountWhite = 0;
        int nCountBlack = 0;

        for (int i = 0; i < 8; i++) {

            List<PlacedPiece> squares = current.squares.get(i);

            for (int i1 = 0; i1 < 8; i1++) {

                PlacedPiece ps = squares.get(i1);
                Piece pp = ps.getPiece();


                if (pp != null) {

                    if (pp.color == Side.WHITE) {

                        if (pp.type == PieceType.PAWN) return false;

                        if (pp.type == PieceType.QUEEN) qCountWhite++;
                        if (pp.type == PieceType.ROOK) rCountWhite++;
                        if (pp.type == PieceType.KNIGHT) nCountWhite++;
                        if (pp.type == PieceType.BISHOP) bCountWhite++;

                    } else if (pp.color == Side.BLACK) {

                        if (pp.type == PieceType.PAWN) return false;
                        if (pp.type == PieceType.QUEEN) qCountBlack++;
                        if (pp.type == PieceType.ROOK) rCountBlack++;
                        if (pp.type == PieceType.KNIGHT) nCountBlack++;
                        if (pp.type == PieceType.BISHOP) bCountBlack++;
                    }
                }

            }

        }

        // insufficient mating material
        int bTot = bCountBlack + bCountWhite;
        int nTot = nCountBlack + nCountWhite;
        int qTot = qCountBlack + qCountWhite;
        int rTot = rCountBlack + rCountWhite;

        // Every draw case below needs both sides to be without queens and rooks.
        if (qTot + qTot == 0 && rTot + rTot == 0) {

            if (bTot == 0 && nTot == 0) return true;

            if (bTot == 1 && nTot == 0) return true;

            if (bTot == 0 && nTot == 1) return true;


            // Square colour is the parity of rank plus file: bishops at rank 0, file 2 and rank 7,
            // file 5 give sums 2 and 12, both even, so they share a colour and the position is a
            // draw.
            if (nTot == 0 && bCountWhite == 1 && bCountBlack == 1) {
                // bishops on squares of one colour: no mate can come
                Square w = current.piecesOf(PieceType.BISHOP, Side.WHITE).get(0).getSquare();
                Square k = current.piecesOf(PieceType.BISHOP, Side.BLACK).get(0).getSquare();
                if ((w.rank + w.file) % 2 == (k.rank + k.file) % 2) return true;
            }

            if (bTot == 0 && nCountWhite == 1 && nCountBlack == 1) return true;
        }

        return false;
    }

    private boolean hasCaptured() {
        return captured != null;
    }

    /**
     * Tests in order: own king not in check, the castling right flag on b, a king and a rook on
     * their start squares (only the piece kind is checked), f and g squares empty, then neither of
     * them attacked by the opponent.
     */
    private boolean canCastleKingside(Side castlingSide, Board b) {

        if (isKingAttacked(b, castlingSide, null)) return false;

        Square wKSq = null;
        Square wRSq = null;
        Square oWSq = null;
        Square tgtSq = null;

        if (castlingSide == Side.WHITE) {

            if (!b.whiteKingsideCastling) return false;

            wKSq = b.squareAt("e1");
            wRSq = b.squareAt("h1");
            oWSq = b.squareAt("f1");
            tgtSq = b.squareAt("g1");

        } else {

            if (!b.blackKingsideCastling) return false;

            wKSq = b.squareAt("e8");
            wRSq = b.squareAt("h8");
            oWSq = b.squareAt("f8");
            tgtSq = b.squareAt("g8");
        }

        Piece wK = b.pieceAt(wKSq);
        Piece wR = b.pieceAt(wRSq);
        Piece oW = b.pieceAt(oWSq);
        Piece tW = b.pieceAt(tgtSq);

        // king on its start square?
        if (wK == null || !wK.isKing()) {
            return false;
        }

        // rook on its start square?
        if (wR == null || !wR.isRook()) {
            return false;
        }

        // nothing in between
        if (oW != null) return false;

        // nothing on - target
        if (tW != null) return false;

        // The square the king passes and the square it lands on must both be free of attack.
        boolean otherSideAttacks = isSquareAttacked(oWSq, b, Board.opposite(castlingSide), null);
        if (otherSideAttacks) return false;

        otherSideAttacks = isSquareAttacked(tgtSq, b, Board.opposite(castlingSide), null);
        if (otherSideAttacks) return false;

        // king not attacked, passing check-square
        return true;
    }

    /**
     * Same sequence as kingside, but the b, c and d squares must all be empty while only c and d
     * must be free of attack, since the king never crosses b.
     */
    private boolean canCastleQueenside(Side castlingSide, Board b) {

        if (isKingAttacked(b, castlingSide, null)) return false;

        Square wKSq = null;
        Square wRSq = null;
        Square oWSq = null;
        Square tgtSq = null;
        Square exSq = null;

        if (castlingSide == Side.WHITE) {

            if (!b.whiteQueensideCastling) return false;
            wKSq = b.squareAt("e1");
            wRSq = b.squareAt("a1");
            oWSq = b.squareAt("b1");
            tgtSq = b.squareAt("c1");
            exSq = b.squareAt("d1");

        } else {

            if (!b.blackQueensideCastling) return false;
            wKSq = b.squareAt("e8");
            wRSq = b.squareAt("a8");
            oWSq = b.squareAt("b8");
            tgtSq = b.squareAt("c8");
            exSq = b.squareAt("d8");
        }

        Piece wK = b.pieceAt(wKSq);
        Piece wR = b.pieceAt(wRSq);
        Piece oW = b.pieceAt(oWSq);
        Piece tW = b.pieceAt(tgtSq);
        Piece eW = b.pieceAt(exSq);

        // king on its start square?
        if (wK == null || !wK.isKing()) {
            return false;
        }

        // rook on its start square?
        if (wR == null || !wR.isRook()) {
            return false;
        }

        // nothing in between
        if (oW != null) return false;

        // nothing on - target
        if (tW != null) return false;

        // nothing on ex
        if (eW != null) return false;

        // Only the landing square and the square the king passes are tested for attack.
        boolean otherSideAttacks = isSquareAttacked(tgtSq, b, Board.opposite(castlingSide), null);
        if (otherSideAttacks) return false;

        otherSideAttacks = isSquareAttacked(exSq, b, Board.opposite(castlingSide), null);
        if (otherSideAttacks) return false;

        // king not attacked, passing check-square
        return true;
    }

    /**
     * Left and right are seen from the mover, so the file offset flips with colour; a white pawn
     * at rank 1, file 4 yields rank 2, file 3.
     */
    private Square pawnCaptureLeft(Square from, Side color) {
        return (color == Side.BLACK)
                ? new Square(from.rank - 1, from.file + 1)   // lower the board, on the right for black
                : new Square(from.rank + 1, from.file - 1);
    }

    private Square pawnCaptureRight(Square from, Side color) {
        return (color == Side.BLACK)
                ? new Square(from.rank - 1, from.file - 1) // lower on the board, on the left for black
                : new Square(from.rank + 1, from.file + 1);
    }

    /**
     * Looks the square up on this move's board rather than on a board argument.
     */
    private Square queensideKingSquare(Side side) {
        if (side == Side.WHITE) {
            return board.squareAt("c1"); // white queenside castling landing
        } else {
            return board.squareAt("c8"); // black queenside castling landing
        }
    }

    /**
     * Bishop rays followed by rook rays; the two sets never share a square.
     */
    private List<Square> queenAttacks(Square q, Board b) {
        List<Square> out = rookAttacks(q, b);
        List<Square> rest = bishopAttacks(q, b);
        rest.addAll(out);
        return rest;
    }

    /**
     * Plays the move on a copy so current stays unchanged, then asks whether side's king is
     * attacked. With side being the mover this is the legality test; givesCheck passes the other
     * side instead.
     */
    private boolean leavesKingInCheck(Board current, ChessMove move, Side side) {

        Board next = current.copy();
        next.applyMove(move);

        if (isKingAttacked(next, side, null)) return true;

        return false;
    }

    /**
     * Diagonal counterpart of rookAttacks: full eight-step rays with no blocking, cut to the
     * board.
     */
    private List<Square> bishopAttacks(Square from, Board b) {

        List<Square> out = new ArrayList<>();
        int i = 0;
        Square s;

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.UP_RIGHT);
            out.add(s);
        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.UP_LEFT);
            out.add(s);
        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.DOWN_LEFT);
            out.add(s);
        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.DOWN_RIGHT);
            out.add(s);
        }
        return filterOnBoard(out, b);
    }

    /**
     * Builds a fresh ChessMove per candidate on one shared copy, so setFrom and setTo read the
     * piece, capture and en passant flag from it. leavesKingInCheck copies again before applying,
     * so the shared copy stays the starting position for every candidate.
     */
    private List<Square> filterLegal(Square from, Board current, List<Square> pseudo, Side side) {
        List<Square> res = new ArrayList<>();

        Board copy = current.copy();
        for (Square to : pseudo) {

            ChessMove mi = new ChessMove(copy, history);
            mi.setFrom(from);
            mi.setTo(to, false);
            if (!leavesKingInCheck(copy, mi, side)) {
                res.add(to);
            }
        }

        return res;
    }

    /**
     * Gives the FEN en passant field: after a two-rank pawn advance from rank 1 or 6 it names the
     * skipped square, otherwise "-". A pawn at rank 1, file 4 reaching rank 3 yields rank 2, file
     * 4, printed with fileLetter and rankNumber.
     */
    public String enPassantTarget() {

        if (piece == null) return "-";

        if (!piece.isPawn()) return "-";


        if (Math.abs(to.rank - from.rank) == 2) {

            Square ep = null;

            if (from.rank == 1) {
                // moved from white side
                ep = new Square(from.rank + 1, from.file);

            } else if (from.rank == 6) {
                // moved from black side
                ep = new Square(from.rank - 1, from.file);
            }

            if (ep != null) {
                return String.valueOf(ep.fileLetter() + "" + ep.rankNumber());
            }
        }

        return ("-");
    }

    /**
     * Looks the square up on this move's board rather than on a board argument.
     */
    private Square kingsideKingSquare(Side side) {
        if (side == Side.WHITE) {
            return board.squareAt("g1"); // white kingside castling landing
        } else {
            return board.squareAt("g8"); // black kingside castling landing
        }
    }

    /**
     * For pieces other than pawns and kings, looks for another piece of the same kind and colour
     * that could also reach to. The first such piece decides: if it shares the mover's file the
     * mover's rank number is returned, otherwise its file letter. attacksSquare generates on this
     * move's board and movingColor, not on the board passed in.
     */
    private String disambiguation(Board board, Piece p, Square from, Square to) {

        String out = "";

        if (p.isPawn()) return out;

        if (p.isKing()) return out;

        List<PlacedPiece> ps = board.piecesOf(p.type, p.getColor());
        if (ps.size() <= 1) return out;

        // The mover itself is found in ps too and is skipped by comparing positions.
        for (PlacedPiece wPp : ps) {

            if (!wPp.getSquare().isSamePosition(from)) {

                if (attacksSquare(p, wPp.getSquare(), to)) {

                    if (wPp.getSquare().sameFile(from)) {

                        if (wPp.getSquare().sameRank(from)) {

                            return String.valueOf(from.fileLetter() + wPp.getSquare().fileLetter());
                        } else {

                            return String.valueOf(from.rankNumber());
                        }
                    } else {

                        return String.valueOf(from.fileLetter());
                    }
                }
            }
        }

        return out;
    }

    /**
     * setFrom must run before setTo, because setTo's en passant test reads the piece setFrom
     * stored. The promotion fields are copied as given, and movingColor is taken from the side to
     * move.
     */
    public static ChessMove create(Board b, MoveHistory mh, Square from, Square to, Piece promotion, boolean promoting) {

        ChessMove attempt;

        attempt = new ChessMove(b, mh);
        attempt.setFrom(from);
        attempt.setTo(to, false);
        attempt.promotion = promotion;
        attempt.promoting = promoting;

        attempt.movingColor = b.getTurn();

        return attempt;
    }

    /**
     * Scores are read from the side to move: a positive value favours that side, a negative one
     * the other. Without mate, above 200 is winning, above 150 much better and above 50 slightly
     * better, with mirrored negative bands and everything from -50 to 50 equal. Example: -170 with
     * white to move passes -150 but not -200, giving BlackIsMuchBetter.
     */
    public static String describeEvaluation(EngineMove wEvMove, final Activity act, Board currentPosition) {

        String out;
        Side side = currentPosition.getTurn();

        int evValue = wEvMove.getScore();

        // For a mate score only the sign is used: positive means the side to move wins.
        if (wEvMove.isMate()) {

            if (evValue > 0) {

                if (side == Side.BLACK) {

                    out = act.getString(R.string.BlackIsWinning);
                } else {

                    out = act.getString(R.string.WhiteIsWinning);
                }

            } else {

                if (side == Side.WHITE) {

                    out = act.getString(R.string.BlackIsWinning);
                } else {

                    out = act.getString(R.string.WhiteIsWinning);
                }
            }
        } else {

            // Positive bands are tested before negative ones, and each branch picks the text by
            // the side to move.
            if (evValue > 200) {

                if (side == Side.BLACK) {

                    out = act.getString(R.string.BlackIsWinning);
                } else {

                    out = act.getString(R.string.WhiteIsWinning);
                }

            } else if (evValue > 150) {

                if (side == Side.BLACK) {

                    out = act.getString(R.string.BlackIsMuchBetter);
                } else {

                    out = act.getString(R.string.WhiteIsMuchBetter);
                }

            } else {

                if (evValue > 50) {

                    if (side == Side.BLACK) {

                        out = act.getString(R.string.BlackIsSlightlyBetter);
                    } else {

                        out = act.getString(R.string.WhiteIsSlightlyBetter);
                    }

                } else if (evValue < -200) {

                    if (side == Side.BLACK) {

                        out = act.getString(R.string.WhiteIsWinning);
                    } else {


                        out = act.getString(R.string.BlackIsWinning);
                    }

                } else if (evValue < -150) {

                    if (side == Side.BLACK) {

                        out = act.getString(R.string.WhiteIsMuchBetter);
                    } else {

                        out = act.getString(R.string.BlackIsMuchBetter);
                    }


                } else if (evValue < -50) {

                    if (side == Side.BLACK) {

                        out = act.getString(R.string.WhiteIsSlightlyBetter);
                    } else {

                        out = act.getString(R.string.BlackIsSlightlyBetter);
                    }

                } else {

                    out = act.getString(R.string.Equal);
                }
            }
        }

        return out;
    }

    /**
     * Rebuilds the opponent's move stored in the tactic on a board where that move has already
     * been played, so the mover is the side opposite the side to move. Returns null when oppMove
     * is empty or shorter than four characters.
     */
    public static ChessMove fromEntry(MoveHistory history, Board b, Tactic t) {

        ChessMove attempt;

        String tmpOppMove = t.oppMove;

        if (DeviceUtils.isNotEmpty(tmpOppMove) && tmpOppMove.length() >= 4) {

            tmpOppMove = tmpOppMove.trim();

            String capturedSymbol = "";

            int wIdx;

            // Text longer than five characters may carry "xx" followed by the captured piece's
            // symbol; the part before "xx" is the move and the part after it the symbol.
            if (tmpOppMove.length() > 5 && (wIdx = tmpOppMove.indexOf("xx")) != -1) {

                capturedSymbol = tmpOppMove.substring(wIdx + 2);

                // cut off the xx suffix
                tmpOppMove = tmpOppMove.substring(0, wIdx);
            }

            Side opponent = Board.opposite(b.getSideToMove());
            attempt = ChessMove.parse(b, history, tmpOppMove, opponent);

            // The piece has already moved, so it is read from the target square; setTo also stored
            // that same piece as captured, which setCaptured below overwrites.
            attempt.setPiece(b.pieceAt(attempt.getTo()));

            Piece capturedPiece = null;

            if (DeviceUtils.isNotEmpty(capturedSymbol)) {

                capturedPiece = Piece.fromSymbol(capturedSymbol);
                // The captured piece belongs to the side now to move, opposite the mover.
                capturedPiece.color = Board.opposite(opponent);

            } else if (attempt.isDiagonalPawnMove()) {

                capturedPiece = new Piece(Board.opposite(opponent), PieceType.PAWN);
            }


            attempt.setCaptured(capturedPiece);

            return attempt;
        }

        return null;
    }

    /**
     * True only for a move by a piece other than a pawn, with no capture and no promotion.
     */
    public boolean isNormalMove() {

        if (piece == null || board == null) return false;

        if (piece.isPawn()) return false;

        if (hasCaptured()) return false;

        return !checkPromotion();
    }

    public Piece getCaptured() {
        return captured;
    }

    /**
     * Uses the first king found for side; with no king on the board the answer is false.
     * doNotBlock is handed on to isPathBlocked.
     */
    public boolean isKingAttacked(Board b, Side side, PlacedPiece doNotBlock) {

        List<PlacedPiece> wLoop = b.piecesOf(PieceType.KING, side);

        if (wLoop.size() > 0) {

            PlacedPiece wK = wLoop.get(0);
            return isSquareAttacked(wK.square, b, Board.opposite(side), doNotBlock);

        }
        return false;
    }

    public void setCaptured(Piece captured) {
        this.captured = captured;
    }

    public void setPiece(Piece newPiece) {
        piece = newPiece;
    }

    /**
     * Walks the squares strictly between first and last, picking horizontal, vertical or diagonal
     * by comparing rank and file. Any piece on a walked square blocks, and so does the square of
     * doNotBlock even when empty. The diagonal branch relies on equal rank and file distance,
     * which sliding attack rays provide.
     */
    private boolean isPathBlocked(Board b, Square first, Square last, PlacedPiece doNotBlock) {

        if (first.rank == last.rank) {

            // horizontal

            int wFld = 0;
            int wSteps = Math.abs(first.file - last.file) - 1;

            Square wNext;

            // Example: first at rank 0, file 0 and last at rank 0, file 4 gives three steps,
            // testing files 1 to 3.
            for (wFld = 1; wFld <= wSteps; wFld++) {

                if (first.file > last.file) {

                    wNext = new Square(first.rank, first.file - wFld);
                } else {

                    wNext = new Square(first.rank, first.file + wFld);
                }

                PlacedPiece wPp = b.placedAt(wNext);

                if (wPp != null && wPp.getPiece() != null) {

                    return true;
                }

                if (doNotBlock != null) {

                    if (wNext.isSamePosition(doNotBlock.square)) {

                        return true;
                    }
                }
            }

        } else if (first.file == last.file) {

            // vertical
            int wFld = 0;
            int wSteps = Math.abs(first.rank - last.rank) - 1;

            Square wNext;

            for (wFld = 1; wFld <= wSteps; wFld++) {

                if (first.rank > last.rank) {

                    wNext = new Square(first.rank - wFld, first.file);
                } else {

                    wNext = new Square(first.rank + wFld, first.file);
                }

                PlacedPiece wPp = b.placedAt(wNext);

                if (wPp != null && wPp.getPiece() != null) {

                    return true;
                }

                if (doNotBlock != null) {

                    if (wNext.isSamePosition(doNotBlock.square)) {

                        return true;
                    }
                }
            }
        } else {

            // diagonal
            int wFld = 0;
            // The distance comes from files alone; rank and file signs choose which of the four
            // diagonal directions is walked.
            int wSteps = Math.abs(first.file - last.file) - 1;

            Square wNext;

            for (wFld = 1; wFld <= wSteps; wFld++) {

                if (first.rank > last.rank) {

                    if (first.file > last.file) {

                        wNext = new Square(first.rank - wFld, first.file - wFld);
                    } else {

                        wNext = new Square(first.rank - wFld, first.file + wFld);
                    }

                } else {

                    if (first.file > last.file) {

                        wNext = new Square(first.rank + wFld, first.file - wFld);
                    } else {

                        wNext = new Square(first.rank + wFld, first.file + wFld);
                    }
                }

                PlacedPiece wPp = b.placedAt(wNext);

                if (wPp != null && wPp.getPiece() != null) {

                    return true;
                }

                if (doNotBlock != null) {

                    if (wNext.isSamePosition(doNotBlock.square)) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Uses the blocking-aware generators for knight, bishop, queen and rook and tests whether
     * target is among their results. Any other kind leaves the list empty and yields false.
     */
    private boolean attacksSquare(Piece who, Square wRef, Square target) {

        List<Square> proposal = new ArrayList<>();


        if (who.isKnight()) {

            proposal = knightMoves(wRef, board, movingColor);
        } else if (who.isBishop()) {

            proposal = bishopMoves(wRef, board, movingColor);
        } else if (who.isQueen()) {

            proposal = queenMoves(wRef, board, movingColor);
        } else if (who.isRook()) {

            proposal = rookMoves(wRef, board, movingColor);
        }

        for (Square ti : proposal) {

            if (ti.isSamePosition(target)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Returns a new square one step away, with rank growing upward and file rightward; there is no
     * bounds check, so callers filter with isOnBoard.
     */
    public Square step(Square from, Direction dir) {

        switch (dir) {

            case UP:

                return new Square(from.rank + 1, from.file);

            case DOWN:

                return new Square(from.rank - 1, from.file);

            case LEFT:

                return new Square(from.rank, from.file - 1);

            case RIGHT:

                return new Square(from.rank, from.file + 1);

            case UP_LEFT:

                return new Square(from.rank + 1, from.file - 1);

            case UP_RIGHT:

                return new Square(from.rank + 1, from.file + 1);

            case DOWN_LEFT:

                return new Square(from.rank - 1, from.file - 1);

            case DOWN_RIGHT:

                return new Square(from.rank - 1, from.file + 1);
        }

        return from;
    }

    /**
     * Scans every piece of side opp and builds its attack set: forward diagonals for pawns, full
     * rays for sliders, and jumps for knight and king (king without castling). A slider counts
     * only when isPathBlocked finds nothing between the target and the attacker. Knight and king
     * sets come from move generation and leave out squares held by opp.
     */
    public boolean isSquareAttacked(Square wSquare, Board b, Side opp, PlacedPiece doNotBlock) {

        for (int i = 0; i < 8; i++) {

            List<PlacedPiece> wLoop = b.squares.get(i);

            for (int i1 = 0; i1 < 8; i1++) {

                PlacedPiece wFrom = wLoop.get(i1);
                Piece p = wFrom.getPiece();

                if (p != null && p.color == opp) {

                    List<Square> wTargets = null;

                    if (p.isPawn()) {
                        wTargets = pawnAttacks(wFrom.square, opp);
                    } else if (p.isBishop()) {
                        wTargets = bishopAttacks(wFrom.square, b);
                    } else if (p.isKnight()) {
                        wTargets = knightMoves(wFrom.square, b, opp);
                    } else if (p.isRook()) {
                        wTargets = rookAttacks(wFrom.square, b);
                    } else if (p.isQueen()) {
                        wTargets = queenAttacks(wFrom.square, b);
                    } else if (p.isKing()) {
                        wTargets = kingMoves(wFrom.square, b, opp, false);
                    }

                    if (wTargets != null) {
                        for (Square wTgt : wTargets) {
                            if (wTgt.isSamePosition(wSquare)) {

                                // Knights jump, and pawn and king attacks reach only one square,
                                // so only sliders need the path test.
                                if (p.isKnight() || p.isPawn() || p.isKing() || !isPathBlocked(b, wTgt, wFrom.square, doNotBlock)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A castling move toward a higher file, e.g. file 4 to file 6.
     */
    public boolean isKingsideCastle() {

        if (!isCastlingMove()) return false;

        int f = from.file;
        int t = to.file;

        return f - t < 0;
    }

    /**
     * Plays this move on a copy and checks the resulting material; b is left as it was.
     */
    public boolean leavesInsufficientMaterial(Board b) {

        Board next = b.copy();
        next.applyMove(this);

        if (isInsufficientMaterial(next)) return true;

        return false;
    }

    public Square getTo() {
        return to;
    }

    /**
     * Stores the target, recomputes enPassant unless told not to, and records whatever stands on
     * to as captured. The board must therefore show the position before the move, and placedAt
     * must give an entry for to.
     */
    public void setTo(Square to, boolean suppressEnPassantCheck) {

        this.to = to;


        if (!suppressEnPassantCheck) {
            // computeEnPassant reads the piece field, so setFrom has to come first.
            enPassant = computeEnPassant();
        }

        // Replaces any captured piece set earlier, with null when the target is empty.
        PlacedPiece wPp = board.placedAt(to);
        captured = wPp.getPiece();
    }

    /**
     * Takes b as the position before the move: the side not to move there is the defender whose
     * king is tested after the move.
     */
    private boolean givesCheck(Board b) {

        Side opp = Board.opposite(b.getTurn());
        return leavesKingInCheck(b, this, opp);
    }

    /**
     * The captured pawn stands beside the mover, one rank behind the target: a white pawn landing
     * on rank 5 takes the pawn on rank 4, and a black pawn landing on rank 2 takes the one on rank
     * 3.
     */
    public Square enPassantCaptureSquare() {

        if (piece.getColor() == Side.BLACK) {

            return new Square((to.rank + 1), to.file);
        }

        return new Square((to.rank - 1), to.file);
    }

    /**
     * Builds algebraic text against b, the position before the move. Castles are written with
     * digit zeros, and en passant as origin file, "x", target and "e.p.". Other moves get the
     * piece name, any disambiguation, a capture mark (with the origin file for pawns), the target
     * and any "=" promotion, then "+" or "#" found by replaying the move on copies.
     */
    public String toNotation(Board b) {

        if (piece == null) return " ";

        if (isKingsideCastle()) return "0-0";

        if (isQueensideCastle()) return "0-0-0";

        if (enPassant) {

            String out = from.fileLetter() + "x";
            out = out + to.fileLetter();
            out = out + to.rankNumber();
            out = out + "e.p.";

            return out;
        }

        String out = "" + piece.getDisplayName();

        // Empty unless another piece of the same kind could also reach the target.
        out += disambiguation(b, piece, from, to);

        if (hasCaptured()) {

            if (piece.isPawn()) {
                out += from.fileLetter();
            }

            out += "x";
        }

        String dest = "" + to.fileLetter();
        dest = dest + to.rankNumber();
        out = out + dest;

        if (promoting && promotion != null) out += "=" + promotion.getDisplayName();

        // isCheckmate runs only after givesCheck succeeds, since its scan over all replies is the
        // costlier test.
        if (givesCheck(b)) {
            if (isCheckmate(b)) {
                out += "#";
            } else {
                out += "+";
            }
        }
        return out.trim();
    }

    /**
     * Plays the move on a copy; if the side then to move is in check, any piece with a legal reply
     * rules mate out. legalMoves returns an empty list for pieces of the other side, so only the
     * checked side counts. Each call also rewrites movingColor, opponent and legalTargets of this
     * move.
     */
    public boolean isCheckmate(Board b) {

        Board next = b.copy();
        next.applyMove(this);

        if (isKingAttacked(next, next.getTurn(), null)) {

            Side opponentSide = next.getTurn();

            for (int i = 0; i < 8; i++) {

                List<PlacedPiece> wLoop = next.squares.get(i);

                for (int i1 = 0; i1 < 8; i1++) {

                    PlacedPiece wFrom = wLoop.get(i1);
                    Piece p = wFrom.getPiece();

                    if (p != null) {

                        List<Square> wTargets = legalMoves(wFrom.square, next, opponentSide);
                        if (wTargets.size() > 0) {

                            return false;
                        }

                    }
                }
            }

            return true;

        } else {

            return false;
        }
    }

    /**
     * Origin file and rank followed by target file and rank; a promotion appends the lower-case
     * piece symbol, giving the five-character form that parse reads back.
     */
    public String toUci() {

        if (from == null || to == null) return "";

        String wUci = "";

        wUci += "" + from.fileLetter();
        wUci += "" + from.rankNumber();

        wUci += "" + to.fileLetter();
        wUci += "" + to.rankNumber();

        if (promoting) {
            wUci += promotion.toSymbol().toLowerCase();
        }

        return wUci;
    }

    public void logMove(String s) {
        DeviceUtils.logOut("MOVE " + s + ": " + toUci());
    }

    /**
     * A king leaving file 4 by two files; only files are read, so rank and colour are not checked.
     */
    public boolean isCastlingMove() {
        if (piece == null || !piece.isKing()) return false;

        int f = from.file;
        int t = to.file;

        // Example: file 4 to file 6 or file 2 is castling, file 4 to file 5 is not.
        if (f == 4 && Math.abs(f - t) == 2) return true;

        return false;
    }

    /**
     * One rank back toward the own side of this move's piece, by that piece's colour. For a pawn
     * that just advanced two ranks this is the skipped square, where the pawn generators look for
     * en passant.
     */
    public Square squareBehind(Square from) {

        if (piece.getColor() == Side.BLACK) {

            return new Square((from.rank + 1), from.file);
        }

        return new Square((from.rank - 1), from.file);
    }

    /**
     * True for a pawn that changes file, which for a pawn means a capture, en passant included.
     */
    private boolean isDiagonalPawnMove() {

        if (piece == null) return false;

        if (!piece.isPawn()) return false;

        return (from.file != to.file);
    }

    /**
     * Reads the piece on from in board, not the piece field, and treats a pawn reaching rank 0 or
     * rank 7 as promoting whatever its colour. A true result also sets promoting, so calling it
     * changes the move.
     */
    public boolean checkPromotion() {

        Piece wPi = board.pieceAt(from);

        if (wPi != null && wPi.isPawn() && to.rank == 0) {
            promoting = true;
            return true;
        } else if (wPi != null && wPi.isPawn() && to.rank == 7) {
            promoting = true;
            return true;
        }

        return false;
    }

    public boolean isQueensideCastle() {

        if (!isCastlingMove()) return false;

        int f = from.file;
        int t = to.file;

        return f - t > 0;
    }

    /**
     * For a king landing on file 6 the rook goes to file 5, and on file 2 to file 3, on the king's
     * rank; for other targets only the rank is set.
     */
    public Square rookTargetSquare() {
        Square tgt = new Square();
        tgt.rank = to.rank;
        int f = 0;
        if (to.file == 6) f = 5;
        else if (to.file == 2) f = 3;
        else return tgt;

        tgt.file = f;
        return tgt;
    }

    // the rook's corner square for a castling move
    public Square rookSourceSquare() {
        // Kingside target file 6 maps to corner file 7 and queenside file 2 to file 0, on the
        // king's rank; other targets get only the rank set.
        Square src = new Square();
        src.rank = to.rank;
        int f = 0;
        if (to.file == 6) f = 7;
        else if (to.file == 2) f = 0;
        else return src;

        src.file = f;
        return src;
    }

    public void setBoard(Board b) {
        this.board = b;
    }

    /**
     * FEN of this move's board, built together with the history.
     */
    public String getFen() {
        return board.toFen(history, true);
    }

    public Side getMovingColor() {
        return movingColor;
    }

    /**
     * True when no piece of the side to move in b has a legal target, including when that side has
     * no pieces at all; stops at the first piece that can move.
     */
    public boolean hasNoLegalMoves(Board b) {

        Side us = b.getTurn();

        for (int i = 0; i < 8; i++) {

            List<PlacedPiece> wLoop = b.squares.get(i);

            for (int i1 = 0; i1 < 8; i1++) {

                PlacedPiece wFrom = wLoop.get(i1);
                Piece p = wFrom.getPiece();

                if (p != null) {
                    if (p.color == us) {

                        // has the piece legal moves?
                        List<Square> wTargets = legalMoves(wFrom.square, b, us);
                        if (wTargets.size() > 0) {

                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Rejects squares without a board entry, an empty origin, a piece not of the side to move and
     * a target held by that side. After that, only targets produced by legalMoves are accepted,
     * and the list is kept in legalTargets.
     */
    public boolean isValidMove() {

        PlacedPiece wFr = board.placedAt(from);
        PlacedPiece wTo = board.placedAt(to);

        if (wFr == null || wTo == null) return false;

        Piece pFr = board.pieceAt(from);
        Piece pTo = board.pieceAt(to);

        if (pFr == null) return false;

        if (pFr.color != board.getTurn()) {

            return false;
        }

        if (pTo != null && pTo.color == board.getTurn()) {

            return false;
        }


        // check for legal moves....

        List<Square> wL = legalMoves(from, board, board.getTurn());
        legalTargets = wL;

        for (Square tgt : wL) {

            if (tgt.rank == to.rank && tgt.file == to.file) return true;

        }

        return false;
    }

    /**
     * Each diagonal stops before a piece of side us and stops after adding the first opponent
     * piece, so the result holds quiet moves and captures. Eight steps cover any ray, and squares
     * past the edge are dropped by filterOnBoard.
     */
    private List<Square> bishopMoves(Square from, Board b, Side us) {

        Side opp = Board.opposite(us);
        List<Square> out = new ArrayList<>();
        int i = 0;
        Square s;

        s = from;
        for (i = 0; i < 8; i++) {

            s = step(s, Direction.UP_RIGHT);
            if (b.isOccupiedBy(s, us)) break;

            boolean isCapture = b.isOccupiedBy(s, opp);
            out.add(s);

            if (isCapture) break;
        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.UP_LEFT);
            if (b.isOccupiedBy(s, us)) break;

            boolean isCapture = b.isOccupiedBy(s, opp);
            out.add(s);

            if (isCapture) break;

        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.DOWN_LEFT);
            if (b.isOccupiedBy(s, us)) break;

            boolean isCapture = b.isOccupiedBy(s, opp);
            out.add(s);

            if (isCapture) break;

        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.DOWN_RIGHT);
            if (b.isOccupiedBy(s, us)) break;

            boolean isCapture = b.isOccupiedBy(s, opp);
            out.add(s);

            if (isCapture) break;

        }


        return filterOnBoard(out, b);
    }

    /**
     * Orthogonal counterpart of bishopMoves: each line ends before an own piece or just after
     * taking the first opponent piece.
     */
    private List<Square> rookMoves(Square from, Board b, Side us) {

        Side opp = Board.opposite(us);
        List<Square> out = new ArrayList<>();
        int i = 0;
        Square s;

        s = from;
        for (i = 0; i < 8; i++) {

            s = step(s, Direction.UP);
            if (b.isOccupiedBy(s, us)) break;

            boolean isCapture = b.isOccupiedBy(s, opp);
            out.add(s);

            if (isCapture) break;
        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.LEFT);
            if (b.isOccupiedBy(s, us)) break;

            boolean isCapture = b.isOccupiedBy(s, opp);
            out.add(s);

            if (isCapture) break;

        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.DOWN);
            if (b.isOccupiedBy(s, us)) break;

            boolean isCapture = b.isOccupiedBy(s, opp);
            out.add(s);

            if (isCapture) break;

        }

        s = from;
        for (i = 0; i < 8; i++) {
            s = step(s, Direction.RIGHT);
            if (b.isOccupiedBy(s, us)) break;

            boolean isCapture = b.isOccupiedBy(s, opp);
            out.add(s);

            if (isCapture) break;

        }
        return filterOnBoard(out, b);
    }

    public Square getFrom() {
        return from;
    }

    /**
     * Also reads the moving piece from board, so the piece must stand on from when this runs.
     */
    public void setFrom(Square from) {
        this.from = from;

        piece = board.pieceAt(from);
    }

    public Piece getPiece() {
        return piece;
    }

    /**
     * Generates pseudo-legal targets for the piece on from, then drops those that leave side us in
     * check. movingColor and opponent are set first because the pawn generators read opponent for
     * captures. Returns an empty list when from is empty or holds the other side's piece; the
     * result is also stored in legalTargets.
     */
    public List<Square> legalMoves(Square from, Board b, Side us) {

        movingColor = us;
        opponent = opposite(us);

        PlacedPiece wFr = b.placedAt(from);
        Piece p = wFr.getPiece();
        List<Square> targets = new ArrayList<>();

        if (p == null) return targets;

        if (p.color != us) return targets;


        List<Square> wTargets = new ArrayList<>();


        // Pawns branch by colour because they move in one direction only; other kinds share their
        // generators for both sides.
        if (p.isPawn() && p.color == us) {

            if (us == Side.WHITE) wTargets = whitePawnMoves(from, b);
            else if (us == Side.BLACK) wTargets = blackPawnMoves(from, b);

        } else if (p.isBishop()) {

            wTargets = bishopMoves(from, b, us);
        } else if (p.isKnight()) {

            wTargets = knightMoves(from, b, us);
        } else if (p.isRook()) {

            wTargets = rookMoves(from, b, us);
        } else if (p.isQueen()) {

            wTargets = queenMoves(from, b, us);
        } else if (p.isKing()) {

            wTargets = kingMoves(from, b, us, true);
        }

        return legalTargets = filterLegal(from, b, wTargets, us);
    }

    private List<Square> queenMoves(Square from, Board b, Side us) {
        List<Square> out = rookMoves(from, b, us);
        List<Square> rest = bishopMoves(from, b, us);
        rest.addAll(out);
        return rest;
    }

    /**
     * Builds the move from to back to from on the current board, which must already show the move
     * played, since setFrom reads the piece on to. The en passant test is suppressed, and captured
     * is whatever stands on the original origin.
     */
    public ChessMove reversed() {

        ChessMove attempt = new ChessMove(board, history);
        attempt.setFrom(getTo());
        attempt.setTo(getFrom(), true);

        return attempt;
    }

    /**
     * Suited to a reversed castling king move, whose origin is on file 6 or 2: it returns the
     * rook's way back to its corner, parsed for the side to move. Any other move gives null.
     */
    public ChessMove rookUndoMove() {

        if (piece == null) return null;


        Side side = piece.getColor();

        if (wasKingsideCastle()) {

            if (side == Side.WHITE) {

                return ChessMove.parse(board, history, "f1h1", board.getTurn());
            } else {

                return ChessMove.parse(board, history, "f8h8", board.getTurn());
            }

        } else if (wasQueensideCastle()) {

            if (side == Side.WHITE) {

                return ChessMove.parse(board, history, "d1a1", board.getTurn());
            } else {

                return ChessMove.parse(board, history, "d8a8", board.getTurn());
            }
        } else {

            return null;
        }
    }

    /**
     * For a forward castling king move it returns the rook's move from its corner to the square
     * beside the king, by the king's colour; any other move gives null.
     */
    public ChessMove rookMoveForCastle() {

        if (piece == null) return null;

        Side side = piece.getColor();

        if (isKingsideCastle()) {

            if (side == Side.WHITE) return ChessMove.parse(board, history, "h1f1", board.getTurn());
            else return ChessMove.parse(board, history, "h8f8", board.getTurn());

        } else if (isQueensideCastle()) {

            if (side == Side.WHITE) return ChessMove.parse(board, history, "a1d1", board.getTurn());
            else return ChessMove.parse(board, history, "a8d8", board.getTurn());

        } else {

            return null;
        }
    }

    /**
     * One push when the square below is empty, and two from rank 6 when rank 4 is empty too. A
     * diagonal counts when it holds an opponent piece, or as en passant when the last move was an
     * opponent pawn's double step and the square behind that pawn is the diagonal.
     */
    private List<Square> blackPawnMoves(Square from, Board b) {

        List<Square> out = new ArrayList<>();
        int r = from.rank;
        int f = from.file;

        Square pushOne = new Square((r - 1), f);

        if (!b.isOccupied(pushOne)) {

            out.add(pushOne);

            // The double push is offered only when the single push was free, so a piece directly
            // ahead blocks both.
            if ((r == 6) && !b.isOccupied(new Square(4, f))) {
                out.add(new Square(4, f));
            }
        }

        Square capLeft = new Square((r - 1), (f - 1));
        Square capRight = new Square((r - 1), (f + 1));

        if (b.isOnBoard(capLeft)) {

            ChessMove wLastMove = history.getCurrent();

            // Example: white's last move went from rank 1 to rank 3 on file 4; squareBehind gives
            // rank 2, file 4, which is the capRight of a black pawn at rank 3, file 3.
            if (b.isOccupiedBy(capLeft, opponent) || wLastMove != null && wLastMove.isDoublePawnStep() && b.isOccupiedBy(wLastMove.getTo(), opponent) && wLastMove.squareBehind(wLastMove.getTo()).isSamePosition(capLeft)) {
                out.add(capLeft);
            }
        }

        if (b.isOnBoard(capRight)) {

            ChessMove wLastMove = history.getCurrent();

            if (b.isOccupiedBy(capRight, opponent) || wLastMove != null && wLastMove.isDoublePawnStep() && b.isOccupiedBy(wLastMove.getTo(), opponent) && wLastMove.squareBehind(wLastMove.getTo()).isSamePosition(capRight)) {
                out.add(capRight);
            }
        }

        return out;
    }

    /**
     * Mirror of blackPawnMoves: pushes go up the board, with the double push from rank 1 to rank
     * 3.
     */
    private List<Square> whitePawnMoves(Square from, Board b) {

        List<Square> out = new ArrayList<>();
        int r = from.rank;
        int f = from.file;
        Square pushOne = new Square((r + 1), f);

        if (!b.isOccupied(pushOne)) {

            out.add(pushOne);

            if ((r == 1) && !b.isOccupied(new Square(3, f))) {

                out.add(new Square(3, f));
            }
        }

        Square capLeft = new Square((r + 1), (f - 1));
        Square capRight = new Square((r + 1), (f + 1));

        if (b.isOnBoard(capLeft)) {

            ChessMove wLastMove = history.getCurrent();

            // Logs the last move each time the left diagonal is examined.
            if (wLastMove != null) {
                wLastMove.logMove("lastMove enpassant?");
            }

            if (b.isOccupiedBy(capLeft, opponent) || wLastMove != null && wLastMove.isDoublePawnStep() && b.isOccupiedBy(wLastMove.getTo(), opponent) && wLastMove.squareBehind(wLastMove.getTo()).isSamePosition(capLeft)) {

                out.add(capLeft);
            }
        }

        if (b.isOnBoard(capRight)) {

            ChessMove wLastMove = history.getCurrent();

            // Example: black's last move went from rank 6 to rank 4 on file 3; squareBehind gives
            // rank 5, file 3, the capLeft of a white pawn at rank 4, file 4.
            if (b.isOccupiedBy(capRight, opponent) || wLastMove != null && wLastMove.isDoublePawnStep() && b.isOccupiedBy(wLastMove.getTo(), opponent) && wLastMove.squareBehind(wLastMove.getTo()).isSamePosition(capRight)) {

                out.add(capRight);
            }
        }

        return out;
    }

    /**
     * Equal promotion flags, a matching promotion kind when this move has one, and the same origin
     * and target.
     */
    public boolean isSameAs(ChessMove other) {

        if (promoting != other.promoting) return false;

        if (promotion != null && !promotion.isSameKind(other.promotion, false)) return false;

        return sameSquaresAs(other);
    }

    public boolean sameSquaresAs(ChessMove other) {

        if (!from.isSamePosition(other.from)) return false;

        if (!to.isSamePosition(other.to)) return false;

        return true;
    }

    /**
     * Unlike isCastlingMove, it wants the king to start on file 2 or 6 and move two files, which
     * fits a castling move being undone toward file 4; wasKingsideCastle and wasQueensideCastle
     * build on it.
     */
    public boolean isCastle() {
        if (piece == null || !piece.isKing()) return false;

        int f = from.file;
        int t = to.file;

        if (Math.abs(f - t) == 2 && (f == 2 || f == 6)) return true;

        return false;
    }

    public boolean isPromoting() {
        return promoting;
    }

    public void promote(PieceType pi) {
        setPromotion(pi);
    }

    /**
     * Colour comes from the side to move on this move's board.
     */
    public void setPromotion(PieceType pi) {
        promotion = new Piece(board.getTurn(), pi);
    }

    public Piece getPromotion() {
        return promotion;
    }

    /**
     * Adds a new MoveList headed by ci unless an existing list already starts with an equal move
     * by isSameAs, so duplicates are ignored.
     */
    public void addAlternative(ChessMove ci) {

        if (alternatives == null) alternatives = new ArrayList<>();

        if (!matchesAlternative(ci)) {

            MoveList mi = new MoveList(ci);
            alternatives.add(mi);
        }
    }

    private boolean matchesAlternative(ChessMove ci) {

        for (MoveList wMl : alternatives) {

            ChessMove wNext = wMl.getFirst();

            if (wNext != null) {

                if (wNext.isSameAs(ci)) return true;
            }
        }

        return false;
    }

    public boolean wasKingsideCastle() {
        if (!isCastle()) return false;

        int f = from.file;

        return f == 6;
    }

    public boolean wasQueensideCastle() {
        if (!isCastle()) return false;

        int f = from.file;

        return f == 2;
    }

    /**
     * A white pawn from rank 1 to rank 3 or a black pawn from rank 6 to rank 4; only ranks and
     * piece kind are checked, not files or colour.
     */
    public boolean isDoublePawnStep() {

        if (piece == null) return false;

        if (from == null || to == null) return false;

        // white
        if (from.rank == 1 && to.rank == 3 && piece.type == PieceType.PAWN) return true;

            // black
        else if (from.rank == 6 && to.rank == 4 && piece.type == PieceType.PAWN) return true;

        return false;
    }

    public boolean isEnPassant() {
        return enPassant;
    }

    /**
     * En passant is assumed when this pawn moves diagonally onto an empty square and the last move
     * in history was a double pawn step.
     */
    private boolean computeEnPassant() {

        ChessMove wLastMove = history.getCurrent();

        // With no previous move in history, the test goes on to the pawn checks.
        if (wLastMove != null && !wLastMove.isDoublePawnStep()) return false;

        if (piece == null || !piece.isPawn() || !(from.file != to.file) || !(board.pieceAt(to) == null))
            return false;

        return true;
    }

    /**
     * Plays the move on a copy; a check on the side then to move rules stalemate out, otherwise it
     * is stalemate when that side has no legal move.
     */
    public boolean isStalemate(Board b) {

        Board after = b.copy();
        after.applyMove(this);

        if (isKingAttacked(after, after.getTurn(), null)) {

            DeviceUtils.logOut("isMoveStalemate isKingAttacked");
            return false;
        } else {

            return hasNoLegalMoves(after);
        }
    }

    /**
     * UP raises the rank and RIGHT the file, as step applies them.
     */
    enum Direction {
        UP_LEFT, UP, UP_RIGHT, RIGHT, DOWN_RIGHT, DOWN, DOWN_LEFT, LEFT
    }






    /**
     * Accepts "O-O" and "O-O-O", rewritten to the king's coordinate move for side as, and
     * coordinate text whose optional fifth character names the promotion piece. Text shorter than
     * four characters gives null. Example: "e7e8q" gives origin e7, target e8, a queen of side as
     * and promoting true.
     */
    public static ChessMove parse(Board b, MoveHistory mh, String in, Side as) {

        in = in.trim();

        if (in.equals("O-O")) {

            if (as == Side.WHITE) {

                in = "e1g1";

            } else {
                in = "e8g8";
            }
        } else if (in.equals("O-O-O")) {

            if (as == Side.WHITE) {

                in = "e1c1";

            } else {
                in = "e8c8";
            }
        }

        if (in.length() < 4) return null;

        String oFr = in.substring(0, 2);
        String oTo = in.substring(2, 4);

        Square sFr = Board.parseSquare(oFr);
        Square sTo = Board.parseSquare(oTo);

        Piece proposedPromo = null;

        boolean promotion = false;

        // Only exactly five characters read a promotion; longer text uses its first four
        // characters and nothing else.
        if (in.length() == 5) {

            promotion = true;
            String oPromo = in.substring(4, 5);
            proposedPromo = parsePromotion(oPromo, as);
        }

        return create(b, mh, sFr, sTo, proposedPromo, promotion);
    }

    /**
     * Case-insensitive q, b, r or n; any other letter gives null while parse still marks the move
     * as promoting.
     */
    private static Piece parsePromotion(String in, Side as) {

        if (in.equalsIgnoreCase("q")) {

            return new Piece(as, PieceType.QUEEN);

        } else if (in.equalsIgnoreCase("b")) {

            return new Piece(as, PieceType.BISHOP);

        } else if (in.equalsIgnoreCase("r")) {

            return new Piece(as, PieceType.ROOK);

        } else if (in.equalsIgnoreCase("n")) {

            return new Piece(as, PieceType.KNIGHT);
        }

        return null;
    }

    /**
     * Works on a copy of b, so the caller's position is untouched. After the score header, each PV
     * entry is parsed for the side whose turn it is, rendered, applied, and the side flips.
     */
    public static String formatMoveList(Board b, MoveHistory mh, EngineMove wEvMove, final Activity act, boolean showAll, int wMoveCount) {


        b = b.copy();

        List<String> wPv = wEvMove.getPvMoves();

        if (wPv == null) return "";

        String out = "(" + wEvMove.formatScore(b.getTurn()) + "):";

        StringBuilder wSb = new StringBuilder();

        wSb.append(out);

        wSb.append("  ");

        int i = 0;

        Side side = b.getTurn();

        // Without showAll at most ten moves are shown; e.g. a wMoveCount of 15 becomes 10.
        if (!showAll) {

            if (wMoveCount > 10) {
                wMoveCount = 10;
            }
        }

        for (String e : wPv) {

            // Empty entries are skipped without counting toward wMoveCount.
            if (DeviceUtils.isNotEmpty(e)) {

                i++;

                if (i > wMoveCount) break;


                ChessMove mi = ChessMove.parse(b, mh, e, side);
                // Notation is taken before applyMove because toNotation expects the position
                // before the move.
                String no = mi.toNotation(b);
                wSb.append(no);
                wSb.append(" ");
                side = Board.opposite(side);


                b.applyMove(mi);

            }
        }

        return wSb.toString();
    }
}
