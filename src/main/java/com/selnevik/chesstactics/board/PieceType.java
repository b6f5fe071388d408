/*
 * Lists the six chess piece types used by Piece.
 */
package com.selnevik.chesstactics.board;

public enum PieceType {
    KING, QUEEN, ROOK, BISHOP, KNIGHT, PAWN
}
