// Stand-in for the android-gif-drawable library, whose native decoder cannot load here: only the
// members AirMate calls. The GIF is shown as a still image of its first frame, which BitmapFactory
// decodes.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GifDrawable extends BitmapDrawable
{
    public GifDrawable(String file_path) throws IOException
    {
        super(null, first_frame(file_path));
    }

    private static Bitmap first_frame(String file_path) throws IOException
    {
        if (!new File(file_path).isFile()) throw new FileNotFoundException(file_path);
        Bitmap bitmap = BitmapFactory.decodeFile(file_path);
        if (bitmap == null) throw new IOException("cannot decode " + file_path);
        return bitmap;
    }
}
