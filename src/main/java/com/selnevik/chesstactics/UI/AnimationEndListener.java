/*
 * Finishes a piece-move animation on the chessboard layout. On end it removes the captured piece's
 * view and the animated view and clears the controller's moveInProgress flag. It then either
 * places the promotion piece on the target square, or removes the capture view, animates related
 * moves and places the moved piece. Finally it calls onDone. A cancelled animation only clears the
 * flag and unlocks the board, without calling onDone.
 */
package com.selnevik.chesstactics.UI;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.selnevik.chesstactics.Helpers.DeviceUtils;
import com.selnevik.chesstactics.board.ChessMove;
import com.selnevik.chesstactics.board.Piece;
import com.selnevik.chesstactics.board.PlacedPiece;

class AnimationEndListener implements Animator.AnimatorListener {
    final ChessBoardController board;
    final Piece capturedPiece;
    final View movingView;
    final ChessMove move;
    final PlacedPiece target;
    final Piece movedPiece;
    final boolean delayRemoval;
    final Callback onDone;

    AnimationEndListener(ChessBoardController board, Piece capturedPiece, View movingView, ChessMove move,
                PlacedPiece target, Piece movedPiece,
                boolean delayRemoval, Callback onDone) {
        this.board = board;
        this.capturedPiece = capturedPiece;
        this.movingView = movingView;
        this.move = move;
        this.target = target;
        this.movedPiece = movedPiece;
        this.delayRemoval = delayRemoval;
        this.onDone = onDone;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        DeviceUtils.logOut("onAnimationCancel");
        // Cancellation skips all view cleanup and never calls onDone, so a chain waiting on onDone
        // does not continue from here.
        board.moveInProgress = false;
        board.unlockBoard();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The captured piece's view is looked up by its view id; a null lookup means there is
        // nothing to remove.
        if (capturedPiece != null) {
            View captureView = board.chessboardLayout.findViewById(capturedPiece.getViewId());
            if (captureView != null) {
                board.chessboardLayout.removeView(captureView);
            }
        }
        if (movingView != null) {
            board.chessboardLayout.removeView(movingView);
        }
        board.moveInProgress = false;
        if (move.getPromotion() != null) {
            if (movingView != null) {
                board.chessboardLayout.removeView(movingView);
            }
            board.addPieceView(this.target, this.move.getPromotion());
        } else {
            board.removeCaptureView(move);
            board.animateRelatedMoves(move);
            ImageView iv = board.addPieceView(this.target, this.movedPiece);
            // With delayRemoval, a handler posts a DelayedViewRemoval 1 ms later, which adds
            // another view for the same piece and then removes iv.
            if (delayRemoval) {
                new Handler().postDelayed(new DelayedViewRemoval(this, iv), 1);
            }
        }
        if (onDone != null) {
            onDone.accept(null);
        }
    }
}
