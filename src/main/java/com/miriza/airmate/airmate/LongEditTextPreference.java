package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

//
// LongEditTextPreference
//
public class LongEditTextPreference extends DialogPreference {

    // preference value
    private String value;

    // dialog description, if any
    private String dialog_desc;

    // text / description views
    private TextView tv_title;
    private TextView tv_desc;

    // value edit view
    private EditText edit_value;

    // change listener (if any)
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public LongEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The value lives only in this object and is never written to SharedPreferences; callers
        // read it with getText() and learn of changes through the listener.
        setPersistent(false);
        value = "";
        dialog_desc = "";
        setDialogLayoutResource(R.layout.dialog_longedittextpref);
        setDialogTitle(null);
        listener = null;
    }

    public void set_changed_listener(SharedPreferences.OnSharedPreferenceChangeListener l){
        listener = l;
    }

    // ********************************************** value *********************************************

    public void setText(String _value){
        value = _value;
    }

    public String getText(){
        return(value);
    }

    // ****************************************** dialog description *****************************************

    public void setDialogDesc(String _dialog_desc){
        dialog_desc = _dialog_desc;
    }

    // ********************************************* dialog layout *********************************************

    @Override
    protected void onBindDialogView(View view){
        setDialogTitle(null); // title is shown in the layout instead
        super.onBindDialogView(view);

        tv_title = view.findViewById(R.id.text_title);
        tv_desc = view.findViewById(R.id.text_desc);
        edit_value = view.findViewById(R.id.textbox_value);
        // The keyboard is limited to digits with a decimal point; the text is stored as typed,
        // with no further parsing or range check.
        edit_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // The views exist only once the dialog layout is bound, so they are looked up first.
        // getTitle() must be non-null here, or toString() throws.
        tv_title.setText(getTitle().toString()); // after the tv creation => otherwise tv is null
        tv_desc.setText(dialog_desc.toString());
        edit_value.setText(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // super method: sets the dialog result according to buttons clicked
        super.onDialogClosed(positiveResult);

        // if positive result (yes button), set the new selected value
        if(positiveResult){
            // The value changes only on the positive button; cancelling keeps the previous value.
            // The listener gets the preference key, but nothing has been persisted under it.
            value = edit_value.getText().toString();

            // changed listener
            if(listener != null){
                listener.onSharedPreferenceChanged(getSharedPreferences(), getKey());
            }
        }
    }

}
