/*
 * Asks the user for an airport in a dialog with a text field, shows a live count of matching
 * airports as they type, and resolves the choice when Search is pressed. get_airport_code matches
 * the typed text against the given airports array and stores a unique hit in found_code, which the
 * Search handler then reads. A unique match is passed to the OnAirportPickedListener, which must
 * be set before display_dialog to be called. Zero matches show an error and leave the dialog open.
 * Several matches, or empty input, close the dialog and start AirportSearchActivity for a result
 * under result_id.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AirportPickerHelper {
    public interface OnAirportPickedListener {
        void onAirportPicked(String airport_code);
    }

    private AirMateApplication app;
    private Context ctx;
    private AppCompatActivity parent;
    /**
     * Request code passed to startActivityForResult, so the parent activity can tell this search's
     * result apart in onActivityResult.
     */
    private int result_id;
    private AirMateAirport[] airports;

    private Resources res;
    private AutoCompleteTextView actview_airport;
    private TextView airport_search_dialog_resnb;
    private AlertDialog airport_search_dialog;
    /**
     * Set only by get_airport_code when exactly one airport matches; display_dialog resets it to
     * an empty string.
     */
    private String found_code;
    private OnAirportPickedListener listener;

    public AirportPickerHelper(AirMateApplication app, Context ctx,
                        AppCompatActivity parent, int result_id,
                        AirMateAirport[] airports) {
        this.app = app;
        this.ctx = ctx;
        this.parent = parent;
        this.result_id = result_id;
        this.airports = airports;

        this.res = parent.getResources();
        this.actview_airport = null;
        this.airport_search_dialog_resnb = null;
        this.airport_search_dialog = null;
        this.found_code = "";
        this.listener = null;
    }


    void setOnAirportPickedListener(OnAirportPickedListener listener) {
        this.listener = listener;
    }


    void display_dialog() {
        // Reset so that a code matched in an earlier dialog cannot be picked in this one.
        this.found_code = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        final TextView tview = new TextView(parent);
        this.actview_airport = new AutoCompleteTextView(parent);
        this.airport_search_dialog_resnb = new TextView(parent);

        // Converts 5 and 10 dp to pixels for the current screen; at a density of 2.0 these become
        // 10 and 20 px.
        int px5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
        int px10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
        LinearLayout.LayoutParams tview_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tview_params.setMargins(px5, px10, px5, px5);
        tview.setLayoutParams(tview_params);

        LinearLayout.LayoutParams input_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input_params.setMargins(px5, px5, px5, px5);
        this.actview_airport.setLayoutParams(input_params);
        // The same layout params object is shared by the input field and the result counter.
        this.airport_search_dialog_resnb.setLayoutParams(input_params);
        this.airport_search_dialog_resnb.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        this.actview_airport.setHint(this.res.getString(R.string.airport_search_hint));
        // Plain text input with no keyboard suggestions, combined with the visible-password
        // variation.
        this.actview_airport.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        builder.setTitle(this.res.getString(R.string.settings_airport));
        tview.setText(this.res.getString(R.string.text_airport_search));
        builder.setIcon(R.drawable.ic_search);

        TextWatcher watcher = new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text_in = s.toString().trim();
                int code = get_airport_code(text_in);
                // Empty input (-1) is shown as 0 matches in the counter.
                if (code == -1) code = 0;
                Resources res = AirportPickerHelper.this.res;
                // The singular label is used only for exactly one match, for example "1 airport"
                // but "3 airports".
                String amount_text = (code == 1) ? res.getString(R.string.airport).toLowerCase() :
                        res.getString(R.string.airports).toLowerCase();
                airport_search_dialog_resnb.setText(code + " " + amount_text);
            }
        };
        actview_airport.addTextChangedListener(watcher);

        LinearLayout container = new LinearLayout(parent);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(tview);
        container.addView(actview_airport);
        container.addView(this.airport_search_dialog_resnb);
        builder.setView(container);

        // Placeholder handlers for the builder; the real button handlers are attached after
        // show(), because getButton returns the buttons only once the dialog is shown.
        DialogInterface.OnClickListener dlg_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        };

        builder.setPositiveButton(this.res.getString(R.string.search), dlg_listener);
        builder.setNegativeButton(this.res.getString(R.string.cancel), dlg_listener);

        this.airport_search_dialog = builder.create();
        this.airport_search_dialog.show();

        // We override the onclick functions here to prevent auto dismissal on click
        this.airport_search_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Resources res = AirportPickerHelper.this.res;
                String text_in = actview_airport.getText().toString();
                int code = get_airport_code(text_in);

                // No match keeps the dialog open and shows an error that includes the typed text.
                if (code == 0) {
                    String title_msg = res.getString(R.string.errtitle_invalid_airport_code);
                    String content_msg = String.format(res.getString(R.string.errtext_invalid_airport_code), text_in);
                    AirMateApplication.dialog_box_ok(ctx, title_msg, content_msg, 2);
                }
                else {
                    // A unique match closes the dialog and reports found_code through the
                    // listener; without a listener the choice is dropped.
                    if ((code == 1) && (AirportPickerHelper.this.found_code != null) && !AirportPickerHelper.this.found_code.equals("")) {
                        res.getString(R.string.settings_not_specified);

                        AirportPickerHelper.this.airport_search_dialog.dismiss();
                        if (listener != null)
                            listener.onAirportPicked(AirportPickerHelper.this.found_code);
                    }
                    else {
                        // Several matches, or -1 for empty input, close the dialog and hand the
                        // trimmed text to AirportSearchActivity as a prefix.
                        AirportPickerHelper.this.airport_search_dialog.dismiss();
                        Intent intent = new Intent(parent, AirportSearchActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("prefix", text_in.trim());
                        intent.putExtra("back_title", res.getString(R.string.settings));
                        // The result is delivered to the parent activity's onActivityResult under
                        // result_id, not to the listener.
                        parent.startActivityForResult(intent, result_id);
                    }
                }
            }
        });

        this.airport_search_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AirportPickerHelper.this.airport_search_dialog.dismiss();
            }
        });
    } // end display_dialog()


    // get_airport_code -----------------------------------------------------------------------
    // Does some simple matching
    // Returns -1 => error
    //          0 => no match
    //          1 => unique match, and found_code will contain the result
    //          N => several matches
    private int get_airport_code(String prefix) {
        // Matching is case-insensitive because both the input and the airport fields are
        // lowercased.
        prefix = prefix.trim().toLowerCase();
        if (prefix.equals("")) return -1;
        if (this.airports == null) return -1;
        String found_code = null;
        int num_ok = 0;

        for (int i = 0; i < this.airports.length; i++) {
            String cmp = this.airports[i].code.toLowerCase();
            boolean matching = false;

            // A three-letter input matches an airport code prefix or an exact IATA code, so "abc"
            // matches both code "ABCD" and IATA "ABC".
            if (prefix.length() == 3) {
                matching = cmp.startsWith(prefix) || this.airports[i].iata.toLowerCase().equals(prefix);
            }
            else if (prefix.length() <= 4) {
                // Inputs of one, two or four characters match only by code prefix.
                matching = cmp.startsWith(prefix);
            }
            else { // bigger than 4
                // Inputs longer than four characters also match anywhere in the airport name.
                matching = cmp.startsWith(prefix) || this.airports[i].name.toLowerCase().contains(prefix);
            }

            if (matching) {
                num_ok++;
                // Only the first matching airport's code is kept; it is used only if the final
                // count is 1.
                if (found_code == null) found_code = this.airports[i].code;
            }
        }

        // City-name prefixes are tried only when no code, IATA or name match was found.
        if (num_ok == 0) {
            for (int i = 0; i < this.airports.length; i++) {
                String cmp = this.airports[i].city.toLowerCase();

                if (cmp.startsWith(prefix)) {
                    num_ok++;
                    if (found_code == null) found_code = this.airports[i].code;
                }
            }
        }

        // For any count other than 1, the stored found_code keeps its previous value, so callers
        // must check the return value before reading it.
        if (num_ok == 1)
            this.found_code = found_code;

        return num_ok;
    }
} // end class AirportPickerHelper
