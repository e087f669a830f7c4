// Stand-in for SwipeRevealLayout (not available here): a FrameLayout whose first child is the
// secondary view, left in place, and whose second child is the main view, slid aside to reveal it.
// The secondary view's layout_gravity (start or end) sets the side it is revealed on.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    interface StateListener {
        void onStateChanged(boolean opened);
    }

    StateListener stateListener;
    private boolean opened;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float downTranslation;
    private boolean dragging;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void open(boolean animation) {
        setOpened(true, animation);
    }

    public void close(boolean animation) {
        setOpened(false, animation);
    }

    private void setOpened(boolean open, boolean animation) {
        boolean changed = opened != open;
        opened = open;
        View main = getMainView();
        if (main != null) {
            main.animate().cancel();
            if (animation) {
                main.animate().translationX(openOffset(open));
            } else {
                main.setTranslationX(openOffset(open));
            }
        }
        if (changed && stateListener != null) {
            stateListener.onStateChanged(open);
        }
    }

    private View getMainView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private float openOffset(boolean open) {
        if (!open) {
            return 0;
        }
        View secondary = getChildAt(0);
        int width = secondary.getWidth();
        // The reveal side comes from whether the secondary view's center lies right of this
        // layout's center. For example, a layout 400 wide whose secondary view spans 300 to 400
        // gives 350 > 200, so the main view slides to -100. The library takes the side from its
        // dragEdge attribute instead.
        return secondary.getLeft() + width / 2 > getWidth() / 2 ? -width : width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View main = getMainView();
        if (main != null && !dragging) {
            main.animate().cancel();
            main.setTranslationX(openOffset(opened));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View main = getMainView();
        if (main == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downTranslation = main.getTranslationX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = getMainView();
        if (main == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downTranslation = main.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float full = openOffset(true);
                float x = downTranslation + ev.getX() - downX;
                main.setTranslationX(full < 0 ? Math.max(full, Math.min(0, x)) : Math.min(full, Math.max(0, x)));
                dragging = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Release settles by position alone, opening once the main view has moved past
                // half the secondary width; the library also opens or closes on a fast fling.
                setOpened(Math.abs(main.getTranslationX()) > Math.abs(openOffset(true)) / 2, true);
                return true;
            default:
                return true;
        }
    }
}
