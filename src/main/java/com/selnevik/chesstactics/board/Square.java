/*
 * Holds a board coordinate as zero-based rank and file and renders it in algebraic notation, where
 * file 0 to 7 becomes a to h and rank 0 becomes 1.
 */
package com.selnevik.chesstactics.board;

public class Square {

    public int rank = 0;
    public int file = 0;

    public Square() {

    }

    public Square(int rank, int file) {
        this.rank = rank;
        this.file = file;
    }

    public boolean sameFile(Square other) {
        return file == other.file;
    }

    public boolean sameRank(Square other) {
        return rank == other.rank;
    }

    /**
     * Files outside 0 to 7 also return "a".
     */
    public String fileLetter() {
        if (file == 0) return "a";
        if (file == 1) return "b";
        if (file == 2) return "c";
        if (file == 3) return "d";
        if (file == 4) return "e";
        if (file == 5) return "f";
        if (file == 6) return "g";
        if (file == 7) return "h";
        return "a";
    }

    public String rankNumber() {
        // Example: rank 3 with file 4 reads as e4.
        return Integer.toString(rank + 1);
    }

    public boolean isSamePosition(Square square) {
        return square.file == file && square.rank == rank;
    }
}
