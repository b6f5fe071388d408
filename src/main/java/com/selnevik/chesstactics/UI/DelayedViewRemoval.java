/*
 * Runs after the posted delay: adds a fresh view for the listener's target and movedPiece, then
 * removes the view added earlier, swapping one view for another.
 */
package com.selnevik.chesstactics.UI;

import android.widget.ImageView;

class DelayedViewRemoval implements Runnable {
    final AnimationEndListener listener;
    final ImageView view;

    DelayedViewRemoval(AnimationEndListener listener, ImageView view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        listener.board.addPieceView(listener.target, listener.movedPiece);
        this.listener.board.chessboardLayout.removeView(view);
    }
}
