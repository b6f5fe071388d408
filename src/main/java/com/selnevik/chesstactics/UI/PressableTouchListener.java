/*
 * Touch listener that gives a view a pressed look and treats a short tap as a click. ACTION_DOWN
 * records the start point and shows pressedRes. ACTION_MOVE keeps the view pressed until the
 * finger moves more than slop on either axis. ACTION_UP within slop restores the normal look,
 * plays a click sound and calls clickListener with clickArg. The normal look is either normalRes
 * or, with restoreDrawable, the background saved at press time.
 */
package com.selnevik.chesstactics.UI;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

public class PressableTouchListener implements View.OnTouchListener {
    Callback clickListener;
    /**
     * Optional; no constructor sets it, and when non-null it receives the view on each press.
     */
    Callback pressListener;
    int slop;
    /**
     * Public and non-final; each listener copies it at construction, so changing it affects only
     * listeners created afterwards.
     */
    public static int DEFAULT_SLOP = 30;
    float downX = 0;
    float downY = 0;
    boolean consumeTouch = true; // let event not pass
    int normalRes;
    int pressedRes;
    Object clickArg;
    boolean restoreDrawable = false;
    /**
     * Background captured on ACTION_DOWN; it is used only when restoreDrawable is true.
     */
    Drawable savedBackground;

    /**
     * Sets slop to DEFAULT_SLOP and leaves clickArg null, so clicks deliver null.
     */
    public PressableTouchListener(Callback listener, int normalRes, int pressedRes) {
        this.clickListener = listener;
        this.normalRes = normalRes;
        this.pressedRes = pressedRes;
        this.slop = DEFAULT_SLOP;
        this.consumeTouch = true;
    }

    public PressableTouchListener(Callback onClick, Object clickArg, int normalRes, int pressedRes, int slop) {
        this.clickListener = onClick;
        this.clickArg = clickArg;
        this.normalRes = normalRes;
        this.pressedRes = pressedRes;
        this.slop = slop;
        this.consumeTouch = true;
    }

    public PressableTouchListener(Callback onClick, Object clickArg, boolean restoreDrawable, int normalRes, int pressedRes, int slop) {
        this.clickListener = onClick;
        this.clickArg = clickArg;
        this.restoreDrawable = restoreDrawable;
        this.normalRes = normalRes;
        this.pressedRes = pressedRes;
        this.slop = slop;
        this.consumeTouch = true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = event.getX();
            this.downY = event.getY();
            if (this.restoreDrawable) {
                this.savedBackground = view.getBackground();
            }
            if (pressListener != null) {
                this.pressListener.accept(view);
            }
            view.setBackgroundResource(this.pressedRes);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // moving farther than the slop cancels the press
            int diffX = (int) Math.abs(this.downX - event.getX());
            int diffY = (int) Math.abs(this.downY - event.getY());
            // The test is per axis, not by distance: with slop 30, moving 25 right and 25 down
            // stays pressed, while 31 in one direction cancels.
            if (diffX > this.slop || diffY > this.slop) {
                if (!this.restoreDrawable) {
                    view.setBackgroundResource(this.normalRes);
                } else {
                    view.setBackgroundDrawable(this.savedBackground);
                }
                // Returning false lets the view's own touch handling receive this event.
                return false;
            }
            view.setBackgroundResource(this.pressedRes);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int diffX = (int) Math.abs(this.downX - event.getX());
            int diffY = (int) Math.abs(this.downY - event.getY());
            if (diffX <= this.slop && diffY <= this.slop) {
                if (this.restoreDrawable) {
                    view.setBackgroundDrawable(this.savedBackground);
                } else {
                    view.setBackgroundResource(this.normalRes);
                }
                view.playSoundEffect(SoundEffectConstants.CLICK);
                this.clickListener.accept(this.clickArg);
            }
        } else {
            if (!this.restoreDrawable) {
                view.setBackgroundResource(this.normalRes);
            } else {
                view.setBackgroundDrawable(this.savedBackground);
            }
            return false;
        }
        return this.consumeTouch;
    }
}
