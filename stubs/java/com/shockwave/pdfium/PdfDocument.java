// Stand-in for the pdfium-android library, whose native renderer cannot load here: only the members
// AirMate calls. What PdfiumCore.newDocument read from the file: the page sizes in points.
package com.shockwave.pdfium;

public class PdfDocument
{
    // per page: width and height in PDF points (1/72 inch)
    final float[][] page_sizes;

    PdfDocument(float[][] page_sizes)
    {
        this.page_sizes = page_sizes;
    }
}
