// Stand-in for the pdfium-android library, whose native renderer cannot load here: only the members
// AirMate calls (and getPageCount, which the PDFView stand-in uses). It reads the PDF file itself:
// pages are counted from the "/Type /Page" objects and sized from their MediaBox (else the first
// MediaBox in the file, else A4); rendering draws a plain light page with a thin border, not the
// page's content.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore
{
    private static final float A4_WIDTH_PT = 595.0f;
    private static final float A4_HEIGHT_PT = 842.0f;
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\]");

    private final int dpi;

    public PdfiumCore(Context ctx)
    {
        dpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException
    {
        // Read from the start, without closing: the descriptor stays the caller's.
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        in.getChannel().position(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) throw new IOException("not a PDF file");

        float[] default_size = {A4_WIDTH_PT, A4_HEIGHT_PT};
        Matcher first_box = MEDIA_BOX.matcher(text);
        if (first_box.find()) default_size = box_size(first_box);

        ArrayList<float[]> sizes = new ArrayList<>();
        Matcher page = PAGE.matcher(text);
        while (page.find())
        {
            // the page's own object: from its "obj" to its "endobj"
            int start = text.lastIndexOf(" obj", page.start());
            int end = text.indexOf("endobj", page.end());
            if (start < 0) start = 0;
            if (end < 0) end = text.length();
            Matcher box = MEDIA_BOX.matcher(text.substring(start, end));
            sizes.add(box.find() ? box_size(box) : default_size);
        }
        // pages kept in compressed object streams cannot be seen: such a file counts as one page
        if (sizes.isEmpty()) sizes.add(default_size);
        return new PdfDocument(sizes.toArray(new float[0][]));
    }

    private static float[] box_size(Matcher m)
    {
        float w = Math.abs(Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1)));
        float h = Math.abs(Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2)));
        if (w <= 0 || h <= 0) return new float[] {A4_WIDTH_PT, A4_HEIGHT_PT};
        return new float[] {w, h};
    }

    // the stand-in's document holds no native memory: nothing to free
    public void closeDocument(PdfDocument doc)
    {
    }

    public int getPageCount(PdfDocument doc)
    {
        return doc.page_sizes.length;
    }

    public long openPage(PdfDocument doc, int page_index)
    {
        if (page_index < 0 || page_index >= doc.page_sizes.length)
            throw new IllegalArgumentException("page " + page_index + " out of " + doc.page_sizes.length);
        return page_index;
    }

    // Page size in pixels at the screen density, as the real library gives it.
    public int getPageWidth(PdfDocument doc, int page_index)
    {
        return Math.round(doc.page_sizes[page_index][0] * dpi / 72.0f);
    }

    public int getPageHeight(PdfDocument doc, int page_index)
    {
        return Math.round(doc.page_sizes[page_index][1] * dpi / 72.0f);
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int page_index, int start_x, int start_y, int size_x, int size_y)
    {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfff5f5f0);
        canvas.drawRect(start_x, start_y, start_x + size_x, start_y + size_y, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0xff9e9e9e);
        canvas.drawRect(start_x + 0.5f, start_y + 0.5f, start_x + size_x - 0.5f, start_y + size_y - 0.5f, paint);
    }
}
