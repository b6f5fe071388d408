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
        AnimationEndListener owner = listener;
        owner.board.addPieceView(owner.target, owner.movedPiece);
        this.listener.board.chessboardLayout.removeView(view);
    }
}
