/*
 * Static lookups for dialog styling: two drawable resource ids and one color, which the text and
 * hint colors reuse.
 */
package com.selnevik.chesstactics.Helpers;

import com.selnevik.chesstactics.R;

public class DialogStyles {

    public static int getButtonDrawable() {
        return R.drawable.bg_shape_dialog_button_light2;
    }

    public static int getDialogDrawable() {
        return R.drawable.gradient_dialog_newlight;
    }


    public static int getDialogColor() {
        // Parsing the hex digits gives only the RGB part; adding 0xff000000 sets full alpha, so
        // the result is an opaque ARGB int.
        return Integer.parseInt("5a5a5a", 16) + 0xff000000;
    }

    public static int getTextColor() {
        return getDialogColor();
    }

    public static int getHintColor() {
        return getDialogColor();
    }

}
