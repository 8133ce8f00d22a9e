// Stand-in for the roughike BottomBar library, which is not served: only the members AirMate calls.
// A tab is a LinearLayout declared in the layout inside a BottomBar, with the tab's id, holding an
// AppCompatImageView (the icon) and a TextView (the title). A selected tab is drawn at full
// opacity, the others dimmed.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class BottomBarTab extends LinearLayout
{
    private static final float ALPHA_ACTIVE = 1.0f;
    private static final float ALPHA_INACTIVE = 0.6f;

    int index_in_container = -1;
    private boolean selected_tab = false;
    // a bitmap (e.g. an icon with a badge) that replaces the icon when the tab is redrawn
    private volatile Bitmap bitmap_icon;

    public BottomBarTab(Context context)
    {
        super(context);
    }

    public BottomBarTab(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public int getIndexInTabContainer()
    {
        return index_in_container;
    }

    // The icon view of the tab: its first AppCompatImageView child, or null.
    public AppCompatImageView get_iview()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child instanceof AppCompatImageView) return (AppCompatImageView)child;
        }
        return null;
    }

    // Only keeps the bitmap (it may be called off the UI thread); null goes back to the icon that
    // is in the view. The bitmap is shown the next time the tab is selected or deselected.
    public void set_bitmap_icon(Bitmap bitmap)
    {
        bitmap_icon = bitmap;
    }

    boolean is_selected_tab()
    {
        return selected_tab;
    }

    public void select(boolean animate)
    {
        selected_tab = true;
        update_look(ALPHA_ACTIVE);
    }

    public void deselect(boolean animate)
    {
        selected_tab = false;
        update_look(ALPHA_INACTIVE);
    }

    private void update_look(float alpha)
    {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setAlpha(alpha);
        Bitmap bitmap = bitmap_icon;
        AppCompatImageView iview = get_iview();
        if (bitmap != null && iview != null)
        {
            iview.setImageBitmap(bitmap);
            iview.setColorFilter(null);
        }
    }
}
