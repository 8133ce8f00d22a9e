/*
 * Holds metadata for one chart, plus three display flags used when listing it. Fields default to
 * -1 or an empty string. paying_content is normalised on assignment.
 */
package com.miriza.airmate.airmate;

public class AirMateChart
{
    public boolean display_is_title = false;
    public boolean display_show_dl = true;
    public boolean display_needs_update = false;

    int type = -1;
    int dl_status = -1;
    String country = "";
    String airport = "";
    String filename = "";
    String name = "";
    int status = -1;
    String format = "";
    long size = -1;
    int flags = -1;
    long download_date = -1;
    long date = -1;
    String cycle = "";
    String category = "";
    int nb_downloaded = -1;
    int nb_downloaded_vfr = -1;
    int nb_total = -1;
    int nb_total_vfr = -1;
    String paying_content = "";

    public void set_price_txt(String str)
    {
        // The text is trimmed and uppercased, so " eur " is stored as "EUR".
        paying_content = str.trim().toUpperCase();
    }

    public boolean isIFR()
    {
        // A null category counts as not IFR. Only the exact value "IAC" counts as IFR.
        if (category == null) return false;
        return category.equals("IAC");
    }
}
