package com.selnevik.chesstactics.Helpers;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueScalerTest {

    @Test
    public void changesOnlyTheValue() {
        int color = Color.argb(128, 200, 100, 50);
        ValueScaler scaler = new ValueScaler(color);
        assertEquals(200 / 255f * 100, scaler.getValue(), 0.01f);

        int darker = scaler.withValue(40);
        assertEquals(40, new ValueScaler(darker).getValue(), 0.5f);
        assertEquals(128, Color.alpha(darker));
        float[] before = new float[3];
        float[] after = new float[3];
        Color.colorToHSV(color, before);
        Color.colorToHSV(darker, after);
        assertEquals(before[0], after[0], 1f);
        assertEquals(before[1], after[1], 0.02f);
    }
}
