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
 * Two-level menu: a bottom bar of top-level labels, data[x][0], with one bar per x above it
 * holding the sub entries data[x][1..]. Only the sub bar of the selected top-level entry is
 * visible.
 */
public class TabBarTreeHelper
{
    //Any class that wants to be notified of menu changed will have to implement this
    public interface MenuChangedListener
    {
        // Called when a menu entry has been clicked :
        public void onMenuChanged( int new_x, int new_y);
    }


    // Attributes management
    private Button[][]       btns              = null;
    private LinearLayout[]   upbar_layout      = null;
    private LinearLayout     downbar_layout    = null;

    private String[][]       data              = null;
    private boolean[][]      enabled           = null;

    private int current_x                       = 0;
    /**
     * update_bars_selection highlights column current_y + 1, and a click on a sub entry stores its
     * column minus one here.
     */
    private int current_y                       = 0;
    private int len_x                           = 0;
    private int len_y                           = 0;

    // Bar Styling
    private Context ctx                 = null;
    private int textsize_dp             = 14;
    private Resources res               = null;
    private int color_on_back, color_on_text, color_off_back, color_off_text, color_disabled_back, color_disabled_text;

    // Callbacks
    private MenuChangedListener on_menu_cl  = null;
    private View.OnClickListener ocl_btn    = null;

    // Main Layout
    private LinearLayout main_layout     = null; // Layout containinig both bars

    /**
     * Every row is read up to the length of data[0]: longer rows are cut there, and a shorter row
     * throws. If data is empty or data[0] has fewer than 2 entries, the constructor returns early
     * and leaves labels, flags and colors unset.
     */
    public TabBarTreeHelper( Context ctx, Resources res, String[][] data)
    {
        len_x = data.length;
        if( len_x == 0) return;

        // At least 2 entries per column (1st one must be filled)
        len_y = data[0].length;
        if( len_y <= 1) return;

        // Set parameters
        this.ctx = ctx;
        this.res = res;

        // What must be done when a cell is clicked
        ocl_btn =
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v) { handle_button_click( v); }
                };


        // Labels go into a new array, so later changes to the caller's array do not affect this
        // menu. Null sub entries are kept and produce no button.
        this.data = new String[len_x][len_y];
        enabled   = new boolean[len_x][len_y];

        for( int x = 0; x < len_x; x++)
        {
            for( int y = 0; y < len_y; y++)
            {
                enabled[x][y] = true;
                this.data[x][y] = data[x][y];
            }
        }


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


    public void set_textsize_dp( int nb)
    {
        if( nb <= 0) return;

        this.textsize_dp = nb;
    }


    public boolean set_enabled( int x, int y, boolean bval)
    {
        if( (x >= len_x) || (y >= len_y) ||
                (x < 0)     || (y < 0)) return( false);

        // Null cells have no button, so they can be neither enabled nor made active.
        if( data[x][y] == null) return( false);

        enabled[x][y] = bval;
        return( true);
    }


    /**
     * Nothing is restyled here; the stored position shows at the next rebuild_layout.
     */
    public boolean set_active( int x, int y)
    {
        if( (x >= len_x) || (y >= len_y) ||
                (x < 0)     || (y < 0)) return( false);

        if( data[x][y] == null) return( false);

        current_x = x;
        current_y = y;

        return( true);
    }



    /**
     * Each call builds a new view tree and replaces main_layout. A layout fetched earlier is not
     * updated.
     */
    public void rebuild_layout(  )
    {
        // Create bar layouts
        upbar_layout = new LinearLayout[len_x];
        btns = new Button[len_x][len_y];

        // Create main layout and add it to: main_layout
        main_layout = new LinearLayout( ctx);
        main_layout.setOrientation( LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bar_params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bar_params.gravity = Gravity.CENTER_VERTICAL;
        main_layout.setLayoutParams( bar_params);


        // Create down label
        downbar_layout = new LinearLayout( ctx);
        downbar_layout.setOrientation( LinearLayout.HORIZONTAL);
        downbar_layout.setLayoutParams( bar_params);
        // The active color behind the cells shows through the margins and spacers as borders.
        downbar_layout.setBackgroundColor( color_on_back);


        // set button view (depend on class instance variables)
        float scale = res.getDisplayMetrics().density;
        // At density 2.625, 2 dp rounds to 5 px and 1 dp to 3 px.
        int pixels_ext_padding = (int) (2 * scale + 0.5f);// 2 dip / 2px
        int pixels_int_margin  = (int) (1 * scale + 0.5f);// 1 dip / 1px


        // Setup Params
        // rem: 0 => disable weight
        LinearLayout.LayoutParams cell_params      = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Width 0 with weight 1 gives every cell in a bar an equal share of the width.
        cell_params.weight = 1.0f;
        cell_params.setMargins( 0, 0, 0, 0);

        LinearLayout.LayoutParams text_params      = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT);
        text_params.weight = 1.0f;
        text_params.setMargins( 0, 0, 0, pixels_int_margin);


        LinearLayout.LayoutParams margin_params    = new LinearLayout.LayoutParams( pixels_int_margin, ViewGroup.LayoutParams.WRAP_CONTENT);
        margin_params.gravity = Gravity.CENTER_VERTICAL;

        // Create cells and assign them to bars
        // => Cell Width defined as wrap_content, all button set at 100%
        for( int x = 0; x < len_x; x++)
        {
            // Create cell (yes, multiple layout are created, just for margin)
            LinearLayout cell_layout = new LinearLayout( ctx);
            cell_layout.setOrientation( LinearLayout.HORIZONTAL);
            cell_layout.setPadding( 0, 0 ,0 ,0 );
            cell_layout.setLayoutParams( cell_params);

            // Create button
            btns[x][0] = new Button( ctx);

            btns[x][0].setOnClickListener( ocl_btn);
            btns[x][0].setText( data[x][0]);
            btns[x][0].setLayoutParams( text_params);

            btns[x][0].setBackgroundColor( color_off_back);
            btns[x][0].setTextColor( color_off_text);
            btns[x][0].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize_dp) ;

            // Setup internal and padding and text
            btns[x][0].setPadding ( 0, pixels_ext_padding, 0, pixels_ext_padding );
            // Clearing both minimums lets the height follow the text plus the 2 dp padding.
            btns[x][0].setMinimumHeight(0);
            btns[x][0].setMinHeight(0);
            btns[x][0].setMinimumWidth( 0);
            btns[x][0].setMinWidth(0);
            btns[x][0].setAllCaps( false );

            // Set little empty space spacer at right => simulate border
            Space mspace = new Space(ctx);
            mspace.setLayoutParams( margin_params);


            // Add Cell to the correct bar
            cell_layout.addView( btns[x][0]);
            cell_layout.addView( mspace);
            downbar_layout.addView( cell_layout);


            // Create higher bar
            upbar_layout[x] = new LinearLayout( ctx);
            upbar_layout[x].setOrientation( LinearLayout.HORIZONTAL);
            upbar_layout[x].setLayoutParams( bar_params);

            // Highlight bar
            upbar_layout[x].setBackgroundColor( color_on_back);


            // Starts at 1 because column 0 is the top-level label, already placed in the bottom
            // bar.
            for( int y = 1; y < len_y; y++)
            {
                // Skip empty cells
                if( data[x][y] == null)
                {
                    // A null entry keeps a null slot in btns. Restyling skips it and a click never
                    // matches it.
                    btns[x][y] = null;
                    continue;
                }

                // Create cell (yes, multiple layout are created, just for margin)
                LinearLayout ucell_layout = new LinearLayout( ctx);
                ucell_layout.setOrientation( LinearLayout.HORIZONTAL);
                ucell_layout.setPadding( 0, 0 ,0 ,0 );
                ucell_layout.setLayoutParams( cell_params);

                // Create button
                btns[x][y] = new Button( ctx);

                btns[x][y].setOnClickListener( ocl_btn);
                btns[x][y].setText( data[x][y]);
                btns[x][y].setLayoutParams( text_params);

                btns[x][y].setBackgroundColor( color_off_back);
                btns[x][y].setTextColor( color_off_text);
                btns[x][y].setTextSize(TypedValue.COMPLEX_UNIT_DIP, textsize_dp) ;

                // Setup internal and padding and text
                btns[x][y].setPadding ( 0, pixels_ext_padding, 0, pixels_ext_padding );
                btns[x][y].setMinimumHeight( 0);
                btns[x][y].setMinHeight( 0);
                btns[x][y].setMinimumWidth( 0);
                btns[x][y].setMinWidth(0);
                btns[x][y].setAllCaps( false );

                // Set little empty space spacer at right => simulate border
                Space mspace2 = new Space(ctx);
                mspace2.setLayoutParams( margin_params);


                // Add element to bars (do not hier at the moment)
                ucell_layout.addView( btns[x][y]);
                ucell_layout.addView( mspace2);
                upbar_layout[x].addView( ucell_layout);
            }

            // Initially hide up bar
            upbar_layout[x].setVisibility( View.GONE);
            // Only one sub bar is visible at a time, so they all take the same row above the
            // bottom bar.
            main_layout.addView( upbar_layout[x]);
        }

        // Added last, so the top-level labels form the bottom row.
        main_layout.addView( downbar_layout);

        // Set default active if defined
        update_bars_selection( );
    }


    /**
     * Only the sub row of current_x is restyled. The other rows are GONE and get restyled when
     * their top-level entry becomes current.
     */
    private void update_bars_selection(  )
    {
        // Update first label bar
        for( int x = 0; x < len_x; x++)
        {
            if( x == current_x)
            {
                // Disabled takes precedence over the highlight.
                set_button( btns[x][0], true,  !enabled[x][0]);

                // Show second layout
                upbar_layout[x].setVisibility(View.VISIBLE);
            }
            else
            {
                set_button( btns[x][0], false,  !enabled[x][0]);

                // Hide second layout
                upbar_layout[x].setVisibility(View.GONE);
            }
        }


        // Update selected bar
        for( int y = 1; y < len_y; y++)
        {
            if( y == (current_y + 1))
            {
                if( btns[current_x][y] != null)
                    set_button( btns[current_x][y], true,  !enabled[current_x][y]);
            }
            else
            {
                if( btns[current_x][y] != null)
                    set_button( btns[current_x][y], false,  !enabled[current_x][y]);
            }
        }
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
        // A sub entry click reports its column minus one. A top-level click sets current_y to 0,
        // which highlights the first sub entry, so both that click and a click on the first sub
        // entry report y 0. A view matching no button changes nothing and is not reported.
        int found_x = -1;
        int found_y = -1;

        for( int x = 0; x < len_x; x++)
        {
            if( v == btns[x][0])
            {
                found_x  = x;
                found_y  = 0; // Cell 0
                current_x = x;
                current_y = found_y;
                break;
            }

            // Otherwise search for potential active cell
            boolean breakup = false;
            for( int y = 1; y < len_y; y++)
            {
                if( v == btns[x][y])
                {
                    found_x  = x;
                    found_y  = y - 1; // Because using 1..len_y;
                    current_x = x;
                    current_y = found_y;
                    breakup = true;
                    break;
                }
            }

            // Found active, no need to continue
            if( (found_x != -1) && (found_y != -1)) breakup = true;
            if( breakup) break;
        }

        // Did not find active -> return early
        if( (found_x == -1) || (found_y == -1)) return;


        // For future: add highlight difference for menu change?
        update_bars_selection( );

        // Notify listener if clicked was found
        if( on_menu_cl != null)
            on_menu_cl.onMenuChanged( found_x, found_y);
    }



    //Register a view so that it gets notified of a new menu;
    public void setOnMenuChangedListener( MenuChangedListener cl)
    {
        on_menu_cl = cl;
    }


    public LinearLayout get_layout(  )
    {
        // Built only once here. A later set_active or text size change needs rebuild_layout to
        // show.
        if( main_layout == null) rebuild_layout();

        return( main_layout);
    }

}
