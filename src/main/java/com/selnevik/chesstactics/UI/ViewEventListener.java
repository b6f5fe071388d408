/*
 * Receiver for swipe gestures in four directions, each given the swiped view.
 */
package com.selnevik.chesstactics.UI;

import android.view.View;

public interface ViewEventListener {
    void onSwipeDown(View view);

    void onSwipeLeft(View view);

    void onSwipeRight(View view);

    void onSwipeUp(View view);
}
