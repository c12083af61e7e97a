package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for CircleFlowIndicator of the android-viewflow library (org.taptwo.android.widget),
 * which no registry here serves. A row of circles, one per page of its ViewFlow: the page shown
 * is filled, the others are rings.
 */
public class CircleFlowIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int page;
    private int count;

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(radius / 2);
    }

    /** Called by the ViewFlow when it shows another page. */
    void setPage(int page, int count) {
        this.page = page;
        if (count != this.count) {
            this.count = count;
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSize(Math.round((3 * count + 1) * radius), widthSpec),
                resolveSize(Math.round(4 * radius), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = (getWidth() - (3 * count - 1) * radius) / 2 + radius;
        for (int i = 0; i < count; i++, x += 3 * radius) {
            paint.setStyle(i == page ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, getHeight() / 2f, radius - paint.getStrokeWidth() / 2, paint);
        }
    }
}
