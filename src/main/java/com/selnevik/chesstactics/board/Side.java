/*
 * Names the two sides of a chess game, WHITE and BLACK.
 */
package com.selnevik.chesstactics.board;

public enum Side {
    WHITE,
    BLACK;

}
