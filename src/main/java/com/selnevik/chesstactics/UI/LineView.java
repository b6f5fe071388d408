/*
 * View that draws one straight line inside its own bounds between two endpoints given in another
 * coordinate space. onDraw shifts the segment so its bounding box starts at local (0,0). It then
 * picks which corners to join from whether the left endpoint lies above or below the right one.
 * The paint is built from strokeWidth and color, so they must be set before initPaint runs.
 */
package com.selnevik.chesstactics.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LineView extends View {

    Paint paint;

    int strokeWidth = 6;
    int color = Color.rgb(235, 133, 96);

    int startX;
    int endX;
    int startY;
    int endY;

    public LineView(Context context) {
        super(context);
        initPaint();
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);
        paint.setAntiAlias(true);
    }

    public LineView(Context context, int startX, int startY, int endX, int endY, int strokeWidth, int color) {
        super(context);

        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;

        this.strokeWidth = strokeWidth;
        this.color = color;

        initPaint();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // Width and height of the segment's bounding box; the line is drawn across this box from
        // local (0,0).
        int xWeight   = Math.abs(( startX - endX  ));
        int yWeight   = Math.abs(( startY - endY  ));

        int start1X = 0;
        int start1Y = 0;
        int end1X   = 0;
        int end1Y   = 0;

        // y of the left endpoint: the end point when startX > endX, otherwise the start point.
        int tmpStartStartY = 0;
        if (startX > endX)
            tmpStartStartY = endY;
        else
            tmpStartStartY = startY;

        // y of the right endpoint, chosen by the opposite test, so equal x takes startY for the
        // left and endY for the right.
        int tmpEndStartY = 0;
        if (startX <= endX)
            tmpEndStartY = endY;
        else
            tmpEndStartY = startY;


        // A left endpoint lower on screen means the line rises to the right. Example: start
        // (10,50) and end (40,20) give a line from (0,30) to (30,0).
        if (tmpStartStartY - tmpEndStartY > 0) {
            start1Y = yWeight;
            end1Y = 0;
        } else {
            start1Y = 0;
            end1Y = yWeight;
        }

        if (xWeight == 0) {
            // A vertical line is placed half the stroke width in from the edge so the whole stroke
            // width lies inside the view; the horizontal case below does the same on y.
            start1X = strokeWidth / 2;
            end1X   = strokeWidth / 2;
        } else {
            start1X = 0;
            end1X   = xWeight;
        }

        if (yWeight == 0) {
            start1Y = strokeWidth / 2;
            end1Y   = strokeWidth / 2;
        }

        canvas.drawLine(start1X, start1Y, end1X, end1Y, paint);

    }
}
