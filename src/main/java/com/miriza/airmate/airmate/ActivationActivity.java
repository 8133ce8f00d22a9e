/*
 * Lets a user activate an account by sending a numeric code through app.nat_hnd.ws_ca, ask for the
 * activation email again through ws_saa, or open a prefilled support email or SMS. A shared
 * TextWatcher re-runs validate_form after every edit of either box. validate_form recolors the
 * submit and resend buttons and returns a 0–3 status that each click handler reads before going
 * on. onResume loads the email, the username and the country code that the help and SMS handlers
 * use, so those handlers depend on onResume having run. A successful activation shows a dialog
 * whose dismissal opens FlightPlansActivity and closes this screen.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ActivationActivity extends AppCompatActivity {

    private AirMateApplication app;

    private EditText editbox_email;
    private EditText editbox_code;
    private String country_code;
    private String username;

    private int btncolor_disabled;
    private int btncolor_enabled;
    private int btncolor_enabled_green;

    Button button_submit;
    Button button_help;
    Button button_sms;
    Button button_resend;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        app = (AirMateApplication) getApplication();

        // When check_not_resume_killed_app returns false, onCreate stops before it looks up views
        // or attaches listeners, so the view fields stay null.
        if(!app.check_not_resume_killed_app(this)) return;

        editbox_email = (EditText) findViewById(R.id.textbox_email);
        editbox_code = (EditText) findViewById(R.id.textbox_code);

        button_submit = (Button) findViewById(R.id.button_submit);
        button_help = (Button) findViewById(R.id.button_help);
        button_sms = (Button) findViewById(R.id.button_sms);
        button_resend = (Button) findViewById(R.id.button_resend);

        setup_form_validation();
        // Runs once before any typing so that both buttons start with colors that match what the
        // boxes hold at creation.
        validate_form();
        setup_buttons();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as in onCreate; returning here also skips the reads below, which need the
        // views found in onCreate.
        if(!app.check_not_resume_killed_app(this)) return;

        // Reloaded on every resume, so anything the user typed in the email box is replaced by the
        // stored address.
        editbox_email.setText(app.nat_hnd.get_user_email());
        username = app.nat_hnd.get_user_name();
        String[] user = app.nat_hnd.get_user();
        // The country code comes from index 9 of the user record. A null or shorter record gives
        // an empty string, which keeps the equals checks in the SMS handler from throwing and
        // sends them to the non-matching branch.
        if(user != null && user.length > 9) {
            country_code = user[9];
        } else {
            country_code = "";
        }
    }

    private void setup_form_validation() {
        // The colors are resolved once here and reused by validate_form, so this must run before
        // the first validate_form call, as onCreate does.
        btncolor_disabled = ContextCompat.getColor(this, R.color.grey_disabled);
        btncolor_enabled = ContextCompat.getColor(this, R.color.colorBack);
        btncolor_enabled_green = ContextCompat.getColor(this, R.color.green_btn);

        // One watcher is shared by both boxes; only afterTextChanged acts, and it revalidates the
        // whole form when either box changes.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validate_form();
            }
        };

        editbox_email.addTextChangedListener(tw);
        editbox_code.addTextChangedListener(tw);
    }

    private void setup_buttons() {
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = null;
                String text = null;
                Resources res = getResources();
                int rv;
                String code = editbox_code.getText().toString().trim();
                // The code is reported against the stored user email, not the text in the email
                // box, so the error message names the address on record.
                String email = app.nat_hnd.get_user_email();

                // Submitting only needs a valid code: status 0 (both valid) or 2 (only the email
                // invalid) passes, while 1 or 3 shows a short hint and returns. For example, the
                // code "12345" is below the six-digit minimum, which gives 1 or 3.
                int form_validation = validate_form();

                if(form_validation != 0 && form_validation != 2) {
                    String msg = res.getString(R.string.activation_helper_code);
                    Toast toast = Toast.makeText(ActivationActivity.this, msg, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }



                rv = app.nat_hnd.ws_ca(code);

                // 0 means activation succeeded, and 1 and 2 lead to different error dialogs. Any
                // other value sets no title, so no dialog is shown.
                if(rv == 0) {
                    handle_activation_success();
                    return;
                }
                else if(rv == 1) {
                    title = res.getString(R.string.errtitle_invalid_code);
                    text = String.format(res.getString(R.string.errtext_invalid_code), email);
                }
                else if(rv == 2) {
                    title = res.getString(R.string.errtitle_cannot_activate);
                    text = res.getString(R.string.errtext_cannot_activate);
                }

                if(title != null)
                    error_dialog_box(ActivationActivity.this, title, text, true);
            }
        });


        button_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an ACTION_SENDTO mailto intent with one recipient and a subject that
                // includes the username loaded in onResume. It starts only when some activity can
                // handle it, so on a device without a mail app the tap does nothing.
                String[] recipients = new String[1];
                Resources res = getResources();

                recipients[0] = "support@vendor.example";
                Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                String msg = String.format(res.getString(R.string.activation_email_text), username);
                intent.putExtra(Intent.EXTRA_SUBJECT, msg);
                if(intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        button_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources res = getResources();
                Intent intent;

                // The listed country codes choose one SMS number, and every other value, including
                // the empty string, chooses the other.
                if(country_code.equals("US") || country_code.equals("U1") || country_code.equals("U2") || country_code.equals("U3") || country_code.equals("U4") || country_code.equals("U5") || country_code.equals("CA")) {
                    intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100200"));
                }else{
                    intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100100"));
                }
                String msg = String.format(res.getString(R.string.activation_sms_text), username);
                // The username-filled message goes in the sms_body extra; as with the help button,
                // the intent starts only if something can resolve it.
                intent.putExtra("sms_body", msg);
                if(intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }

            }
        });

        button_resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = null;
                String text = null;
                int rv;
                // Unlike submit, resend uses the email typed in the box, so the user can correct
                // the address before asking for another message.
                String email = editbox_email.getText().toString().trim();
                Resources res = getResources();
                boolean isalert;

                // Resending only needs a valid email: status 0 or 1 (only the code invalid)
                // passes, while 2 or 3 shows a hint that names the typed email.
                int form_validation = validate_form();

                if(form_validation != 0 && form_validation != 1) {
                    String msg = String.format(res.getString(R.string.activation_helper_email), email);
                    Toast toast = Toast.makeText(ActivationActivity.this, msg, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                isalert = false;
                // A zero result shows an info dialog confirming the resend; any other value shows
                // an alert-style failure dialog.
                rv = app.nat_hnd.ws_saa(email);

                if(rv == 0) {
                    title = res.getString(R.string.errtitle_activation_resent);
                    text = String.format(res.getString(R.string.errtext_activation_resent), email);
                }
                else {
                    title = res.getString(R.string.errtitle_cannot_send_email);
                    text = res.getString(R.string.errtext_cannot_send_email);
                    isalert = true;
                }

                if(title != null)
                    error_dialog_box(ActivationActivity.this, title, text, isalert);


            }
        });
    }

    // Returns 0 if code and email are valid, 1 if the code is invalid,
    // 2 if the email is invalid, 3 if both are invalid
    private int validate_form() {
        String str;
        int email_ok = 0;
        int code_ok = 0;

        // A code is valid when it is non-empty, all digits and at least six characters long. For
        // example, "123456" passes while "12a456" and "12345" fail. The submit button's color
        // follows the result.
        str = editbox_code.getText().toString();
        if( !(str.equals("")) && str.matches("[0-9]+") && str.length() >= 6 ) {
            code_ok = 1;
            button_submit.setBackgroundColor(btncolor_enabled);
        } else {
            button_submit.setBackgroundColor(btncolor_disabled);
        }


        // After an emptiness test, the email check is handed to AirMateApplication.validate_email.
        // The resend button turns green only when the check passes.
        if( !(editbox_email.getText().toString().equals("")) && AirMateApplication.validate_email(editbox_email.getText().toString()) ) {
            email_ok = 1;
            button_resend.setBackgroundColor(btncolor_enabled_green);
        } else {
            button_resend.setBackgroundColor(btncolor_disabled);
        }

        // Both failing gives 3, so the checks below run with at most one failure: a bad code gives
        // 1 and a bad email gives 2, the values the click handlers test for.
        if(email_ok == 0 && code_ok == 0) {
            return 3;
        }

        if(code_ok == 0) return 1;
        if(email_ok == 0) return 2;

        return 0;
    }

    /**
     * Shows a one-button dialog that only closes; isalert picks the alert icon for failures and
     * the info icon otherwise.
     */
    private void error_dialog_box(Context context, String title, String text, boolean isalert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(text)
                .setTitle(title);

        if(isalert)
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        else
            builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The navigation is done in the dismiss listener rather than in the OK button, so any way of
     * closing the success dialog moves on.
     */
    private void handle_activation_success() {
        Resources res = getResources();
        String title = res.getString(R.string.errtitle_activation_done);
        String text = res.getString(R.string.errtext_activation_done);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(text)
                .setTitle(title);

        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(ActivationActivity.this, FlightPlansActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing FlightPlansActivity in the back
                // stack and drops the activities above it instead of starting a second copy;
                // finish then removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
