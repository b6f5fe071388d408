/*
 * Runnable that SoundPlayer.playDelayed posts to a Handler; when it fires it starts a new thread
 * whose PlayTask plays the stored effect, so playback never runs on the handler's thread.
 */
package com.selnevik.chesstactics.Helpers;

class DelayedPlay implements Runnable {

    final SoundPlayer soundPlayer;
    final SoundPlayer.SoundEffect effect;

    DelayedPlay(SoundPlayer soundPlayer, SoundPlayer.SoundEffect e) {
        this.soundPlayer = soundPlayer;
        effect = e;
    }


    @Override
    public void run() {

        new Thread(new PlayTask(this)).start();
    }
}
