/*
 * Draws a caption in small gray text above the spinner's normal content. It makes room for the
 * caption by growing the top padding once, at construction.
 */
package com.cyrimex.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * A spinner with a small floating label drawn above its selection. Positions are the adapter's,
 * with no hint item.
 */
public class MaterialSpinner extends AppCompatSpinner {

    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence mFloatingLabelText;

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size is twelve scaled pixels, so the caption follows the font-size setting. That one
        // size sets both the extra top padding and the caption's baseline.
        mLabelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mLabelPaint.setColor(Color.GRAY);
        setPadding(getPaddingLeft(), getPaddingTop() + (int) mLabelPaint.getTextSize(), getPaddingRight(), getPaddingBottom());
    }

    public void setFloatingLabelText(CharSequence text) {
        mFloatingLabelText = text;
        invalidate();
    }

    public CharSequence getFloatingLabelText() {
        return mFloatingLabelText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no text nothing is drawn, but the reserved padding stays.
        if (mFloatingLabelText != null)
            canvas.drawText(mFloatingLabelText.toString(), getPaddingLeft(), mLabelPaint.getTextSize(), mLabelPaint);
    }
}
