/*
 * Collects details of a business near an airport and returns them to the caller as extras on the
 * result intent. The airport code arrives in the launching intent's "code" extra and is shown in a
 * description line. OK runs validate_form, which checks the required fields, a rating when a
 * comment is given, and network availability, and shows an alert dialog for the first failure. On
 * OK or cancel, finish_with_result writes an rv extra (0 submitted, -1 cancelled) and, on OK, the
 * form values. It returns them with RESULT_OK, so callers must read rv rather than the result
 * code.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AddBusinessActivity extends AppCompatActivity {

    private AirMateApplication app;
    private CheckBox cb_own_business;
    private TextView tv_ok;
    private TextView tv_cancel;
    private TextView tv_type_near;
    private Spinner sp_type;
    private Resources res;

    private EditText textbox_name;
    private EditText textbox_address;
    private EditText textbox_city;
    private EditText textbox_zip;
    private EditText textbox_tel;
    private EditText textbox_email;
    private EditText textbox_web;
    private EditText textbox_comment;
    private RatingBar rating_bar;
    /**
     * Set to 1 on the first change of the rating bar and never reset, so it records whether the
     * bar was touched at all.
     */
    private int rated;
    private String airport_code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_business);
        app = (AirMateApplication) getApplication();
        if(!app.check_not_resume_killed_app(this)) return;

        rated = 0;
        airport_code = null;
        // A missing extras bundle leaves airport_code null; extras without a "code" entry give an
        // empty string instead.
        if (getIntent().getExtras() != null) {
            airport_code = getIntent().getExtras().getString("code", "");
        }

        if (airport_code == null) finish();

        textbox_name = (EditText) findViewById(R.id.textbox_name);
        textbox_address = (EditText) findViewById(R.id.textbox_address);
        textbox_city = (EditText) findViewById(R.id.textbox_city);
        textbox_zip = (EditText) findViewById(R.id.textbox_zip);
        textbox_tel = (EditText) findViewById(R.id.textbox_tel);
        textbox_email = (EditText) findViewById(R.id.textbox_email);
        textbox_web = (EditText) findViewById(R.id.textbox_web);
        textbox_comment = (EditText) findViewById(R.id.textbox_comment);

        tv_ok = (TextView) findViewById(R.id.text_ok);
        tv_cancel = (TextView) findViewById(R.id.text_cancel);
        tv_type_near = (TextView) findViewById(R.id.text_type_near);

        rating_bar = (RatingBar) findViewById(R.id.rating_bar);
        cb_own_business = (CheckBox) findViewById(R.id.cb_own_business);

        sp_type = (Spinner) findViewById(R.id.spinner_type);
        res = getResources();
        // Starts the type spinner on its first entry, so the lookup into addbusiness_val_type in
        // finish_with_result has a selected position.
        sp_type.setSelection(0);

        // The format string is lower-cased before the airport code is inserted, so the code keeps
        // its own case.
        tv_type_near.setText(String.format(res.getString(R.string.addbusiness_near_desc).toLowerCase(), airport_code));

        setup_buttons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!app.check_not_resume_killed_app(this)) return;
    }

    private void setup_buttons() {
        RatingBar.OnRatingBarChangeListener rbcl;

        // Any rating change marks the form as rated, since fromUser is not checked.
        rbcl = new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                rated = 1;
            }
        };

        rating_bar.setOnRatingBarChangeListener(rbcl);

        // One listener serves both text views, which it tells apart by identity. Cancel returns -1
        // at once; OK returns 0 only after validation passes and otherwise leaves the screen open.
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == tv_cancel) {
                    finish_with_result(-1);
                } else if(v == tv_ok) {
                    if(validate_form() == true) {
                        finish_with_result(0);
                    }
                }

            }
        };

        tv_ok.setOnClickListener(cl);
        tv_cancel.setOnClickListener(cl);
    }

    private void finish_with_result(int rv) {
        // The launching intent is reused as the result, so its original extras, such as code,
        // travel back with the new ones.
        Intent data = getIntent();
        data.putExtra("rv", rv);

        if(rv == 0) {
            data.putExtra("name", textbox_name.getText().toString().trim());
            data.putExtra("address", textbox_address.getText().toString().trim());
            data.putExtra("city", textbox_city.getText().toString().trim());
            data.putExtra("zip", textbox_zip.getText().toString().trim());
            data.putExtra("tel", textbox_tel.getText().toString().trim());
            data.putExtra("email", textbox_email.getText().toString().trim());
            data.putExtra("web", textbox_web.getText().toString().trim());
            data.putExtra("comment", textbox_comment.getText().toString().trim());
            data.putExtra("rated", rated);
            // The float rating is rounded to the nearest whole number, so 3.5 becomes 4.
            data.putExtra("rating", Math.round(rating_bar.getRating()));
            // The spinner position indexes the addbusiness_val_type array, and that entry is
            // parsed as an integer. The array must line up with the spinner's entries and hold
            // only numbers, or parseInt throws.
            data.putExtra("type", Integer.parseInt(res.getStringArray(R.array.addbusiness_val_type)[sp_type.getSelectedItemPosition()]));
            if(cb_own_business.isChecked()) {
                data.putExtra("own_business", 1);
            } else {
                data.putExtra("own_business", 0);
            }
        }
        // RESULT_OK is set even on cancel; only the rv extra tells the outcomes apart.
        setResult(RESULT_OK, data);
        finish();
    }

    boolean validate_form() {
        String title = null;
        String msg = null;

        // The checks run in order and only the first failure is reported: name, then city, then
        // address, then a comment without a rating, then the network.
        if(textbox_name.getText().toString().trim().equals("")) {
            msg = res.getString(R.string.addbusiness_title_no_name);
            title = res.getString(R.string.addbusiness_text_no_name);

        } else if(textbox_city.getText().toString().trim().equals("")) {
            msg = res.getString(R.string.addbusiness_title_no_addr);
            title = res.getString(R.string.addbusiness_text_city);
        } else if(textbox_address.getText().toString().trim().equals("")) {
            msg = res.getString(R.string.addbusiness_title_no_addr);
            title = res.getString(R.string.addbusiness_text_no_addr);
        } else if(textbox_comment.getText().toString().trim().equals("") == false && rated == 0) {
            msg = res.getString(R.string.addbusiness_title_no_rating);
            title = res.getString(R.string.addbusiness_text_no_rating);
        } else if(!app.is_network_available()) {
            msg = res.getString(R.string.title_no_network_generic);
            title = res.getString(R.string.text_no_network_generic);
        }

        if(msg != null) {
            dialog_box(AddBusinessActivity.this, msg, title, 2);
            return false;
        }
        return true;
    }

    /**
     * type 1 picks the info icon and 2 the alert icon; any other value leaves the dialog without
     * an icon. The OK and dismiss listeners do nothing, so the form stays as it was.
     */
    public void dialog_box(Context context, String title, String text, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(text)
                .setTitle(title);

        if(type == 1) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        } else if(type == 2) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


}
