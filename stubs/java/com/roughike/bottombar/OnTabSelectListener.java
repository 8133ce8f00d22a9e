// Stand-in for the roughike BottomBar library, which is not served: only the members AirMate calls.
package com.roughike.bottombar;

public interface OnTabSelectListener
{
    // Called with the id of a tab that has just become the selected one.
    void onTabSelected(int tabId);
}
