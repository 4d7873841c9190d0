/*
 * Stand-in for MultiWaveHeader (com.scwang.wave), which no registry here serves: a view that draws
 * two translucent waves along its bottom, moving from start() until stop().
 */
package com.scwang.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class MultiWaveHeader extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mRunning;
    private long mStartedAt;
    private float mPhase;

    public MultiWaveHeader(Context context, AttributeSet attrs) {
        // The attrs are not read, so this stub always draws the same two translucent white waves,
        // unlike the library, which takes its waves and colors from XML attributes.
        super(context, attrs);
        mPaint.setColor(0x55FFFFFF);
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            mStartedAt = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        }
    }

    public void stop() {
        if (mRunning) {
            mPhase += (SystemClock.uptimeMillis() - mStartedAt) / 1000f;
            mRunning = false;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float phase = mRunning ? mPhase + (SystemClock.uptimeMillis() - mStartedAt) / 1000f : mPhase;
        int width = getWidth();
        int height = getHeight();
        for (int wave = 1; wave <= 2; wave++) {
            mPath.reset();
            mPath.moveTo(0, height);
            for (int x = 0; x <= width; x += 8) {
                double angle = 2 * Math.PI * (x / (float) Math.max(width, 1) + phase * wave / 4f);
                mPath.lineTo(x, (float) (height * (0.5 + 0.25 * Math.sin(angle * wave))));
            }
            mPath.lineTo(width, height);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
        if (mRunning) {
            postInvalidateOnAnimation();
        }
    }
}
