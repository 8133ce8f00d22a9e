// Stand-in for the solnefen RangeSeekBar library module, whose Java source is not in the repo: only
// the members AirMate calls. A horizontal bar with two thumbs on a scale, dragged by touch; the
// committed R of this package is left as it is and not used.
package solnefen.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View
{
    public interface RangeSeekBarListener
    {
        void onCreate(RangeSeekBar bar, int index, float value);
        void onSeek(RangeSeekBar bar, int index, float value);
        void onSeekStart(RangeSeekBar bar, int index, float value);
        void onSeekStop(RangeSeekBar bar, int index, float value);
    }

    private float scale_min = 0.0f;
    private float scale_max = 100.0f;
    // thumb 0 is the low end, thumb 1 the high end
    private final float[] values = {0.0f, 100.0f};
    private RangeSeekBarListener listener;
    private boolean created = false;
    private int drag_index = -1;

    private final float thumb_radius;
    private final Paint paint_track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint_range = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint_thumb = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context)
    {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int def_style)
    {
        super(context, attrs, def_style);
        float density = context.getResources().getDisplayMetrics().density;
        thumb_radius = 10 * density;
        paint_track.setColor(0xffbdbdbd);
        paint_track.setStrokeWidth(4 * density);
        paint_range.setColor(0xff1e6fd9);
        paint_range.setStrokeWidth(4 * density);
        paint_thumb.setColor(0xff1e6fd9);
    }

    public void setListener(RangeSeekBarListener listener)
    {
        this.listener = listener;
    }

    public void setScaleRangeMin(float min)
    {
        scale_min = min;
        invalidate();
    }

    public void setScaleRangeMax(float max)
    {
        scale_max = max;
        invalidate();
    }

    public void setThumbValue(int index, float value)
    {
        values[index] = Math.max(scale_min, Math.min(scale_max, value));
        invalidate();
    }

    // The bar reports each thumb once, when it first gets its size.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (created) return;
        created = true;
        if (listener != null)
        {
            for (int i = 0; i < values.length; i++)
                listener.onCreate(this, i, values[i]);
        }
    }

    private float x_of(float value)
    {
        float span = scale_max - scale_min;
        float frac = span == 0 ? 0 : (value - scale_min) / span;
        return thumb_radius + frac * (getWidth() - 2 * thumb_radius);
    }

    private float value_of(float x)
    {
        float len = getWidth() - 2 * thumb_radius;
        float frac = len <= 0 ? 0 : (x - thumb_radius) / len;
        frac = Math.max(0.0f, Math.min(1.0f, frac));
        return scale_min + frac * (scale_max - scale_min);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float cy = getHeight() / 2.0f;
        float x0 = x_of(values[0]);
        float x1 = x_of(values[1]);
        canvas.drawLine(thumb_radius, cy, getWidth() - thumb_radius, cy, paint_track);
        canvas.drawLine(x0, cy, x1, cy, paint_range);
        canvas.drawCircle(x0, cy, thumb_radius, paint_thumb);
        canvas.drawCircle(x1, cy, thumb_radius, paint_thumb);
    }

    // Moves the dragged thumb to x; a thumb cannot pass the other one.
    private void move_thumb(float x)
    {
        float v = value_of(x);
        if (drag_index == 0) v = Math.min(v, values[1]);
        else v = Math.max(v, values[0]);
        values[drag_index] = v;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!isEnabled()) return false;
        float x = ev.getX();
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // the nearer thumb is taken; when both sit together, the side of the touch decides
                float d0 = Math.abs(x - x_of(values[0]));
                float d1 = Math.abs(x - x_of(values[1]));
                if (d0 < d1 || (d0 == d1 && x < x_of(values[0]))) drag_index = 0;
                else drag_index = 1;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onSeekStart(this, drag_index, values[drag_index]);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (drag_index < 0) return false;
                move_thumb(x);
                if (listener != null) listener.onSeek(this, drag_index, values[drag_index]);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                if (drag_index < 0) return false;
                int index = drag_index;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) move_thumb(x);
                drag_index = -1;
                if (listener != null) listener.onSeekStop(this, index, values[index]);
                return true;
            }
        }
        return false;
    }
}
