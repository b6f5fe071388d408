/*
 * Variant of PressableTouchListener for ImageView targets that swaps the image resource instead of
 * the background. A press shows pressedRes, and dragging past slop reverts to normalRes and
 * declines the gesture. A release within slop plays a click and calls the click callback.
 */
package com.selnevik.chesstactics.UI;

import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

public class ImageTouchListener extends PressableTouchListener {
    /**
     * Uses the three-argument parent constructor, so slop is DEFAULT_SLOP and clickArg stays null.
     */
    public ImageTouchListener(Callback onclick, int normal_res, int pressed_res) {
        super(onclick, normal_res, pressed_res);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView iv = (ImageView) view;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            iv.setImageResource(pressedRes);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int diffX = (int) Math.abs(downX - event.getX());
            int diffY = (int) Math.abs(downY - event.getY());
            if (diffX > slop || diffY > slop) {
                iv.setImageResource(normalRes);
                return false;
            }
            iv.setImageResource(pressedRes);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int diffX = (int) Math.abs(downX - event.getX());
            int diffY = (int) Math.abs(downY - event.getY());
            if (diffX <= slop && diffY <= slop) {
                iv.setImageResource(normalRes);
                iv.playSoundEffect(SoundEffectConstants.CLICK);
                clickListener.accept(clickArg);
            }
        } else {
            iv.setImageResource(normalRes);
            return false;
        }
        return consumeTouch;
    }
}
