package com.selnevik.chesstactics.Helpers;

import android.graphics.Color;

// the HSV value (brightness) of a colour, 0..100
public class ValueScaler {

    private final int alpha;
    private final float[] hsv = new float[3];

    public ValueScaler(int color) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
    }

    public float getValue() {
        return hsv[2] * 100;
    }

    // the same colour with another value
    public int withValue(float value) {
        float[] scaled = hsv.clone();
        scaled[2] = value / 100;
        return Color.HSVToColor(alpha, scaled);
    }
}
