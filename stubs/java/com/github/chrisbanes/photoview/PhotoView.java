// Stand-in for the chrisbanes PhotoView library, which is not served: AirMate uses only ImageView
// members on it, so this is a plain image view without pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView
{
    public PhotoView(Context context)
    {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int def_style)
    {
        super(context, attrs, def_style);
    }
}
