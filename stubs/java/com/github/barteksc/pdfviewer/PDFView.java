// Stand-in for the android-pdf-viewer library, whose pdfium renderer cannot load here: only the
// members AirMate calls (fromFile(File).load()) and getPageCount(). load() opens the file through the PdfiumCore
// stand-in and shows its pages one below the other, fitted to the view's width, as the plain
// placeholder pages that stand-in draws; a vertical drag scrolls them. When the file cannot be
// read, the view keeps what it showed before.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;

/**
 * Shows the file's pages stacked vertically and scrolls them with a plain vertical drag, with no
 * fling and none of the library's pinch or double-tap zoom.
 */
public class PDFView extends View
{
    public class Configurator
    {
        private final File file;

        private Configurator(File file)
        {
            this.file = file;
        }

        /**
         * Opens the document on the caller's thread and sets the page count before returning,
         * whereas the library's load() returns at once and decodes the document in a background
         * task.
         */
        public void load()
        {
            load_file(file);
        }
    }

    private static final int PAGE_SPACING_PX = 8;

    private PdfiumCore core;
    private PdfDocument document;
    private int page_count = 0;
    private Bitmap[] page_bitmaps = new Bitmap[0];
    private float scroll_y = 0;
    private float last_y;

    public PDFView(Context context)
    {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public Configurator fromFile(File file)
    {
        return new Configurator(file);
    }

    public int getPageCount()
    {
        return page_count;
    }

    private void load_file(File file)
    {
        if (core == null) core = new PdfiumCore(getContext());
        ParcelFileDescriptor fd = null;
        try
        {
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfDocument doc = core.newDocument(fd);
            document = doc;
            page_count = core.getPageCount(doc);
            page_bitmaps = new Bitmap[page_count];
            scroll_y = 0;
            invalidate();
        }
        catch (Exception e)
        {
            Log.w("PDFView", "cannot load " + file + ": " + e);
        }
        finally
        {
            try { if (fd != null) fd.close(); } catch (Exception ignored) {}
        }
    }

    // Height of a page drawn at the view's width.
    private int page_height(int index, int width)
    {
        int pw = core.getPageWidth(document, index);
        int ph = core.getPageHeight(document, index);
        return Math.max(1, Math.round((float)ph * width / pw));
    }

    private int total_height(int width)
    {
        int total = 0;
        for (int i = 0; i < page_count; i++) total += page_height(i, width) + PAGE_SPACING_PX;
        return total;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        page_bitmaps = new Bitmap[page_count];
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int width = getWidth();
        if (document == null || width <= 0) return;
        float y = -scroll_y;
        for (int i = 0; i < page_count; i++)
        {
            int ht = page_height(i, width);
            // only the pages on screen are rendered and kept
            if (y + ht > 0 && y < getHeight())
            {
                if (page_bitmaps[i] == null)
                {
                    core.openPage(document, i);
                    page_bitmaps[i] = Bitmap.createBitmap(width, ht, Bitmap.Config.ARGB_8888);
                    core.renderPageBitmap(document, page_bitmaps[i], i, 0, 0, width, ht);
                }
                canvas.drawBitmap(page_bitmaps[i], 0, y, null);
            }
            else
            {
                page_bitmaps[i] = null;
            }
            y += ht + PAGE_SPACING_PX;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (document == null) return false;
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                last_y = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
            {
                float max = Math.max(0, total_height(getWidth()) - getHeight());
                scroll_y = Math.max(0, Math.min(max, scroll_y + last_y - ev.getY()));
                last_y = ev.getY();
                invalidate();
                return true;
            }
        }
        return true;
    }
}
