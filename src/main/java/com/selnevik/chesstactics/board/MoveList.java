/*
 * Collects chess moves in insertion order, creating the list only on the first addMove.
 */
package com.selnevik.chesstactics.board;

import java.util.ArrayList;
import java.util.List;

public class MoveList {

    /**
     * Starts at -1 and rises with each addMove, so it equals the position of the last added move.
     */
    int index = -1;
    List<ChessMove> moves;

    public MoveList(ChessMove firstMove) {
        if (firstMove != null) {
            addMove(firstMove);
        }
    }

    public ChessMove getFirst(){
        ChessMove ret = null;
        if(moves == null) {
            ret = null;
        }else if(moves.size() < 1){
            ret =null;
        }else{
            ret = moves.get(0);
        }
        return ret;
    }

    public void addMove(ChessMove m) {
        if (moves == null) {
            moves = new ArrayList<ChessMove>();
        }
        moves.add(m);
        index++;
    }
}
