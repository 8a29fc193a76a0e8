/*
 * Seek bar fixed at a maximum of 10 that draws the normal bar and then overlays the ic_progress
 * bitmap on each whole step strictly between zero and the current progress. Every constructor
 * calls init, so the maximum and the bitmap are set before any onDraw.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.ixnetor.speedaas.R;

public class CustomSeekBar extends AppCompatSeekBar {
    Bitmap redBlockBitmap;

    public CustomSeekBar(Context context) {
        super(context);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // getMax() is the divisor for the step spacing in onDraw, so it has to stay above zero.
        setMax(10);
        redBlockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        int w = getWidth() - Utils.dp2px(29.0F);
        int h = getHeight();

        // 计算每一格的间距
        int redBlockWidth = w / getMax();

        // draw a red block at each step below the current progress, vertically centred
        for (int i = 1; i < getProgress(); i++) {
            // Markers start 17dp in and are centred on each step. With a usable width of 1000px,
            // spacing is 100 and progress 4 draws at i = 1, 2 and 3 only.
            int x = Utils.dp2px(17.0F) + i * redBlockWidth - redBlockBitmap.getWidth() / 2;
            int y = (h - redBlockBitmap.getHeight()) / 2;
            canvas.drawBitmap(redBlockBitmap, x, y, null);
        }
    }
}
