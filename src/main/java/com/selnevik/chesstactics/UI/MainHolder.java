/*
 * Layout that turns finger drags into swipe callbacks. onInterceptTouchEvent records the down
 * event and takes the gesture away from children once the horizontal drag passes four times the
 * touch slop. onTouchEvent then compares the current position with that down event and fires at
 * most one swipe per gesture on the listener, tracked by the handled flag. setOnCrossListener must
 * be called before a swipe can be reported.
 */
package com.selnevik.chesstactics.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.selnevik.chesstactics.Helpers.DeviceUtils;

public class MainHolder extends RelativeLayout {

    /**
     * Stays 1.0 here; it scales the swipe distance threshold.
     */
    private static float screenScale = 1.0f;

    protected MotionEvent downEvent = null;

    private ViewEventListener crossListener;



    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // obtain copies the event because the framework reuses the MotionEvent passed in,
                // so the stored start point stays valid for the rest of the gesture.
                downEvent = MotionEvent.obtain(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                float xDiff = Math.abs(event.getX() - downEvent.getX());
                // Returning true steals the rest of the gesture from children, and later events go
                // to onTouchEvent.
                if (xDiff > ViewConfiguration.getTouchSlop()*4) {

                    Log.d("TaskListHolder", "onInterceptTouchEvent ON CROSS");
                    return true;

                }

                break;
            }
            // Up, cancel and other actions pass through without touching the handled flag.
            default:
                return false;

        }

        // A down or a still-small move clears handled, so a new gesture can fire its own swipe.
        handled = false;
        return false;
    }


    public void setScreenScale(float scale) {
    }

    boolean handled = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        // Minimum travel along the dominant axis for a swipe to count.
        float dp = DeviceUtils.scaleInt(screenScale, 150);

        float yDiff = 0;
        float xDiff = 0;

        xDiff = (event.getX() - downEvent.getX());
        yDiff = (event.getY() - downEvent.getY());

        boolean bigDiffX = Math.abs( xDiff) > dp;
        boolean bigDiffY = Math.abs( yDiff) > dp;

        boolean hDiffLeft = xDiff < 0;
        boolean hDiffRight = xDiff > 0;
        boolean vDiffDown = yDiff > 0;
        boolean vDiffUp = yDiff < 0;

        // Float division: with xDiff 0 the ratio is infinite and the drag counts as vertical, and
        // with both 0 the result is NaN and neither direction is set. Example: xDiff -200, yDiff
        // 50 gives ratio 4, horizontal, and onSwipeLeft fires if 200 exceeds the threshold.
        boolean directionV      = Math.abs(yDiff / xDiff) > 1;
        boolean directionH      = Math.abs(xDiff / yDiff) > 1;

        if(!handled) {

            if (directionH && bigDiffX) {

                if (hDiffRight) {
                    crossListener.onSwipeRight(this);
                } else if (hDiffLeft) {
                    crossListener.onSwipeLeft(this);
                } else {
                    return false;
                }

            } else if (directionV && bigDiffY) {
                if (vDiffUp) {
                    crossListener.onSwipeUp(this);
                } else if (vDiffDown) {
                    crossListener.onSwipeDown(this);
                } else {
                    return false;
                }
            } else {
                return false;
            }
            // Marks the gesture as consumed so later move events of the same drag report nothing.
            handled = true;
            return true;
        } else {
            return false;
        }
    }

    public void setOnCrossListener(ViewEventListener listener) {
        crossListener = listener;
    }


    public MainHolder(Context context) {
        super(context);
    }

    public MainHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
