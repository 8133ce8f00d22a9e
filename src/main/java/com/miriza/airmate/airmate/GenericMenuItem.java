/*
 * Holds one menu row's data for GenericMenuItemArrayAdapter: an id, its text, bold and title
 * flags, and an optional right-side hint whose hint_type picks its style.
 */
package com.miriza.airmate.airmate;

public class GenericMenuItem
{
    public int id = -1;
    public String text = "";
    public boolean is_bold = false;
    public boolean is_title = false;
    public String right_hint = "";
    public int hint_type = 0;

    public GenericMenuItem()
    {
    }

    /**
     * Builds a row without a hint, with right_hint empty and hint_type 0.
     */
    public GenericMenuItem(int id, String text, boolean is_bold, boolean is_title)
    {
        this.id = id;
        this.text = text;
        this.is_bold = is_bold;
        this.is_title = is_title;
        this.right_hint = "";
        this.hint_type = 0;
    }

    public GenericMenuItem(int id, String text, boolean is_bold, boolean is_title, String hint, int hint_type)
    {
        this.id = id;
        this.text = text;
        this.is_bold = is_bold;
        this.is_title = is_title;
        this.right_hint = hint;
        this.hint_type = hint_type;
    }
}
