package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stand-in for ViewFlow of the android-viewflow library (org.taptwo.android.widget), which no
 * registry here serves. Shows one page of its adapter at a time; a horizontal swipe turns to the
 * next or the previous page, and the CircleFlowIndicator given to it shows which page is up.
 */
public class ViewFlow extends FrameLayout {

    private final int touchSlop;
    private Adapter adapter;
    private CircleFlowIndicator indicator;
    private int position;
    private float downX;

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows the adapter's pages, starting at position. */
    public void setAdapter(Adapter adapter, int position) {
        this.adapter = adapter;
        show(position);
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        this.indicator = indicator;
        if (adapter != null) {
            indicator.setPage(position, adapter.getCount());
        }
    }

    /** Builds the page shown again for the new configuration. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        show(position);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > touchSlop) {
            show(event.getX() < downX ? position + 1 : position - 1);
        }
        return true;
    }

    private void show(int page) {
        if (adapter == null || page < 0 || page >= adapter.getCount()) {
            return;
        }
        position = page;
        removeAllViews();
        addView(adapter.getView(page, null, this));
        if (indicator != null) {
            indicator.setPage(page, adapter.getCount());
        }
    }
}
