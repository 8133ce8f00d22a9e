// Stand-in for the android-gif-drawable library, whose native decoder cannot load here: AirMate uses
// only ImageView members on GifImageView, so this is a plain image view.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView
{
    public GifImageView(Context context)
    {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int def_style)
    {
        super(context, attrs, def_style);
    }
}
