// Stand-in for the daimajia AndroidSwipeLayout library, which is not served: only the members
// AirMate calls. A FrameLayout whose last child (the surface) is dragged sideways to reveal its first
// child (the bottom view); a tap or long press on the surface goes to the enclosing list as an item
// click or long click.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout
{
    public enum ShowMode
    {
        LayDown,    // the bottom view stays in place under the surface
        PullOut     // the bottom view moves in with the surface
    }

    private ShowMode show_mode = ShowMode.PullOut;
    private boolean left_swipe_enabled = true;

    // horizontal offset of the surface: negative reveals the bottom view on the right, positive
    // (left swipe, when enabled) on the left
    private float offset = 0;
    private float down_x, down_y, down_offset;
    private boolean dragging = false;
    private final int touch_slop;
    private final GestureDetector taps;

    public SwipeLayout(Context context)
    {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int def_style)
    {
        super(context, attrs, def_style);
        touch_slop = ViewConfiguration.get(context).getScaledTouchSlop();
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                if (offset != 0) close();
                else item_click(false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (!dragging && offset == 0) item_click(true);
            }
        });
    }

    public void setShowMode(ShowMode mode)
    {
        show_mode = mode;
        apply_offset();
    }

    public void setLeftSwipeEnabled(boolean enabled)
    {
        left_swipe_enabled = enabled;
        if (!enabled && offset > 0) close();
    }

    // This stand-in offers no vertical swipes, so there is nothing to turn off.
    public void setTopSwipeEnabled(boolean enabled)
    {
    }

    public void setBottomSwipeEnabled(boolean enabled)
    {
    }

    public void close()
    {
        offset = 0;
        apply_offset();
    }

    private View surface()
    {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View bottom()
    {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private void apply_offset()
    {
        View s = surface();
        View b = bottom();
        if (s == null) return;
        s.setTranslationX(offset);
        if (b == null) return;
        int w = getWidth();
        int bw = b.getWidth();
        float x;
        if (offset <= 0)
            x = (show_mode == ShowMode.PullOut) ? w + offset : w - bw;
        else
            x = (show_mode == ShowMode.PullOut) ? offset - bw : 0;
        b.setTranslationX(x - b.getLeft());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        apply_offset();
    }

    private float clamp(float value)
    {
        View b = bottom();
        float bw = b == null ? 0 : b.getWidth();
        float max = left_swipe_enabled ? bw : 0;
        return Math.max(-bw, Math.min(max, value));
    }

    // Finds the row in the enclosing AdapterView and passes the tap (or long press) to it.
    private void item_click(boolean long_click)
    {
        View row = this;
        ViewParent p = getParent();
        while (p instanceof View && !(p instanceof AdapterView))
        {
            row = (View)p;
            p = p.getParent();
        }
        if (!(p instanceof AdapterView)) return;
        AdapterView<?> list = (AdapterView<?>)p;
        int position = list.getPositionForView(row);
        if (position == AdapterView.INVALID_POSITION) return;
        long id = list.getItemIdAtPosition(position);
        if (long_click)
        {
            if (list.getOnItemLongClickListener() != null)
                list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
        }
        else
        {
            list.performItemClick(row, position, id);
        }
    }

    private boolean start_drag_if_needed(MotionEvent ev)
    {
        float dx = ev.getX() - down_x;
        float dy = ev.getY() - down_y;
        if (!dragging && Math.abs(dx) > touch_slop && Math.abs(dx) > Math.abs(dy))
        {
            dragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!isEnabled()) return false;
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                down_x = ev.getX();
                down_y = ev.getY();
                down_offset = offset;
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return start_drag_if_needed(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!isEnabled()) return false;
        if (!dragging) taps.onTouchEvent(ev);
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                down_x = ev.getX();
                down_y = ev.getY();
                down_offset = offset;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (start_drag_if_needed(ev))
                {
                    offset = clamp(down_offset + ev.getX() - down_x);
                    apply_offset();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                {
                    // past half of the bottom view it stays open, otherwise it closes
                    View b = bottom();
                    float bw = b == null ? 0 : b.getWidth();
                    if (Math.abs(offset) > bw / 2) offset = offset < 0 ? -bw : bw;
                    else offset = 0;
                    apply_offset();
                    dragging = false;
                }
                return true;
        }
        return true;
    }
}
