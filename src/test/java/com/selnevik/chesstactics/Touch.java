package com.selnevik.chesstactics;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: touches a view as a finger does and lets the main looper run. */
public class Touch {

    /** A finger on the view's centre on screen, once it is drawn: the window (its decor view) takes the touch. */
    public static void tap(View view) {
        idle(100);
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("not on screen: " + view);
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    public static void tapSquare(Main main, String square) {
        tap(main.findViewById(main.getResources().getIdentifier(square, "id", main.getPackageName())));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of a menu entry: the first TextView inside it. */
    public static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    public static List<String> entries(ViewGroup menu) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            entries.add(text(menu.getChildAt(i)));
        }
        return entries;
    }

    /** Taps the menu entry with that text. */
    public static void tapEntry(ViewGroup menu, String entry) {
        tap(menu.getChildAt(entries(menu).indexOf(entry)));
    }
}
