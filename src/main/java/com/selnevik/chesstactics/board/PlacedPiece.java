/*
 * Pairs a board square with the piece on it, which stays null until setPiece is called.
 */
package com.selnevik.chesstactics.board;

public class PlacedPiece {

    public Square square;

    public Piece piece;

    public PlacedPiece(Square square) {
        this.square = square;
    }

    public Square getSquare() {
        return square;
    }

    public Square mirroredSquare(){
        Square sq = getSquare();

        // Flipping both coordinates turns the square through the board centre: rank 2, file 5
        // becomes rank 5, file 2.
        int r = 7 - sq.rank;
        int f = 7 - sq.file;

        return new Square(r, f);

    }

    public Piece getPiece() {
        return piece;
    }

    public PlacedPiece copy() {
        // The copy holds the same Square and Piece objects, not duplicates.
        PlacedPiece ret = new PlacedPiece(this.square);
        ret.setPiece(getPiece());
        return ret;
    }

    public void setPiece(Piece piece) {
        this.piece = piece;
    }
}
