/*
 * Plays short sound effects through one MediaPlayer held in a field. play is synchronized and
 * releases the previous player before creating the next, so only the newest effect sounds.
 * playAsync runs play on a fresh thread, and playDelayed posts a DelayedPlay to a Handler created
 * on first use. The enabled flag gates only these two entry points, not play itself.
 */
package com.selnevik.chesstactics.Helpers;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;

import com.selnevik.chesstactics.R;

public class SoundPlayer {

    public enum SoundEffect {
        MOVE,
        SUCCESS, FAIL
    }

    MediaPlayer player;
    Activity activity;
    Handler handler;
    boolean enabled = true;

    public SoundPlayer(Activity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    /**
     * Maps each effect to its raw resource; a null effect matches no branch and yields 0.
     */
    private int getSoundResource(SoundEffect soundEffect) {
        int id = 0;

        if(soundEffect == SoundEffect.MOVE) {
            id = R.raw.move;
        } else  if(soundEffect == SoundEffect.SUCCESS) {
            id = R.raw.chime;
        } else if(soundEffect == SoundEffect.FAIL) {
            id = R.raw.wrong13;
        }

        return id;
    }

    /**
     * Synchronized so threads from playAsync and DelayedPlay can't create and release the shared
     * player at the same time.
     */
    public synchronized void play(SoundEffect soundEffect) {

        try {

            if (player != null) {
                try {
                    player.stop();
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures here, such as create returning null, land in the outer catch and the effect
            // is skipped.
            player = MediaPlayer.create(activity, getSoundResource(soundEffect));
            player.setVolume(1, 1);
            player.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void playAsync(final SoundEffect e) {
        if (!enabled)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                play(e);
            }
        }).start();
    }

    public void playDelayed(final SoundEffect e, int delayMillis) {

        if(!enabled)
            return;

        if(handler == null) {
            // A no-argument Handler binds to the calling thread's Looper, so the first playDelayed
            // must come from a thread that has one, such as the UI thread.
            handler = new Handler();
        }
        DelayedPlay delayedPlay = new DelayedPlay(this, e);
        handler.postDelayed(delayedPlay, delayMillis);
    }

    public void stop() {

        if(player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
