/*
 * Represents one chess piece by side and type and maps it to text and images. toSymbol gives the
 * FEN letter for every type except pawn, lowercase for black and uppercase for white, and
 * toFenSymbol adds the pawn letter. fromSymbol parses one letter back into a piece, getDisplayName
 * returns the notation strings held on Main, and getImageResource picks the drawable for the side
 * and type. The viewId field is stored and read through setViewId and getViewId.
 */
package com.selnevik.chesstactics.board;

import com.selnevik.chesstactics.Main;

public class Piece {

    public Side color;
    /**
     * 0 until setViewId assigns a value.
     */
    int viewId = 0;
    public PieceType type;

    public Piece(Side color, PieceType type) {
        this.color = color;
        this.type = type;
    }

    public Side getColor() {
        return color;
    }

    public int getViewId() {
        return viewId;
    }

    /**
     * Pawns match no branch and get an empty string; toFenSymbol supplies their letter.
     */
    public String toSymbol() {
        String pieceSymbol = "";
        if (isKing()) {
            if (color == Side.BLACK) {
                pieceSymbol = "k";
            } else {
                pieceSymbol = "K";
            }
        } else if (isQueen()) {
            if (color == Side.BLACK) {
                pieceSymbol = "q";
            } else {
                pieceSymbol = "Q";
            }
        } else if (isRook()) {
            if (color == Side.BLACK) {
                pieceSymbol = "r";
            } else {
                pieceSymbol = "R";
            }
        } else if (isBishop()) {
            if (color == Side.BLACK) {
                pieceSymbol = "b";
            } else {
                pieceSymbol = "B";
            }
        } else if (isKnight()) {
            if (color == Side.BLACK) {
                pieceSymbol = "n";
            } else {
                pieceSymbol = "N";
            }
        }
        return pieceSymbol;
    }

    /**
     * Each type and side has its own drawable.
     */
    public int getImageResource() {
        if (type == PieceType.BISHOP) {
            if (color == Side.WHITE) {
                return com.selnevik.chesstactics.R.drawable.wb;
            } else {
                return com.selnevik.chesstactics.R.drawable.bb;
            }
        }
        if (type == PieceType.ROOK) {
            if (color == Side.WHITE) {
                return com.selnevik.chesstactics.R.drawable.wr;
            } else {
                return com.selnevik.chesstactics.R.drawable.br;
            }
        }
        if (type == PieceType.KING) {
            if (color == Side.WHITE) {
                return com.selnevik.chesstactics.R.drawable.wk;
            } else {
                return com.selnevik.chesstactics.R.drawable.bk;
            }
        }
        if (type == PieceType.KNIGHT) {
            if (color == Side.WHITE) {
                return com.selnevik.chesstactics.R.drawable.wn;
            } else {
                return com.selnevik.chesstactics.R.drawable.bn;
            }
        }
        if (type == PieceType.QUEEN) {
            if (color == Side.WHITE) {
                return com.selnevik.chesstactics.R.drawable.wq;
            } else {
                return com.selnevik.chesstactics.R.drawable.bq;
            }
        }
        if (type == PieceType.PAWN) {
            if (color == Side.WHITE) {
                return com.selnevik.chesstactics.R.drawable.wp;
            } else {
                return com.selnevik.chesstactics.R.drawable.bp;
            }
        }
        // Reached only when type matches none of the six, for example a null type, and then shows
        // the black pawn image.
        return com.selnevik.chesstactics.R.drawable.bp;
    }

    /**
     * Example: a white pawn gives "P" and a black knight "n".
     */
    public String toFenSymbol() {
        String ret = "";
        if (isPawn()) {
            if (color == Side.BLACK)
                ret = "p";
            else
                ret = "P";
        } else {
            ret = toSymbol();
        }
        return ret;
    }

    /**
     * Each letter is compared case-sensitively; any other non-null string, such as "x" or "Kn",
     * keeps the defaults and yields a black pawn. Example: "Q" gives a white queen. Null input
     * returns null.
     */
    public static Piece fromSymbol(String w) {
        if (w != null) {
            PieceType type = PieceType.PAWN;
            Side color = Side.BLACK;
            if (w.equals("p")) {
                type = PieceType.PAWN;
                color = Side.BLACK;
            }
            if (w.equals("n")) {
                type = PieceType.KNIGHT;
                color = Side.BLACK;
            }
            if (w.equals("r")) {
                type = PieceType.ROOK;
                color = Side.BLACK;
            }
            if (w.equals("q")) {
                type = PieceType.QUEEN;
                color = Side.BLACK;
            }
            if (w.equals("k")) {
                type = PieceType.KING;
                color = Side.BLACK;
            }
            if (w.equals("b")) {
                type = PieceType.BISHOP;
                color = Side.BLACK;
            }

            if (w.equals("P")) {
                type = PieceType.PAWN;
                color = Side.WHITE;
            }
            if (w.equals("Q")) {
                type = PieceType.QUEEN;
                color = Side.WHITE;
            }
            if (w.equals("K")) {
                type = PieceType.KING;
                color = Side.WHITE;
            }
            if (w.equals("N")) {
                type = PieceType.KNIGHT;
                color = Side.WHITE;
            }
            if (w.equals("R")) {
                type = PieceType.ROOK;
                color = Side.WHITE;
            }
            if (w.equals("B")) {
                type = PieceType.BISHOP;
                color = Side.WHITE;
            }

            return new Piece(color, type);
        }
        return null;
    }

    /**
     * Pawns return an empty string, like toSymbol.
     */
    public String getDisplayName() {
        if (isKing()) {
            return Main.kingNotation;
        } else if (isQueen()) {
            return Main.queenNotation;
        } else if (isRook()) {
            return Main.rookNotation;
        } else if (isBishop()) {
            return Main.bishopNotation;
        } else if (isKnight()) {
            return Main.knightNotation;
        }
        return "";
    }

    public boolean isBishop() {
        return type == PieceType.BISHOP;
    }

    public boolean isBlack() {
        return color == Side.BLACK;
    }

    /**
     * With checkColor false only the types must match, so a white and a black rook count as the
     * same kind; a null piece is never the same.
     */
    public boolean isSameKind(Piece piece, boolean checkColor) {
        if (piece == null) return false;
        if (type == piece.type) {
            if (checkColor) {
                return color == piece.color;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public boolean isKing() {
        return type == PieceType.KING;
    }

    public boolean isKnight() {
        return type == PieceType.KNIGHT;
    }

    public boolean isPawn() {
        return type == PieceType.PAWN;
    }

    public boolean isQueen() {
        return type == PieceType.QUEEN;
    }

    public boolean isRook() {
        return type == PieceType.ROOK;
    }

    public boolean isWhite() {
        return color == Side.WHITE;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
