/*
 * Focuses an EditText and shows the soft keyboard after a delay posted on the view itself;
 * showKeyboard uses a fixed 60 ms delay.
 */
package com.selnevik.chesstactics.UI;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
    public static void showKeyboard(Activity activity, EditText input) {
        KeyboardUtils.showKeyboardDelayed(activity, input, 60);
    }

    /**
     * delayMilis is passed to View.postDelayed, so the runnable runs on the UI thread.
     */
    public static void showKeyboardDelayed(final Activity activity, final EditText input, int delayMilis) {
        input.requestFocus();
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        }, delayMilis);
    }
}
