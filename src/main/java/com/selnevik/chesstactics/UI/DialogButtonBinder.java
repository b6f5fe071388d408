/*
 * Wires the OK and Cancel buttons of an inflated dialog layout to callbacks, styling each with the
 * dialog button drawable and hint text color and giving it a pressed-state touch listener. A null
 * callback hides its button, and a button missing from the layout is skipped. All work happens in
 * the constructor, so the instance holds no state.
 */
package com.selnevik.chesstactics.UI;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selnevik.chesstactics.Helpers.DialogStyles;
import com.selnevik.chesstactics.R;

public class DialogButtonBinder {
    public DialogButtonBinder(Context context, View dialogView, Callback onPositiveButton, Callback onNegativeButton) {
        TextView btnOK = (TextView) dialogView.findViewById(R.id.btnOK);
        TextView btnCancel = (TextView) dialogView.findViewById(R.id.btnCancel);

        int btnRes = DialogStyles.getButtonDrawable();
        int hintColor = DialogStyles.getHintColor();

        if (btnOK != null) {
            if (onPositiveButton != null) {
                btnOK.setTextColor(hintColor);
                btnOK.setBackgroundResource(btnRes);
                // The click argument is null, so onPositiveButton receives null; a touch that
                // moves beyond DEFAULT_SLOP on either axis does not fire it.
                PressableTouchListener ptl = new PressableTouchListener(onPositiveButton,
                        null,
                        btnRes, R.drawable.bg_shape_okcancel_newlight_pressed, PressableTouchListener.DEFAULT_SLOP);
                btnOK.setOnTouchListener(ptl);
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
                btnOK.setVisibility(View.GONE);
            }
        }

        if (btnCancel != null) {
            if (onNegativeButton != null) {
                btnCancel.setTextColor(hintColor);
                btnCancel.setBackgroundResource(btnRes);
                PressableTouchListener ptl2 = new PressableTouchListener(onNegativeButton,
                        null,
                        btnRes, R.drawable.bg_shape_okcancel_newlight_pressed, PressableTouchListener.DEFAULT_SLOP);
                btnCancel.setOnTouchListener(ptl2);
            } else {
                btnCancel.setVisibility(View.GONE);
            }
        }
    }
}
