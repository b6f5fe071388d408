/*
 * Custom view that draws a line chart of a float series: horizontal grid lines with value labels,
 * then a smoothed curve through the points. setChartData copies the values and invalidates. onDraw
 * takes the series min and max, and drawAxis and drawCurve both map values to pixels through xOf
 * and yOf, sharing one Paint. The value axis runs from 200 below the minimum at the content bottom
 * to the maximum at the content top.
 */
package com.selnevik.chesstactics.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class LineChartView extends View {

    /**
     * Step multipliers tried at each power of ten, giving 1, 2, 5, 10, 20, 50, 100 and so on.
     */
    private static final int[] STEPS = new int[] { 1, 2, 5 };

    /**
     * Empty until setChartData is called, so a draw before then shows only grid lines.
     */
    private float[] m_data = new float[0];

    private Paint m_paint = new Paint();

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each segment i to i+1 is a cubic Bézier whose control points are offset by 0.15 times the
     * chord between neighbours i-1 and i+2, giving a Catmull-Rom-style smooth curve; clampIndex
     * repeats the end points where neighbours run past the array.
     */
    private Path buildPath(float minValue, float maxValue) {
        Path p = new Path();

        float f1 = 0.15F;
        // Needs at least one value; onDraw calls drawCurve only when the array is non-empty.
        p.moveTo(xOf(0), yOf(m_data[0], minValue, maxValue));
        for(int i = 0; i < m_data.length - 1; ++i) {
            float x1 = xOf(i);
            float y1 = yOf(m_data[i], minValue, maxValue);
            float x2 = xOf(1 + i);
            float y2 = yOf(m_data[clampIndex(1 + i)], minValue, maxValue);
            float x0 = xOf(clampIndex(i - 1));
            float y0 = yOf(m_data[clampIndex(i - 1)], minValue, maxValue);
            float x3 = xOf(clampIndex(i + 2));
            float y3 = yOf(m_data[clampIndex(i + 2)], minValue, maxValue);
            p.cubicTo(
                    x1 + f1*(x2 - x0), y1 + f1*(y2-y0),
                    x2 - f1*(x3-x1), y2 - f1*(y3-y1),
                    x2, y2);
        }
        return p;
    }

    private void drawAxis(Canvas canvas, float minValue, float maxValue) {
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(Color.GRAY);
        m_paint.setTextAlign(Paint.Align.LEFT);
        m_paint.setTextSize(28);
        m_paint.setStrokeWidth(1);
        // The grid extends 200 beyond both ends of the data. Example: min 1200, max 1500 gives
        // startY 1000, endY 1700, step 100, and lines at 1000, 1100, up to 1700.
        int margin = 200;
        int startY = (int) (minValue - margin);
        int endY = (int) (maxValue + margin);
        int step = computeStep(startY, endY);
        for(int y = ceilToHundred(startY); y <= ceilToHundred(endY); y += step) {
            final int yPos = (int) yOf(y, minValue, maxValue);

            // Antialiasing is off for the one-pixel lines so they stay crisp, then back on for the
            // label text.
            m_paint.setAntiAlias(false);
            canvas.drawLine(0, yPos, getWidth(), yPos, m_paint);
            m_paint.setAntiAlias(true);
            // Labels sit 2 pixels above their line, at the left padding.
            canvas.drawText(String.valueOf(y), getPaddingLeft(), yPos - 2, m_paint);
        }
    }

    private void drawCurve(Canvas canvas, float minValue, float maxValue) {
        final int shadowDx = 2;
        final int shadowDy = 2;
        final int shadowRadius = 4;
        final int shadowColor = 0x81000000;
        Path p = buildPath(minValue, maxValue);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(4);
        m_paint.setColor(0xff33b5e5);
        m_paint.setAntiAlias(true);
        m_paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        canvas.drawPath(p, m_paint);
        // Clears the shadow on the shared Paint so the next frame's axis lines and labels are
        // drawn without it.
        m_paint.setShadowLayer(0, 0, 0, 0);
    }

    /**
     * Walks 1, 2, 5, 10, 20, 50 and so on, returning the first step that splits the span into 3 to
     * 8 parts. For span 700, steps up to 50 give 14 or more parts, and 100 gives 7, so the step is
     * 100.
     */
    private int computeStep(float startY, float endY) {
        long newStep = 1;
        for(int i = 0;;) {
            long curStep = newStep * STEPS[i];
            int stepCount = (int) Math.ceil((endY - startY)/curStep);
            if(++i == STEPS.length) {
                i = 0;
                newStep *= 10;
            }
            if(stepCount >= 3 && stepCount <= 8) {
                return (int) curStep;
            }
        }
    }

    /**
     * Rounds up to a multiple of 100 for non-negative input: 1001 gives 1100, and 1000 stays 1000.
     */
    private int ceilToHundred(int i) {
        return ((i + 99) / 100) * 100;
    }

    /**
     * Keeps neighbour indices inside the array, so buildPath reuses the first or last point when
     * i-1 or i+2 runs off either end.
     */
    private int clampIndex(int i) {
        if(i > m_data.length - 1) {
            return m_data.length - 1;
        }
        if(i < 0) {
            return 0;
        }
        return i;
    }

    private float maxOf(float[] v) {
        if(v.length == 0) {
            return 0.0f;
        }
        float result = v[0];
        for(int i = 1; i < v.length; ++i) {
            if(v[i] > result) {
                result = v[i];
            }
        }
        return result;
    }

    private float minOf(float[] v) {
        if(v.length == 0) {
            return 0.0f;
        }
        float result = v[0];
        for(int i = 1; i < v.length; ++i) {
            if(v[i] < result) {
                result = v[i];
            }
        }
        return result;
    }

    /**
     * Spreads indices evenly across the content width: index 0 sits at the left padding and the
     * last index at the right edge of the content.
     */
    private float xOf(float i) {
        final int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + i / (m_data.length - 1) * contentWidth;
    }

    /**
     * Maps minValue-200 to the content bottom and maxValue to the content top. Example: with min
     * 1200 and max 1500, the value 1450 lands 450/500 = 90% of the way up.
     */
    private float yOf(float v, float minValue, float maxValue) {
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float value = minValue - 200;
        return getPaddingTop() + contentHeight - (v - value) / (maxValue - value) * contentHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float maxValue = maxOf(m_data);
        float minValue = minOf(m_data);
        drawAxis(canvas, minValue, maxValue);
        // no curve before the data is set
        if (m_data.length > 0) {
            drawCurve(canvas, minValue, maxValue);
        }
    }

    public void setChartData(float[] data) {
        // Copies the array so later changes by the caller don't alter what is drawn; invalidate
        // schedules onDraw.
        m_data = data.clone();
        invalidate();
    }
}
