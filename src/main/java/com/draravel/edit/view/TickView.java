/*
 * Draws a check mark in the theme's accent color as two rounded bars, one horizontal and one
 * vertical, on a canvas rotated 45 degrees. draw reads the shared fields leftStroke, rightStroke
 * and drawingLeft, which init sets to the resting tick and animateTick changes frame by frame.
 * animateTick clears both bars, then runs a 750 ms animation after a 100 ms delay. In that
 * animation the short bar sweeps in, the long bar overshoots, and both settle at their resting
 * lengths. leftStrokeMax is set only in draw, so the animation uses the value from the latest
 * draw.
 */
package com.draravel.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import unnamed.R;

import unnamed.ThemeUtils;

public class TickView extends View {

    public Paint paint;

    // screen density, resolved lazily
    public float density = -1;

    // radius of the rounded corner
    public final float cornerRadius = dp(1.2f);

    // tick stroke width
    public final float strokeWidth = dp(3.0f);

    // left tick
    public float leftStroke;
    public float leftStrokeMax;

    public final float shortLength = dp(15);

    // right tick
    public float rightStroke;
    public final float longLength = dp(25);

    public final float rightMaxLength = longLength + dp(6.7f);

    public boolean drawingLeft;

    public final float innerOffset = dp(3.3f);

    public TickView(Context context) {
        super(context);
        init();
    }

    public TickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // The rotation turns the horizontal left bar and the vertical right bar into the two
        // strokes of a tick.
        canvas.rotate(45, width / 2, height / 2);

        int baseHeight = (int) (height / 1.4);
        int baseWidth = (int) (width / 1.2);

        // Equals the left bar's resting right edge, so a bar growing from x = 0 to this length
        // ends exactly at the corner.
        leftStrokeMax = strokeWidth + (shortLength + baseWidth) / 2 - 1;

        RectF leftRect = new RectF();
        // While drawing left, the bar is anchored at x = 0 and grows rightward; otherwise it is
        // anchored at the corner and shrinks toward it.
        if (drawingLeft) {
            leftRect.left = 0;
            leftRect.right = leftRect.left + leftStroke;
            leftRect.top = (baseHeight + longLength) / 2;
            leftRect.bottom = leftRect.top + strokeWidth;

        } else {
            leftRect.right = (shortLength + baseWidth) / 2 + strokeWidth - 1;
            leftRect.left = leftRect.right - leftStroke;
            leftRect.top = (baseHeight + longLength) / 2;
            leftRect.bottom = leftRect.top + strokeWidth;
        }
        canvas.drawRoundRect(leftRect, cornerRadius, cornerRadius, paint);

        RectF rightRect = new RectF();
        // The right bar is anchored at its bottom, next to the left bar, and grows upward by
        // rightStroke.
        rightRect.bottom = (baseHeight + longLength) / 2 + strokeWidth - 1;
        rightRect.left = (baseWidth + shortLength) / 2;
        rightRect.right = rightRect.left + strokeWidth;
        rightRect.top = rightRect.bottom - rightStroke;

        canvas.drawRoundRect(rightRect, cornerRadius, cornerRadius, paint);

    }

    public float dp(final float value) {
        if (density == -1) {
            density = getResources().getDisplayMetrics().density;
        }
        // The 0.5 offset is added but not truncated; with density 2, dp(15) gives 30.5.
        return 0.5f + density * value;
    }

    public final void init() {
        paint = new Paint();

        // set to accent color
        int accentColor = ThemeUtils.getColor(getContext(), R.attr.colorAccent);
        paint.setColor(accentColor);

        leftStroke = shortLength;
        rightStroke = longLength;
        drawingLeft = false;
    }

    public void animateTick() {
        leftStroke = 0;
        rightStroke = 0;
        invalidate();

        Animation animation = new Animation() {

            @Override
            public void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                double progress = interpolatedTime;
                // From 0.54 to 0.7 the left bar grows from 0 to leftStrokeMax. After 0.65 the
                // right bar starts growing and reaches rightMaxLength at 0.84. Before 0.54 both
                // bars stay at zero length.
                if (progress > .54 && progress <= .7) {
                    drawingLeft = true;
                    leftStroke = leftStrokeMax
                            * ((interpolatedTime - .54f) / .16f);
                    if (progress > .65) {
                        rightStroke = rightMaxLength
                                * ((interpolatedTime - .65f) / .19f);
                    }
                    invalidate();
                } else if (progress > .7 && progress <= .84) {
                    drawingLeft = false;
                    leftStroke = leftStrokeMax * (1 - (interpolatedTime - .7f) / .14f);
                    leftStroke = leftStroke < innerOffset ? innerOffset : leftStroke;
                    rightStroke = rightMaxLength * ((interpolatedTime - .65f) / .19f);

                    invalidate();
                } else if (progress > .84 && interpolatedTime <= 1.0f) {
                    drawingLeft = false;
                    leftStroke = innerOffset + (shortLength - innerOffset) * ((interpolatedTime - .84f) / .16f);
                    rightStroke = longLength + (rightMaxLength - longLength) * (1 - (interpolatedTime - .84f) / .16f);
                    invalidate();
                }
            }
        };
        animation.setDuration(750);
        animation.setStartOffset(100);
        startAnimation(animation);
    }
}
