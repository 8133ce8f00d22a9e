/*
 * Builds a two-level tab bar in code. Each input row holds a tab label followed by sub-menu
 * labels. The constructor packs tab labels greedily into as many horizontal bars as needed to keep
 * each bar within max_char characters, shortening labels when more than the allowed number of bars
 * would result. rebuild_layout, run lazily by get_layout, creates one button per tab and one
 * TabBarHelper per tab for its sub-menu, showing only the selected tab's. Clicks and set_active
 * share current_id and current_upid, and the setters that reach sub-bars return false until the
 * layout exists.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class TabBarDynamicTreeHelper {

    public interface MenuChangedListener {
        public abstract void onMenuChanged(int tab_id, int upbar_position);
    }

    private LinearLayout[] downbar_layout;
    private FrameLayout[] upbars_layout;
    private TabBarHelper[] upbars;
    private TabBarHelper.MenuChangedListener[] upbars_mcl;
    private MenuChangedListener on_menu_cl;
    public LinearLayout main_layout;
    private Button[] btns;
    private String[] data;
    private boolean enabled[];
    private Context ctx;
    private Resources res;
    private View.OnClickListener ocl_btn;
    private int color_on_text, color_on_back;
    private int color_off_text, color_off_back;
    private int color_disabled_text, color_disabled_back;
    /**
     * current_id is the selected tab index; current_upid is the selected entry in that tab's
     * sub-menu.
     */
    private int current_id, current_upid;
    private int len;
    private int max_char, nb_tab_bar;
    /**
     * For each tab, the index of the bar that holds its button, after any reversal.
     */
    private int[] tab_bar_location;
    /**
     * Number of characters kept before the "." on shortened labels; -1 means labels are shown in
     * full.
     */
    private int truncate_text_val;
    private int max_upbars;
    private ArrayList<ArrayList<String>> submenus_structure;

    public TabBarDynamicTreeHelper(Context _ctx_, Resources _res_, String _txt_[][], int _max_char_, int _max_bars_, int _max_upbars_, boolean _reverse_) {

        current_id = 0;
        current_upid = 0;
        ctx = null;
        res = null;
        main_layout = null;
        truncate_text_val = -1;
        max_upbars = -1;
        on_menu_cl = null;
        ocl_btn = null;
        downbar_layout = null;

        submenus_structure = new ArrayList<>();

        len = _txt_.length;
        // Returning here for empty input or a max_char of 10 or less leaves data, enabled and the
        // bar arrays null.
        if (len == 0) { return; }
        if (_max_char_ <= 10) { return; }
        max_char = _max_char_;
        ctx = _ctx_;
        res = _res_;

        if (_max_upbars_ > 0) { max_upbars = _max_upbars_; }
        ocl_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handle_button_click(v);
            }
        };

        // The first pass counts bars using full labels: a label that would push the running total
        // past max_char starts a new bar. For max_char 12 and labels of 7, 3 and 7 chars, the
        // totals run 7, then 10, then 17 > 12, so two bars.
        int new_bar_len = 1;
        int temp_count = 0;
        int sum_len = 0;
        int max_len_elem = -1;
        for (int i=0; i<len; i++) {
            if (_txt_[i] == null) { return; }
            if (_txt_[i].length == 0) { return; }
            if (_txt_[i][0].length() > max_len_elem) { max_len_elem = _txt_[i][0].length(); }
            if ((sum_len + _txt_[i][0].length()) > max_char) {
                new_bar_len++;
                sum_len = _txt_[i][0].length();
            } else {
                sum_len = sum_len + _txt_[i][0].length();
            }
        }

        if (_max_bars_ > 0) {
            if (new_bar_len > _max_bars_) {
                // Tries cut lengths from the longest label length minus one down to 1 and keeps
                // the first, and so largest, one that fits within _max_bars_. If none fits,
                // truncate_text_val stays -1 and labels are shown whole.
                if (max_len_elem > 2) {
                    int t2 = -1;
                    for (int i=max_len_elem-1; i>0; i--) {
                        temp_count = simulate_bars_truncate(_txt_, i);
                        if (temp_count <= _max_bars_) {
                            t2 = i;
                            break;
                        }
                    }
                    if (t2 > 0) { truncate_text_val = t2; }
                }
            }
        }

        data = new String[len];
        enabled = new boolean[len];
        tab_bar_location = new int[len];
        sum_len = 0;
        int new_row = 1;
        for (int i=0; i<len; i++) {
            enabled[i] = true;
            int a = _txt_[i][0].length();
            String b;
            // A label is only cut when it is longer than the cut plus one, since the cut form
            // costs truncate_text_val + 1 characters anyway; with a cut of 4, "Weather" becomes
            // "Weat." (5 chars) while a 5-char label is kept whole.
            if (truncate_text_val > 0) {
                if (a > (truncate_text_val + 1)) {
                    a = truncate_text_val + 1;
                    b = _txt_[i][0].substring(0, truncate_text_val) + ".";
                }
                else { b = _txt_[i][0]; }
            }
            else { b = _txt_[i][0]; }
            // Same greedy packing as the counting passes, but on the possibly shortened lengths,
            // so bar indexes match the chosen truncation.
            if ((sum_len + a) > max_char) {
                new_row++;
                sum_len = a;
            }
            else { sum_len = sum_len + a; }
            tab_bar_location[i] = new_row - 1;
            data[i] = b;

            ArrayList<String> temp_list =  new ArrayList<>();
            // Entry 0 is the tab label, so only the non-null entries from 1 on become sub-menu
            // labels.
            for (int j=0; j<_txt_[i].length; j++) {
                if ((j != 0) && (_txt_[i][j] != null)) { temp_list.add(_txt_[i][j]); }
            }
            submenus_structure.add(temp_list);
        }
        nb_tab_bar = new_row;

        // Reversal flips bar indexes; with 3 bars, bar 0 becomes 2. Bars are added to the layout
        // top to bottom by index, so the first tabs end up on the lowest bar.
        if (_reverse_) {
            for (int i=0; i<len; i++) {
                tab_bar_location[i] = nb_tab_bar - tab_bar_location[i] - 1;
            }
        }

        setup_default_colors();

    }

    // Counts the bars needed when every label is cut to _trunc_ chars plus a dot.
    private int simulate_bars_truncate(String[][] _txt_, int _trunc_) {
        int a, c;
        int bar_count = 1;
        int sum_len = 0;
        for (int i=0; i<_txt_.length; i++) {
            // A null or empty row yields -1. Labels shorter than the cut keep their length, so a
            // cut of 4 counts "Map" as 3 and "Weather" as 5.
            if (_txt_[i] == null) { return -1; }
            if (_txt_[i].length == 0) { return -1; }
            c = _txt_[i][0].length();
            if (c > (_trunc_ + 1)) { c = _trunc_ + 1; }
            a = c;
            if ((sum_len + a) > max_char) {
                bar_count++;
                sum_len = a;
            }
            else { sum_len = sum_len + a; }
        }
        return bar_count;
    }

    /**
     * Selected is white text on blue_controls, unselected swaps those two colours, and disabled is
     * middle_grey text on white.
     */
    private void setup_default_colors() {
        color_on_back = ContextCompat.getColor(ctx, R.color.blue_controls);
        color_on_text = ContextCompat.getColor(ctx, R.color.white);
        color_off_back = color_on_text;
        color_off_text = color_on_back;
        color_disabled_back = color_on_text;
        color_disabled_text = ContextCompat.getColor(ctx, R.color.middle_grey);
    }

    /**
     * Only stores the flag; the button is recoloured the next time update_selection runs, through
     * set_active, a tab click or rebuild_layout.
     */
    public boolean set_enabled(int _id_, boolean _value_) {
        if (_id_ < 0) { return false; }
        if (_id_ >= len) { return false; }
        enabled[_id_] = _value_;
        return true;
    }

    /**
     * Forwards to the tab's sub-bar, so rebuild_layout must have run. _upid_ is only checked
     * against 0 here, not against the sub-menu size.
     */
    public boolean set_enabled(int _id_, int _upid_, boolean _value_) {
        if (_id_ < 0) { return false; }
        if (_id_ >= len) { return false; }
        if (_upid_ < 0) { return false; }
        if (upbars == null) { return false; }
        if (upbars[_id_] == null) { return false; }
        upbars[_id_].set_enabled(_upid_, _value_);
        return true;
    }

    /**
     * Selecting only a tab keeps whatever sub-menu entry its sub-bar already has selected. Neither
     * set_active overload calls the menu listener.
     */
    public boolean set_active(int _id_) {
        if (_id_ < 0) { return false; }
        if (_id_ >= len) { return false; }
        if (upbars == null) { return false; }
        if (upbars[_id_] == null) { return false; }
        current_id = _id_;
        current_upid = upbars[_id_].get_current_selected();
        update_selection();
        return true;
    }

    public boolean set_active(int _id_, int _upid_) {
        if (_id_ < 0) { return false; }
        if (_id_ >= len) { return false; }
        if (submenus_structure == null) { return false; }
        if (submenus_structure.get(_id_) == null) { return false; }
        // _upid_ is checked against the sub-menu labels collected in the constructor before the
        // sub-bar is told to select it.
        if (_upid_ >= submenus_structure.get(_id_).size()) { return false; }
        if (_upid_ < 0) { return false; }
        if (upbars == null) { return false; }
        if (upbars[_id_] == null) { return false; }
        current_id = _id_;
        current_upid = _upid_;
        upbars[_id_].set_active(_upid_);
        update_selection();
        return true;
    }

    /**
     * Each call creates new views and sub-bars and replaces main_layout, so a caller holding the
     * old layout must attach the new one from get_layout.
     */
    public void rebuild_layout() {
        downbar_layout = new LinearLayout[nb_tab_bar];
        btns = new Button[len];
        upbars = new TabBarHelper[len];
        upbars_layout = new FrameLayout[len];
        upbars_mcl = new TabBarHelper.MenuChangedListener[len];

        float scale = res.getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2.0, 2 dp gives (int)4.5 = 4 px and 1 dp
        // gives (int)2.5 = 2 px.
        int padding_top = (int) (2.0f * scale + 0.5f);
        int margin_bar_space = (int) (1.0f * scale + 0.5f);

        main_layout = new LinearLayout(ctx);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp_main = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp_main.gravity = Gravity.CENTER_VERTICAL;
        main_layout.setLayoutParams(lp_main);

        // Sub-bar frames are added to main_layout before the tab bars, so the visible sub-menu
        // appears above all tab rows. Every frame starts GONE until update_selection runs.
        for (int i=0; i<len; i++) {
            upbars_layout[i] = new FrameLayout(ctx);
            FrameLayout.LayoutParams lp_upbars = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp_upbars.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            upbars_layout[i].setLayoutParams(lp_upbars);
            upbars_layout[i].setPadding(0, margin_bar_space, 0, 0);
            upbars_layout[i].setBackgroundColor(color_on_back);
            upbars_layout[i].setVisibility(View.GONE);
            main_layout.addView(upbars_layout[i]);
        }

        LinearLayout.LayoutParams lp_layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp_layout.weight = 1;
        lp_layout.setMargins(0,0,0,0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        lp.setMargins(0,0,0,margin_bar_space);
        LinearLayout.LayoutParams lp_space = new LinearLayout.LayoutParams(margin_bar_space, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp_space.gravity = Gravity.CENTER_VERTICAL;

        for (int i=0; i<nb_tab_bar; i++) {
            downbar_layout[i] = new LinearLayout(ctx);
            downbar_layout[i].setOrientation(LinearLayout.HORIZONTAL);
            downbar_layout[i].setLayoutParams(lp_main);
            downbar_layout[i].setBackgroundColor(color_on_back);
            main_layout.addView(downbar_layout[i]);
        }

        // Each button is wrapped with a 1 dp Space in a weight-1 container, so buttons on one bar
        // share its width equally, with thin gaps that show the bar's blue background.
        for (int i = 0; i<len; i++) {
            LinearLayout temp_layout = new LinearLayout(ctx);
            temp_layout.setOrientation(LinearLayout.HORIZONTAL);
            temp_layout.setPadding(0, 0, 0, 0);
            temp_layout.setLayoutParams(lp_layout);
            btns[i] = new Button(ctx);
            btns[i].setOnClickListener(ocl_btn);
            btns[i].setText(data[i]);
            btns[i].setLayoutParams(lp);
            btns[i].setBackgroundColor(color_off_back);
            btns[i].setTextColor(color_off_text);
            btns[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            btns[i].setPadding(0, padding_top, 0, padding_top);
            btns[i].setMinimumHeight(0);
            btns[i].setMinHeight(0);
            btns[i].setMinimumWidth(0);
            btns[i].setMinWidth(0);
            btns[i].setAllCaps(false);
            Space tv = new Space(ctx);
            tv.setLayoutParams(lp_space);
            temp_layout.addView(btns[i]);
            temp_layout.addView(tv);
            downbar_layout[tab_bar_location[i]].addView(temp_layout);
            if (submenus_structure.get(i) == null) { continue; }
            String[] arr_1 = new String[submenus_structure.get(i).size()];
            submenus_structure.get(i).toArray(arr_1);
            upbars[i] = new TabBarHelper(ctx, res, arr_1, max_char, max_upbars, true);
            // idx captures the loop index for the listener. handle_click_upbar reports current_id,
            // which equals it because only the selected tab's sub-bar is visible.
            final int idx = i;
            upbars_mcl[i] = new TabBarHelper.MenuChangedListener() {
                @Override
                public void onMenuChanged(int upbar_position) {
                    handle_click_upbar(idx, upbar_position);
                }
            };
            upbars[i].setOnMenuChangedListener(upbars_mcl[i]);
            upbars_layout[i].addView(upbars[i].get_layout());
        }
        update_selection();
    }

    private void handle_click_upbar(int idx_, int upbar_idx_) {
        current_upid = upbar_idx_;
        if (on_menu_cl != null) { on_menu_cl.onMenuChanged(current_id, upbar_idx_); }
    }

    /**
     * Recolours every tab button as selected, unselected or disabled, then shows only the selected
     * tab's sub-bar.
     */
    private void update_selection() {
        for (int i=0; i<len; i++) {
            if (i == current_id) { set_button(btns[i], true, !enabled[i]); }
            else { set_button(btns[i], false, !enabled[i]); }
        }
        update_upbars();
    }

    private void update_upbars() {
        for (int i=0; i<len; i++) {
            if (i == current_id) { upbars_layout[i].setVisibility(View.VISIBLE); }
            else { upbars_layout[i].setVisibility(View.GONE); }
        }
    }

    /**
     * Disabled takes precedence over selected: a disabled button is greyed and stops receiving
     * clicks even when it is the current tab.
     */
    private void set_button(Button _btn_, boolean _state_, boolean _disabled_) {
        if (_disabled_) {
            _btn_.setBackgroundColor(color_disabled_back);
            _btn_.setTextColor(color_disabled_text);
            _btn_.setEnabled(false);
        }
        else {
            _btn_.setEnabled(true);
            if (_state_) {
                _btn_.setBackgroundColor(color_on_back);
                _btn_.setTextColor(color_on_text);
            } else {
                _btn_.setBackgroundColor(color_off_back);
                _btn_.setTextColor(color_off_text);
            }
        }
    }

    /**
     * The clicked view is matched by reference against the tab buttons. The sub-bar's own
     * selection is reused, so returning to a tab restores its last chosen sub-menu entry. The
     * listener is told even when the already selected tab is clicked again.
     */
    private void handle_button_click(View v) {
        int new_index_toselect = -1;
        for (int i=0; i<len; i++) {
            if (v == btns[i]) { new_index_toselect = i; current_id = i; break; }
        }
        current_upid = upbars[new_index_toselect].get_current_selected();
        update_selection();
        if (on_menu_cl != null) { on_menu_cl.onMenuChanged(new_index_toselect, current_upid); }
    }

    public void setOnMenuChangedListener(MenuChangedListener _on_menu_cl_) {
        on_menu_cl = _on_menu_cl_;
    }

    /**
     * Builds the layout on first use only; later calls return the same views until rebuild_layout
     * is called.
     */
    public LinearLayout get_layout() {
        if (main_layout == null) { rebuild_layout(); }
        return main_layout;
    }
}
