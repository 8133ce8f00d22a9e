// Stand-in for the roughike BottomBar library, which is not served: only the members AirMate calls.
// A horizontal LinearLayout whose BottomBarTab children (declared in the layout) are the tabs. The
// first tab starts selected. A tap on a tab selects it (OnTabSelectListener) or, when it is
// already selected, reports a reselection (OnTabReselectListener).
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class BottomBar extends LinearLayout
{
    private final ArrayList<BottomBarTab> tabs = new ArrayList<>();
    private int current_position = 0;
    private OnTabSelectListener select_listener;
    private OnTabReselectListener reselect_listener;
    private Drawable default_background;

    public BottomBar(Context context)
    {
        super(context);
    }

    public BottomBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        default_background = getBackground();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (!(child instanceof BottomBarTab)) continue;
            final BottomBarTab tab = (BottomBarTab)child;
            tab.index_in_container = tabs.size();
            tabs.add(tab);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    handle_click(tab);
                }
            });
            if (tab.index_in_container == 0) tab.select(false);
            else tab.deselect(false);
        }
    }

    private void handle_click(BottomBarTab tab)
    {
        BottomBarTab old_tab = getCurrentTab();
        if (old_tab != tab)
        {
            if (old_tab != null) old_tab.deselect(true);
            tab.select(true);
            handleBackgroundColorChange(tab, true);
        }
        updateSelectedTab(tab.getIndexInTabContainer());
    }

    // Set when the tab ids are known: it reports the current tab once, as a selection.
    public void setOnTabSelectListener(OnTabSelectListener listener)
    {
        select_listener = listener;
        BottomBarTab tab = getCurrentTab();
        if (listener != null && tab != null) listener.onTabSelected(tab.getId());
    }

    public void setOnTabReselectListener(OnTabReselectListener listener)
    {
        reselect_listener = listener;
    }

    public BottomBarTab getCurrentTab()
    {
        if (current_position < 0 || current_position >= tabs.size()) return null;
        return tabs.get(current_position);
    }

    public BottomBarTab getTabWithId(int id)
    {
        for (BottomBarTab tab : tabs)
        {
            if (tab.getId() == id) return tab;
        }
        return null;
    }

    // Makes the tab at the position the current one; a new position is reported as a selection,
    // the same position as a reselection.
    public void updateSelectedTab(int position)
    {
        int tab_id = tabs.get(position).getId();
        boolean changed = position != current_position;
        current_position = position;
        if (changed)
        {
            if (select_listener != null) select_listener.onTabSelected(tab_id);
        }
        else
        {
            if (reselect_listener != null) reselect_listener.onTabReSelected(tab_id);
        }
    }

    // The bar takes the selected tab's background colour, if the tab has one; otherwise its own.
    public void handleBackgroundColorChange(BottomBarTab tab, boolean animate)
    {
        Drawable tab_background = tab.getBackground();
        if (tab_background instanceof ColorDrawable)
            setBackgroundColor(((ColorDrawable)tab_background).getColor());
        else
            setBackground(default_background);
    }
}
