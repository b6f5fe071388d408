/*
 * Thread body started by DelayedPlay; it calls the shared SoundPlayer's play with DelayedPlay's
 * stored effect.
 */
package com.selnevik.chesstactics.Helpers;

class PlayTask implements Runnable {

    final DelayedPlay delayedPlay;

    PlayTask(DelayedPlay delayedPlay) {
        this.delayedPlay = delayedPlay;
    }

    @Override
    public void run() {
        delayedPlay.soundPlayer.play(delayedPlay.effect);
    }
}
