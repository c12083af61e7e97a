package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An avatar: a member's picture is clipped to a circle, a custom drawable (an icon) is drawn as
 * it is; a gray tint shows a member who is not online.
 */
public class CircularImageView extends ImageView {

    private final Path circle = new Path();
    private boolean customDrawable;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomDrawable(boolean customDrawable) {
        this.customDrawable = customDrawable;
        invalidate();
    }

    public void setGrayTint(boolean grayTint) {
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0);
        setColorFilter(grayTint ? new ColorMatrixColorFilter(gray) : null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!customDrawable) {
            circle.reset();
            circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
            canvas.clipPath(circle);
        }
        super.onDraw(canvas);
    }
}
