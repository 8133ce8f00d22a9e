/*
 * Base item for community list rows; is_title marks header rows.
 */
package com.miriza.airmate.airmate;

public class CommunityItem
{
    protected boolean is_title = false;
    protected boolean is_buddy = false;
    protected String title_text = "";
    public CommunityItem()
    {

    }
}
