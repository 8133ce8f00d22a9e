// Stand-in for the roughike BottomBar library, which is not served: only the members AirMate calls.
package com.roughike.bottombar;

public interface OnTabReselectListener
{
    // Called with the id of the selected tab when it is selected again.
    void onTabReSelected(int tabId);
}
