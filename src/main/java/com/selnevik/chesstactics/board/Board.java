package com.selnevik.chesstactics.board;

import android.view.View;

import com.selnevik.chesstactics.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// The position: the pieces on the squares, the side to move, castling rights and move counters.
// The en passant square is not kept here: it follows from the history's last move.
public class Board {

    public static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    // the square views a1..h8, rank by rank
    public static final int[] squareIds = {
            R.id.a1, R.id.b1, R.id.c1, R.id.d1, R.id.e1, R.id.f1, R.id.g1, R.id.h1,
            R.id.a2, R.id.b2, R.id.c2, R.id.d2, R.id.e2, R.id.f2, R.id.g2, R.id.h2,
            R.id.a3, R.id.b3, R.id.c3, R.id.d3, R.id.e3, R.id.f3, R.id.g3, R.id.h3,
            R.id.a4, R.id.b4, R.id.c4, R.id.d4, R.id.e4, R.id.f4, R.id.g4, R.id.h4,
            R.id.a5, R.id.b5, R.id.c5, R.id.d5, R.id.e5, R.id.f5, R.id.g5, R.id.h5,
            R.id.a6, R.id.b6, R.id.c6, R.id.d6, R.id.e6, R.id.f6, R.id.g6, R.id.h6,
            R.id.a7, R.id.b7, R.id.c7, R.id.d7, R.id.e7, R.id.f7, R.id.g7, R.id.h7,
            R.id.a8, R.id.b8, R.id.c8, R.id.d8, R.id.e8, R.id.f8, R.id.g8, R.id.h8
    };

    // squares.get(rank).get(file)
    public List<List<PlacedPiece>> squares = new ArrayList<>();

    public boolean whiteKingsideCastling = false;
    public boolean whiteQueensideCastling = false;
    public boolean blackKingsideCastling = false;
    public boolean blackQueensideCastling = false;
    // the castling rights before each move, given back when it is taken back
    private final ArrayDeque<boolean[]> rightsBefore = new ArrayDeque<>();

    // full-move number, and the number of the half-move to be played (1 at the start)
    public int moveNumber = 1;
    public int plyCount = 1;

    int halfMoveClock = 0;
    int clockPly = 1;   // the plyCount the half-move clock was last set at
    Side turn = Side.WHITE;

    public Board() {
        for (int rank = 0; rank < 8; rank++) {
            List<PlacedPiece> row = new ArrayList<>();
            for (int file = 0; file < 8; file++) {
                row.add(new PlacedPiece(new Square(rank, file)));
            }
            squares.add(row);
        }
    }

    public static Side opposite(Side s) {
        return (s == Side.WHITE) ? Side.BLACK : Side.WHITE;
    }

    public static Square parseSquare(String name) {
        return new Square(name.charAt(1) - '1', name.charAt(0) - 'a');
    }

    public static Square squareFromName(String name) {
        return parseSquare(name);
    }

    public Board getBoard() {
        return this;
    }

    public Side getSideToMove() {
        return turn;
    }

    public Side getTurn() {
        return turn;
    }

    public Side getSide() {
        return turn;
    }

    public boolean isBlackToMove() {
        return turn == Side.BLACK;
    }

    public int getMoveNumber() {
        return moveNumber;
    }

    public Square squareAt(String name) {
        return parseSquare(name);
    }

    public Square getSquare(String name) {
        return parseSquare(name);
    }

    public Square getSquareByName(String name) {
        return parseSquare(name);
    }

    public boolean isOnBoard(Square s) {
        return s.rank >= 0 && s.rank < 8 && s.file >= 0 && s.file < 8;
    }

    public PlacedPiece placedAt(Square s) {
        if (!isOnBoard(s)) return null;
        return squares.get(s.rank).get(s.file);
    }

    public PlacedPiece getPlacedPiece(Square s) {
        return placedAt(s);
    }

    public Piece pieceAt(Square s) {
        PlacedPiece pp = placedAt(s);
        return pp == null ? null : pp.getPiece();
    }

    public Piece getPieceAt(Square s) {
        return pieceAt(s);
    }

    public Piece getPieceAt(String name) {
        return pieceAt(parseSquare(name));
    }

    public boolean isOccupied(Square s) {
        return pieceAt(s) != null;
    }

    public boolean isOccupiedBy(Square s, Side side) {
        Piece p = pieceAt(s);
        return p != null && p.color == side;
    }

    public List<PlacedPiece> piecesOf(PieceType type, Side side) {
        List<PlacedPiece> out = new ArrayList<>();
        for (List<PlacedPiece> row : squares) {
            for (PlacedPiece pp : row) {
                Piece p = pp.getPiece();
                if (p != null && p.type == type && p.color == side) out.add(pp);
            }
        }
        return out;
    }

    public List<List<PlacedPiece>> getSquares() {
        return squares;
    }

    // a fresh id for a piece's image view
    public int nextViewId() {
        return View.generateViewId();
    }

    public void loadFen(String fen) {
        String[] parts = fen.trim().split("\\s+");
        String[] rows = parts[0].split("/");
        for (int i = 0; i < 8; i++) {
            List<PlacedPiece> row = squares.get(7 - i);
            int file = 0;
            for (char c : rows[i].toCharArray()) {
                if (Character.isDigit(c)) {
                    for (int n = c - '0'; n > 0; n--) row.get(file++).setPiece(null);
                } else {
                    row.get(file++).setPiece(Piece.fromSymbol(String.valueOf(c)));
                }
            }
        }
        turn = (parts.length > 1 && parts[1].equals("b")) ? Side.BLACK : Side.WHITE;
        String castling = parts.length > 2 ? parts[2] : "-";
        whiteKingsideCastling = castling.contains("K");
        whiteQueensideCastling = castling.contains("Q");
        blackKingsideCastling = castling.contains("k");
        blackQueensideCastling = castling.contains("q");
        halfMoveClock = parts.length > 4 ? Integer.parseInt(parts[4]) : 0;
        moveNumber = parts.length > 5 ? Integer.parseInt(parts[5]) : 1;
        plyCount = 2 * (moveNumber - 1) + (turn == Side.BLACK ? 2 : 1);
        clockPly = plyCount;
    }

    // the FEN, with the counters when full; the en passant square comes from the history's current move
    public String toFen(MoveHistory history, boolean full) {
        StringBuilder sb = new StringBuilder();
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (PlacedPiece pp : squares.get(rank)) {
                Piece p = pp.getPiece();
                if (p == null) {
                    empty++;
                } else {
                    if (empty > 0) sb.append(empty);
                    empty = 0;
                    sb.append(p.toFenSymbol());
                }
            }
            if (empty > 0) sb.append(empty);
            if (rank > 0) sb.append('/');
        }
        sb.append(turn == Side.WHITE ? " w " : " b ");
        String castling = (whiteKingsideCastling ? "K" : "") + (whiteQueensideCastling ? "Q" : "")
                + (blackKingsideCastling ? "k" : "") + (blackQueensideCastling ? "q" : "");
        sb.append(castling.isEmpty() ? "-" : castling);
        ChessMove last = history.getCurrent();
        sb.append(' ').append(last == null ? "-" : last.enPassantTarget());
        if (full) sb.append(' ').append(halfMoveClock(history)).append(' ').append(moveNumber);
        return sb.toString();
    }

    // the board's own count holds up to its last loadFen/applyMove/revertMove; the moves passed on since
    // (nextTurn) are the history's last ones: each capture or pawn move sets the clock to 0, any other adds one
    private int halfMoveClock(MoveHistory history) {
        int clock = halfMoveClock;
        for (int i = Math.max(0, history.index + 1 - (plyCount - clockPly)); i <= history.index; i++) {
            ChessMove m = history.moves.get(i);
            clock = (m.getCaptured() != null || m.getPiece() != null && m.getPiece().isPawn()) ? 0 : clock + 1;
        }
        return clock;
    }

    // the position without the counters, for repetition
    public String getPositionKey(MoveHistory history) {
        return toFen(history, false);
    }

    public Board copy() {
        Board b = new Board();
        for (int rank = 0; rank < 8; rank++) {
            for (int file = 0; file < 8; file++) {
                b.squares.get(rank).set(file, squares.get(rank).get(file).copy());
            }
        }
        b.whiteKingsideCastling = whiteKingsideCastling;
        b.whiteQueensideCastling = whiteQueensideCastling;
        b.blackKingsideCastling = blackKingsideCastling;
        b.blackQueensideCastling = blackQueensideCastling;
        b.moveNumber = moveNumber;
        b.plyCount = plyCount;
        b.halfMoveClock = halfMoveClock;
        b.clockPly = clockPly;
        b.turn = turn;
        return b;
    }

    // Plays the move's piece from -> to with the castling rook, the pawn taken en passant and the
    // promotion. When the board controller has already taken the piece off its square, only the
    // turn, counters and castling rights are brought up to date: the controller moves the rest.
    public void applyMove(ChessMove move) {
        Square from = move.getFrom();
        Square to = move.getTo();
        Piece piece = move.getPiece() != null ? move.getPiece() : pieceAt(from);
        if (pieceAt(from) != null) {
            if (move.isCastlingMove() && pieceAt(move.rookSourceSquare()) != null) {
                placedAt(move.rookTargetSquare()).setPiece(pieceAt(move.rookSourceSquare()));
                placedAt(move.rookSourceSquare()).setPiece(null);
            }
            if (move.isEnPassant()) {
                placedAt(move.enPassantCaptureSquare()).setPiece(null);
            }
            placedAt(to).setPiece(move.getPromotion() != null ? move.getPromotion() : piece);
            placedAt(from).setPiece(null);
        }
        if (piece == null) {
            turn = opposite(turn);
            return;
        }
        halfMoveClock = (piece.isPawn() || move.getCaptured() != null) ? 0 : halfMoveClock + 1;
        if (piece.isBlack()) moveNumber++;
        clockPly = ++plyCount;
        turn = opposite(piece.getColor());
        dropCastlingRights();
    }

    // Takes the move back on the squares (the captured piece returns); the side to move stays.
    public void revertMove(ChessMove move) {
        Piece piece = move.getPiece();
        Square from = move.getFrom();
        Square to = move.getTo();
        placedAt(from).setPiece(move.isPromoting() ? new Piece(piece.getColor(), PieceType.PAWN) : piece);
        if (move.isEnPassant()) {
            placedAt(to).setPiece(null);
            placedAt(move.enPassantCaptureSquare()).setPiece(new Piece(opposite(piece.getColor()), PieceType.PAWN));
        } else {
            placedAt(to).setPiece(move.getCaptured());
        }
        if (move.isCastlingMove() && pieceAt(move.rookTargetSquare()) != null) {
            placedAt(move.rookSourceSquare()).setPiece(pieceAt(move.rookTargetSquare()));
            placedAt(move.rookTargetSquare()).setPiece(null);
        }
        if (halfMoveClock > 0) halfMoveClock--;
        if (piece.isBlack()) moveNumber--;
        clockPly = --plyCount;
        restoreCastlingRights();
    }

    // the pieces were moved on the squares already: pass the turn on
    public void nextTurn() {
        turn = opposite(turn);
        if (turn == Side.WHITE) moveNumber++;
        plyCount++;
        dropCastlingRights();
    }

    // the move was taken back on the squares already: give the turn back
    public void previousTurn() {
        if (turn == Side.WHITE) moveNumber--;
        turn = opposite(turn);
        plyCount--;
        restoreCastlingRights();
    }

    public void redoMove() {
        nextTurn();
    }

    public void undoMove() {
        previousTurn();
    }

    public void undoLastMove() {
        previousTurn();
    }

    // a right is gone once its king or rook has left its start square
    private void dropCastlingRights() {
        rightsBefore.push(new boolean[]{whiteKingsideCastling, whiteQueensideCastling, blackKingsideCastling, blackQueensideCastling});
        boolean whiteKing = isHome("e1", PieceType.KING, Side.WHITE);
        boolean blackKing = isHome("e8", PieceType.KING, Side.BLACK);
        whiteKingsideCastling &= whiteKing && isHome("h1", PieceType.ROOK, Side.WHITE);
        whiteQueensideCastling &= whiteKing && isHome("a1", PieceType.ROOK, Side.WHITE);
        blackKingsideCastling &= blackKing && isHome("h8", PieceType.ROOK, Side.BLACK);
        blackQueensideCastling &= blackKing && isHome("a8", PieceType.ROOK, Side.BLACK);
    }

    private boolean isHome(String square, PieceType type, Side side) {
        Piece p = getPieceAt(square);
        return p != null && p.type == type && p.color == side;
    }

    private void restoreCastlingRights() {
        if (rightsBefore.isEmpty()) return;
        boolean[] rights = rightsBefore.pop();
        whiteKingsideCastling = rights[0];
        whiteQueensideCastling = rights[1];
        blackKingsideCastling = rights[2];
        blackQueensideCastling = rights[3];
    }
}
