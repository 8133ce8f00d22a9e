package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.core.content.ContextCompat;

/**
 * Lays out a flat list of labels as one or more horizontal tab bars stacked vertically. Labels are
 * wrapped greedily by character count and may be shortened so that no more than max_bars bars are
 * needed. One tab is highlighted at a time.
 */
public class TabBarHelper
{
    //Any class that wants to be notified of menu changed will have to implement this
    public interface MenuChangedListener
    {
        // Called when a menu entry has been clicked :
        public void onMenuChanged( int new_menu_id);
    }


    // Attributes management
    private Button[] btns              = null;
    private LinearLayout[] bar_layout  = null;

    private String[] data              = null;
    private boolean[] enabled          = null;
    private int[] tab_bar_location     = null;// For each cell, indicates in what bar shall it display
    private int nb_tab_bar             = 0;
    private int max_char               = 0;  // # char that can be displayed in one bar
    private int len                    = 0;
    /**
     * Index of the highlighted tab. Starting at 0 makes the first tab active after the first
     * build.
     */
    private int current_id             = 0;


    // Bar Styling
    private Context ctx                 = null;
    private int textsize_dp             = 14;
    private Resources res               = null;
    private int color_on_back, color_on_text, color_off_back, color_off_text, color_disabled_back, color_disabled_text;
    private int truncate_text_val       = -1; // If >0, => truncate text at this value => create space to add more tabs
    // Callbacks
    private MenuChangedListener on_menu_cl = null;
    /**
     * One listener is shared by all buttons; handle_button_click tells them apart by reference.
     */
    private View.OnClickListener ocl_btn = null;

    // Main renderer
    public LinearLayout main_layout     = null; // Layout containing tab_bar

    /**
     * max_bars <= 0 means no limit on the number of bars. If data is empty, max_char is 10 or
     * less, or any label is null, the constructor returns early and leaves the label arrays and
     * colors unset.
     */
    public TabBarHelper( Context ctx, Resources res, String[] data, int max_char, int max_bars, boolean inverse_lines)
    {
        len = data.length;

        // Various sanity checks
        if( len == 0) return;
        if( max_char <= 10) return;

        // Set parameters
        this.max_char = max_char;

        this.ctx = ctx;
        this.res = res;

        // What must be done when a cell is clicked
        ocl_btn =
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v) { handle_button_click( v); }
                };


        // Assign lines
        // => Attempt at a non optimal greedy solution
        int use_bar = 1;
        // First pass counts bars at full label length. With max_char 20 and labels of 8, 8 and 8
        // chars, bar 1 holds 16, then 24 > 20, so the third label starts bar 2.
        int cur_bar_len = 0;
        int max_word_len = -1;
        for( int i = 0; i < len; i++)
        {
            // Sanity check
            if( data[i] == null) return;

            // See if 1st bar long enough = new bar otherwise
            if( data[i].length() > max_word_len)  max_word_len = data[i].length();

            if( cur_bar_len + data[i].length() > max_char)
            {
                use_bar++;
                cur_bar_len = data[i].length();
            }
            else
            {
                cur_bar_len += data[i].length();
            }
        }

        // Check if truncate or not
        if( (max_bars > 0) && (use_bar > max_bars) && (max_word_len > 2))
        {
            // Cut lengths are tried from the longest down, and the first that fits is kept, so
            // this is the largest cut within max_bars. If none fits, labels stay whole and more
            // than max_bars bars are used.
            int truncate = -1;

            // Decrease lenghts => simulate line assignement to see if we can have less bars
            for( int i2 = max_word_len - 1; i2 > 0; i2--)
            {
                // A cut at n chars counts as n + 1 chars, for the added dot.
                int nb_bar = simulate_bars_truncate( data, i2);

                // Solution found => stop
                if( nb_bar <= max_bars)
                {
                    truncate = i2;
                    break;
                }
            }

            // Found a solution, use it
            if( truncate > 0) truncate_text_val = truncate;
        }


        // Actually assign bar
        this.data = new String[len];
        enabled = new boolean[len];
        tab_bar_location = new int[len];

        // Assign ultra lines
        int cur_bar = 1;
        int cur_line_len = 0;
        for( int i = 0; i < len; i++)
        {
            // Make item enabled by default
            enabled[i] = true;

            // Truncate text if necessary
            String text = data[i];
            int text_len = data[i].length();
            // A label is cut only if it is longer than the cut plus one, since the dot takes one
            // char. With a cut of 5, "Settings" (8) becomes "Setti." (6), while a 6 char label is
            // kept whole.
            if( (truncate_text_val > 0) && (text_len > (truncate_text_val + 1)))
            {
                text_len = truncate_text_val + 1;
                text = data[i].substring( 0, truncate_text_val) + ".";
            }

            // New bar just started => need to make room for text
            cur_line_len += text_len;
            // Same greedy rule as simulate_bars_truncate, so the bar count matches the one checked
            // against max_bars. A label longer than max_char still sits alone in a bar.
            if( cur_line_len > max_char)
            {
                cur_bar++;
                cur_line_len = text_len;
            }

            // Bar indexes are 0-based. Bar 0 is added first to main_layout, so it is the top row.
            tab_bar_location[i] = cur_bar - 1;
            this.data[i] = text;
        }
        nb_tab_bar = cur_bar;

        // Bars are in inversed order?
        if( inverse_lines)
        {
            // Mirrors the index so the first labels end up in the bottom bar. With 3 bars, index 0
            // becomes 2.
            for( int i = 0; i < len; i++)
                tab_bar_location[i] = nb_tab_bar - tab_bar_location[i] - 1;
        }



        /////////
        // Setup default colors:
        setup_default_colors();
    }


    private void setup_default_colors(  )
    {
        color_on_back     = ContextCompat.getColor( ctx, R.color.blue_controls);
        color_on_text     = ContextCompat.getColor( ctx, R.color.white);
        color_off_back    = ContextCompat.getColor( ctx, R.color.white);
        color_off_text    = color_on_back;
        color_disabled_back  = ContextCompat.getColor( ctx, R.color.white);
        color_disabled_text  = ContextCompat.getColor( ctx, R.color.middle_grey);
    }


    /**
     * Only read when buttons are created, so a new size shows after the next rebuild_layout.
     */
    public void set_textsize_dp( int nb)
    {
        if( nb <= 0) return;

        this.textsize_dp = nb;
    }


    /**
     * Only records the flag. The button changes at the next set_active, click or rebuild_layout.
     */
    public boolean set_enabled( int id, boolean bval)
    {
        if( (id >= len) || (id < 0)) return( false);

        enabled[id] = bval;
        return( true);
    }


    /**
     * Restyles the buttons at once, so the layout must already have been built through get_layout
     * or rebuild_layout.
     */
    public boolean set_active( int id)
    {
        if( (id >= len) || (id < 0)) return( false);

        current_id = id;
        update_selection();
        return( true);
    }


    /**
     * Returns how many bars are needed if every label is capped at max_word_len + 1 chars, or -1
     * on a null label.
     */
    private int simulate_bars_truncate( String[] data, int max_word_len)
    {
        int cur_bar = 1;
        int cur_line_len = 0;
        for( int i = 0; i < data.length; i++)
        {
            // Sanity check
            if( data[i] == null) return( -1);

            // Get size but truncated
            int tlen = data[i].length();
            if( tlen > max_word_len + 1) tlen = max_word_len + 1;

            // New bar just started => need to make room for text
            cur_line_len += tlen;
            if( cur_line_len > max_char)
            {
                cur_bar++;
                cur_line_len = tlen;
            }
        }

        return( cur_bar);
    }




    /**
     * Each call builds a new view tree and replaces main_layout. A layout fetched earlier is left
     * as it was and is not updated.
     */
    public void rebuild_layout(  )
    {
        // Create bar layouts
        bar_layout = new LinearLayout[nb_tab_bar];
        btns = new Button[len];


        // Create main layout and add it to: main_layout
        main_layout = new LinearLayout( ctx);
        main_layout.setOrientation( LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bar_params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bar_params.gravity = Gravity.CENTER_VERTICAL;
        main_layout.setLayoutParams( bar_params);

        // set button view (depend on class instance variables)
        float scale = res.getDisplayMetrics().density;
        // Rounded to the nearest pixel: at density 2.625, 2 dp gives 5 px and 1 dp gives 3 px.
        int pixels_ext_padding = (int) (2 * scale + 0.5f);// 2 dip / 2px
        int pixels_int_margin  = (int) (1 * scale + 0.5f);// 1 dip / 1px


        // Setup Params
        // rem: 0 => disable weight
        LinearLayout.LayoutParams cell_params      = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Width 0 with weight 1 gives every cell in a bar an equal share of its width, whatever
        // the label length.
        cell_params.weight = 1.0f;
        cell_params.setMargins( 0, 0, 0, 0);

        LinearLayout.LayoutParams text_params      = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT);
        text_params.weight = 1.0f;
        // The bottom margin and the spacer let the bar background, in the active color, show as a
        // thin border under and beside each button.
        text_params.setMargins( 0, 0, 0, pixels_int_margin);


        LinearLayout.LayoutParams margin_params    = new LinearLayout.LayoutParams( pixels_int_margin, ViewGroup.LayoutParams.WRAP_CONTENT);
        margin_params.gravity = Gravity.CENTER_VERTICAL;

        // Create all intermediary bar layout
        for( int i = 0; i < nb_tab_bar; i++)
        {
            bar_layout[i] = new LinearLayout( ctx);
            bar_layout[i].setOrientation( LinearLayout.HORIZONTAL);
            bar_layout[i].setLayoutParams( bar_params);

            // Highlight bar
            bar_layout[i].setBackgroundColor( color_on_back);

            // Actually add
            main_layout.addView( bar_layout[i]);
        }


        // Create cells and assign them to bars
        // => Cell Width defined as wrap_content, all button set at 100%
        for( int i = 0; i < len; i++)
        {
            // Create cell (yes, multiple layout are created, just for margin)
            LinearLayout cell_layout = new LinearLayout( ctx);
            cell_layout.setOrientation( LinearLayout.HORIZONTAL);
            cell_layout.setPadding( 0, 0 ,0 ,0 );
            cell_layout.setLayoutParams( cell_params);

            // Create button
            btns[i] = new Button( ctx);

            btns[i].setOnClickListener( ocl_btn);
            btns[i].setText( data[i]);
            btns[i].setLayoutParams( text_params);


            btns[i].setBackgroundColor( color_off_back);
            btns[i].setTextColor( color_off_text);
            btns[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize_dp) ;

            // Setup internal and padding and text
            btns[i].setPadding ( 0, pixels_ext_padding, 0, pixels_ext_padding );
            // Both minimum setters are cleared so the height follows the text plus the 2 dp
            // padding rather than the button style minimum.
            btns[i].setMinimumHeight(0);
            btns[i].setMinHeight(0);
            btns[i].setMinimumWidth( 0);
            btns[i].setMinWidth(0);
            // Labels are shown as given, without caps from the button style.
            btns[i].setAllCaps( false );

            // Set little empty space spacer at right => simulate border
            Space mspace = new Space(ctx);
            mspace.setLayoutParams( margin_params);


            // Add Cell to the correct bar
            cell_layout.addView( btns[i]);
            cell_layout.addView( mspace);
            bar_layout[tab_bar_location[i]].addView( cell_layout);
        }


        // Set default active if defined
        update_selection( );
    }


    private void update_selection( )
    {
        // Every button is restyled. Disabled takes precedence over the highlight, so a disabled
        // active tab shows grey but stays current_id.
        for( int i = 0; i < len; i++)
        {
            if( i == current_id)
            {
                set_button( btns[i], true, !enabled[i]);
            }
            else
            {
                set_button( btns[i], false, !enabled[i]);
            }
        }
    }

    public int get_current_selected(  )
    {
        return( current_id);
    }



    // Set color and enable status
    private void set_button( Button btn, boolean is_on, boolean is_disabled)
    {
        //Disabled button override on/off color;
        if( is_disabled)
        {
            btn.setBackgroundColor( color_disabled_back);
            btn.setTextColor( color_disabled_text);
            // A disabled button fires no clicks, so it never reaches handle_button_click.
            btn.setEnabled( false);
        }
        else
        {
            btn.setEnabled( true);
            if( is_on)
            {
                btn.setBackgroundColor( color_on_back);
                btn.setTextColor( color_on_text);
            }
            else // is off
            {
                btn.setBackgroundColor( color_off_back);
                btn.setTextColor( color_off_text);
            }
        }
    }


    //
    // Manage single element with nb bars higher.
    /////////////////////////////////////////////////////////////////////////
    private void handle_button_click( View v)
    {
        int found_id = -1;

        for( int i = 0; i < len; i++)
        {
            if( v == btns[i])
            {
                found_id  = i;
                // current_id changes before the restyle, so the highlight follows the click. The
                // listener fires on every click, including a click on the already active tab.
                current_id = i;
                break;
            }
        }

        // For future: add highlight difference for menu change?
        update_selection( );

        // Notify listener (found_id is -1 if the clicked view was not found)
        if( on_menu_cl != null)
            on_menu_cl.onMenuChanged( found_id);
    }



    //Register a view so that it gets notified of a new menu;
    public void setOnMenuChangedListener( MenuChangedListener cl)
    {
        on_menu_cl = cl;
    }


    public LinearLayout get_layout(  )
    {
        // Built only once here. Later text size changes need an explicit rebuild_layout.
        if( main_layout == null) rebuild_layout();

        return( main_layout);
    }


    public void set_visible( boolean new_bval)
    {
        // Before the first build there is nothing to show or hide. GONE also frees the space the
        // bars take.
        if( main_layout == null) return;

        if( new_bval) main_layout.setVisibility( View.VISIBLE);
        else          main_layout.setVisibility(View.GONE);
    }
}
