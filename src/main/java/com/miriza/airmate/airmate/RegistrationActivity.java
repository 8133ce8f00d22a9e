/*
 * Drives a single form that switches between registering a new user and logging in, and sends it
 * through app.nat_hnd.ws_cs. onCreate fills the country spinner and the airport autocomplete, then
 * attaches listeners that rerun validate_form_passive on every edit and focus loss; that method
 * only recolors fields and the submit button and never blocks anything. A tap on submit runs
 * validate_form_active, which shows the first problem in a dialog and sets attempted_submit so
 * later passive passes keep red fields red; only a clean form reaches handle_submit, which routes
 * on the returned status_cs. login_mode, attempted_submit and selected_airport are shared by all
 * these steps, and selected_airport is written only by validate_airport.
 */
package com.miriza.airmate.airmate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// Activity del tipo AppCompat, con el formulario de registro de un nuevo usuario
public class RegistrationActivity extends AppCompatActivity {

    // variables de control de la interface de usuario
    private LinearLayout ll_registration_wrapper;
    private Button button_submit;
    private Button button_switch;
    private Spinner spinner_country;
    private EditText editbox_nick;
    private EditText editbox_passwd;
    private EditText editbox_passwd_confirm;
    private EditText editbox_email;
    /**
     * Background of the email box taken once in setup_form_validation; hilight_control copies it
     * to restore the normal look of any control, not just the email box.
     */
    private Drawable editbox_bg;
    /**
     * Tint applied over a control's background with SRC_ATOP to mark a field as wrong.
     */
    private int editbox_issue_color;
    private AutoCompleteTextView actview_airport;
    private TextView tview_airport_desc;
    private TextView tview_desc;
    /**
     * These two colors only change the submit button's background; the button stays clickable, so
     * the real gate is validate_form_active.
     */
    private int btncolor_disabled;
    private int btncolor_enabled;

    /**
     * Filled from app.get_airports_basic_data and may be null, in which case any non-empty airport
     * text fails validation.
     */
    private AirMateAirport[] airports;
    /**
     * Parallel to country_names: the loop in setup_completion treats country_names[k] as the name
     * of country_codes[k], and handle_submit maps a chosen name back to its code through both
     * arrays.
     */
    private String[] country_codes;
    private String[] country_names;
    private AirMateApplication app;

    /**
     * false shows the registration form, true the login form; handle_switch_screen flips it and
     * both validators branch on it before any other check.
     */
    private boolean login_mode;
    /**
     * Set true only after a failed validate_form_active and back to false only in onCreate; while
     * true, passive validation keeps error highlights it would otherwise clear.
     */
    private boolean attempted_submit;
    /**
     * The airport matched by the latest validate_airport call, or null when the field is empty or
     * matches nothing; handle_submit sends its code, or an empty string when null.
     */
    private AirMateAirport selected_airport;


    //-----------------------
    // Callbacks del ciclo de vida
    //-----------------------



    // método onCreate. Se crean los campos básicos e inicializan
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // chequear que no se haya matado la aplicación
        app = (AirMateApplication) getApplication();
        // When the check fails the rest of setup is skipped, so no views are looked up and no
        // listeners are attached.
        if (!app.check_not_resume_killed_app(this)) {
            return;
        }


        // flags generales
        login_mode = false;
        attempted_submit = false;
        selected_airport = null;
        ll_registration_wrapper = null;


        // autocompletado del formulario
        setup_completion();
        // setup_completion must run first, because the listeners added here call
        // validate_form_passive, which reaches validate_airport and uses the airport views looked
        // up there. button_submit is looked up only afterwards, which works because those
        // listeners fire on user edits, after onCreate has returned.
        setup_form_validation();


        // configura el botón de submit
        button_submit = (Button)findViewById(R.id.button_submit);
        button_switch = (Button)findViewById(R.id.button_switch);
        // The button's grey color does not stop taps, so submission is gated here: handle_submit
        // runs only when validate_form_active finds no error.
        button_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (validate_form_active()) {
                    handle_submit();
                }
            }
        });


        // configura el botón switch
        ll_registration_wrapper = (LinearLayout)findViewById(R.id.ll_wrapper_registration);
        tview_desc = (TextView)findViewById(R.id.text_desc);
        button_switch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handle_switch_screen();
            }
        });

    }




    // método onResume. Verificar si no se ha matado la aplicación
    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the killed-app check each time the activity returns to the foreground, not only
        // when it is created.
        if (!app.check_not_resume_killed_app(this)) {
            return;
        }
    }






    //-----------------------
    // Métodos de selección y autocompletado
    //-----------------------



    private void setup_completion() {

        String pkg_name = getPackageName();


        // configurar auto completado y spinner de países, de acuerdo al país del dispositivo
        spinner_country = (Spinner)findViewById(R.id.spinner_country);
        actview_airport = (AutoCompleteTextView)findViewById(R.id.actextbox_airport_code);
        tview_airport_desc = (TextView)findViewById(R.id.text_airport_desc);

        // The device locale's country lowered to match the stored codes, e.g. "US" becomes "us";
        // if no code matches, default_country_name stays null and the fallback below applies.
        String default_country = getResources().getConfiguration().locale.getCountry();
        default_country = default_country.trim().toLowerCase();
        country_codes = app.nat_hnd.get_country_codes();
        String default_country_name = null;
        if (country_codes != null) {
            country_names = AirMateApplication.country_codes_to_names(this, country_codes);
            for (int k = 0; k < country_codes.length; k++) {
                if (country_codes[k].equals(default_country)) {
                    default_country_name = country_names[k];
                    break;
                }
            }
            // Only a sorted copy goes to the spinner, so country_names keeps its pairing with
            // country_codes for the name-to-code lookup in handle_submit.
            String[] country_names_sorted = country_names.clone();
            Arrays.sort(country_names_sorted);
            ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, country_names_sorted);
            spinner_country.setAdapter(spinner_adapter);
            if (default_country_name == null) {
                // Fallback name looked up by resource name; when the resource is missing the
                // literal "us" is used, which selects something only if a sorted name equals it
                // exactly.
                int id_default_sp = getResources().getIdentifier("countryname_us", "string", pkg_name);
                if (id_default_sp == 0)
                    default_country_name = "us";
                else
                    default_country_name = getString(id_default_sp);
            }
            // Selects the default country's position in the sorted list; if no name matches, no
            // selection is made and the spinner keeps its initial item.
            for (int r = 0; r < country_names_sorted.length; r++) {
                if (default_country_name.equals(country_names_sorted[r])) {
                    spinner_country.setSelection(r);
                    break;
                }
            }
        }


        // configurar el autocompletado del aeropuerto
        airports = app.get_airports_basic_data();
        // Each airport contributes its iata, code and name, skipping empty ones, so the user can
        // start typing any of the three; an airport with all three set yields three suggestions.
        List<String> listaux = new ArrayList<>();
        if (airports != null && airports.length > 0) {
            for (int g = 0; g < airports.length; g++) {
                if (!airports[g].iata.equals(""))
                    listaux.add(airports[g].iata);
                if (!airports[g].code.equals(""))
                    listaux.add(airports[g].code);
                if (!airports[g].name.equals(""))
                    listaux.add(airports[g].name);
            }
            String[] airports_sorted = new String[listaux.size()];
            listaux.toArray(airports_sorted);
            Arrays.sort(airports_sorted);
            ArrayAdapter<String> actview_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, airports_sorted);
            actview_airport.setAdapter(actview_adapter);
            // Typed text is forced to uppercase; names picked from the list stay as stored, which
            // still match because validate_airport compares names in lowercase.
            actview_airport.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            // Text input combined with no-suggestions and the visible-password variation, so the
            // keyboard does not offer its own corrections over the airport list.
            actview_airport.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            actview_airport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Validates non-silently after a pick, so choosing an iata or a name replaces
                    // the text with that airport's code and fills the description line.
                    if (!validate_airport(false)) {
                        Resources res = getResources();
                        String errdlg_title = res.getString(R.string.errtitle_invalid_airport_code);
                        String errdlg_desc = String.format(res.getString(R.string.errtext_invalid_airport_code),
                                actview_airport.getText().toString());
                        error_dialog_box(RegistrationActivity.this, errdlg_title, errdlg_desc);
                    }
                }
            });
            actview_airport.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // do nothing
                    } else {
                        // Same check when leaving the field; these airport listeners exist only
                        // when the airport list is non-empty.
                        if (!validate_airport(false)) {
                            Resources res = getResources();
                            String errdlg_title = res.getString(R.string.errtitle_invalid_airport_code);
                            String errdlg_desc = String.format(res.getString(R.string.errtext_invalid_airport_code),
                                    actview_airport.getText().toString());
                            error_dialog_box(RegistrationActivity.this, errdlg_title, errdlg_desc);
                        }
                    }
                }
            });
            actview_airport.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) { }
                public void beforeTextChanged(CharSequence s, int st, int nct, int ac) { }
                public void onTextChanged(CharSequence s, int st, int bf, int ct) { }
            });
        }


    }








    //-----------------------
    // Métodos de validación del formulario
    //-----------------------


    // configura el objeto con los campos del formulario
    private void setup_form_validation() {

        editbox_nick = (EditText)findViewById(R.id.textbox_nick);
        editbox_passwd = (EditText)findViewById(R.id.textbox_passwd);
        editbox_passwd_confirm = (EditText)findViewById(R.id.textbox_passwd_confirm);
        editbox_email = (EditText)findViewById(R.id.textbox_email);
        editbox_email.getBackground();
        editbox_bg = editbox_email.getBackground();

        editbox_issue_color = ContextCompat.getColor(this, R.color.red_form_issue);
        btncolor_disabled = ContextCompat.getColor(this, R.color.grey_disabled);
        btncolor_enabled = ContextCompat.getColor(this, R.color.colorBack);

        // One watcher shared by all four boxes, so an edit in any of them re-evaluates the whole
        // form, not just that field.
        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) { validate_form_passive(); }
            public void beforeTextChanged(CharSequence s, int st, int nct, int ac) { }
            public void onTextChanged(CharSequence s, int st, int bf, int ct) { }
        };

        // Focus loss also triggers validation because several highlights depend on which box has
        // focus and only appear once the user leaves it.
        View.OnFocusChangeListener on_focus = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // do nothing
                } else {
                    validate_form_passive();
                }
            }
        };

        // agregar los listeners a los controles
        editbox_nick.addTextChangedListener(tw);
        editbox_passwd.addTextChangedListener(tw);
        editbox_passwd_confirm.addTextChangedListener(tw);
        editbox_email.addTextChangedListener(tw);
        editbox_nick.setOnFocusChangeListener(on_focus);
        editbox_email.setOnFocusChangeListener(on_focus);
        editbox_passwd.setOnFocusChangeListener(on_focus);
        editbox_passwd_confirm.setOnFocusChangeListener(on_focus);

    }



    // métodos de validación pasiva del formulario: verifican que el formulario sea válido, y notifican
    // gráficamente acerca de los errores
    private void validate_form_passive() {

        boolean empty_passwd = editbox_passwd.getText().toString().equals("");
        boolean empty_confirm = editbox_passwd_confirm.getText().toString().equals("");
        boolean equal_passwd = editbox_passwd.getText().toString().equals(
                editbox_passwd_confirm.getText().toString());
        boolean empty_email = editbox_email.getText().toString().equals("");
        boolean valid_email = false;
        boolean empty_nick = editbox_nick.getText().toString().equals("");


        // checkear y validar el formulario si está en login_mode
        if (login_mode) {
            if (empty_passwd || empty_nick) {
                button_submit.setBackgroundColor(btncolor_disabled);
            } else {
                button_submit.setBackgroundColor(btncolor_enabled);
            }
            return;
        }

        // simplificadores del flujo
        if (empty_email) {
            // An empty email counts as valid, making the field optional.
            valid_email = true;
        } else {
            valid_email = AirMateApplication.validate_email(editbox_email.getText().toString());
        }


        // destacar en colores las contraseñas que no coinciden
        if (!empty_passwd && !empty_confirm && !equal_passwd) {
            // A mismatch is shown only once neither password box has focus, e.g. "abc" against
            // "abd" turns red after the user leaves both boxes, not while typing.
            if (!editbox_passwd.hasFocus() && !editbox_passwd_confirm.hasFocus()) {
                hilight_control(editbox_passwd, true);
                hilight_control(editbox_passwd_confirm, true);
            } else {
                hilight_control(editbox_passwd, false);
                hilight_control(editbox_passwd_confirm, false);
            }
        } else {
            // After a failed submit, highlights such as an empty password marked by
            // validate_form_active are kept instead of cleared.
            if (!attempted_submit) {
                hilight_control(editbox_passwd, false);
                hilight_control(editbox_passwd_confirm, false);
            }
        }


        // destacar email inválido, solo en caso de perder foco
        if (!empty_email && !valid_email && !editbox_email.hasFocus()) {
            hilight_control(editbox_email, true);
        } else if (valid_email || (!valid_email && !attempted_submit)) {
            hilight_control(editbox_email, false);
        }


        // destacar id de usuario, solo en caso de intento de submit
        if (attempted_submit && empty_nick && !editbox_nick.hasFocus()) {
            hilight_control(editbox_nick, true);
        } else {
            hilight_control(editbox_nick, false);
        }


        // destacar aeropuerto código
        boolean valid_airport = validate_airport(true);


        // habilitar el butón de submit, si todo está en orden
        if (valid_email && !empty_nick && !empty_passwd && !empty_confirm && equal_passwd && valid_airport) {
            button_submit.setBackgroundColor(btncolor_enabled);
        } else {
            button_submit.setBackgroundColor(btncolor_disabled);
        }

    }






    // validación activa. Devuelve true o false, según se estime, y en caso de un formulario
    // inválido, se generan los textos para un cuadro de diálogo de error, que indique
    // de manera clara y concisa los inconvenientes detectados. Adicionalmente, se destacará
    // en rojo los campos que tienen valores conflictivos.
    private boolean validate_form_active() {

        // obtener recursos del string para uso posterior
        Resources res = getResources();


        // validar campo "nick" (id del usuario)
        boolean empty_nick = editbox_nick.getText().toString().equals("");
        // Only the first error found fills the dialog texts; later checks still highlight their
        // fields but leave the message alone because is_error is already true.
        String errdlg_title = "";
        String errdlg_desc = "";
        boolean is_error = false;
        if (empty_nick) {
            hilight_control(editbox_nick, true);
            errdlg_title = res.getString(R.string.errtitle_username_password_required);
            errdlg_desc = res.getString(R.string.errtext_username_password_required);
            is_error = true;
        }


        // validación de formulario, en caso de login_mode
        if (login_mode) {
            // The password is checked only when the nick is filled, so an empty nick in login mode
            // leaves the password box unmarked.
            if (!is_error && editbox_passwd.getText().toString().equals("")) {
                hilight_control(editbox_passwd, true);
                if (!is_error) {
                    errdlg_title = res.getString(R.string.errtitle_username_password_required);
                    errdlg_desc = res.getString(R.string.errtext_username_password_required);
                    is_error = true;
                }
            }
            // Login mode returns here and never reaches the registration checks below.
            if (is_error) {
                attempted_submit = true;
                error_dialog_box(RegistrationActivity.this, errdlg_title, errdlg_desc);
                return false;
            }
            return true;
        }


        // validar campo "password"
        if (editbox_passwd.getText().toString().equals("") ||
                editbox_passwd_confirm.getText().toString().equals("")) {
            if (editbox_passwd.getText().toString().equals(""))
                hilight_control(editbox_passwd, true);
            if (editbox_passwd_confirm.getText().toString().equals(""))
                hilight_control(editbox_passwd_confirm, true);
            if (!is_error) {
                errdlg_title = res.getString(R.string.errtitle_username_password_required);
                errdlg_desc = res.getString(R.string.errtext_username_password_required);
                is_error = true;
            }
        } else if (!editbox_passwd.getText().toString().equals(
                editbox_passwd_confirm.getText().toString())) {
            hilight_control(editbox_passwd, true);
            hilight_control(editbox_passwd_confirm, true);
            if (!is_error) {
                errdlg_title = res.getString(R.string.errtitle_passwd_discrepancy);
                errdlg_desc = res.getString(R.string.errtext_passwd_discrepancy);
                is_error = true;
            }
        }


        // validar campo "email"
        if (!editbox_email.getText().toString().equals("") &&
                !AirMateApplication.validate_email(editbox_email.getText().toString())) {
            hilight_control(editbox_email, true);
            if (!is_error) {
                errdlg_title = res.getString(R.string.errtitle_email_invalid);
                errdlg_desc = String.format(res.getString(R.string.errtext_email_invalid), editbox_email.getText().toString());
                is_error = true;
            }
        }


        // validar aeropuerto
        if (!validate_airport(false) && !is_error) {
            errdlg_title = res.getString(R.string.errtitle_invalid_airport_code);
            errdlg_desc = String.format(res.getString(R.string.errtext_invalid_airport_code),
                    actview_airport.getText().toString());
            is_error = true;
        }


        // validación finalizada
        if (is_error) {
            attempted_submit = true;
            error_dialog_box(RegistrationActivity.this, errdlg_title, errdlg_desc);
            return false;
        } else
            return true;

    }









    // método de validación de aeropuerto, en función del código, lista de aeropuertos
    // y adicionalmente, también se actualiza el tag del aeropuerto seleccionado
    //
    // entrada:
    //   - silent: marca de no reemplazar el texto ingresado por el código del aeropuerto
    //
    // salida:
    //   - retorna true si el aeropuerto seleccionado es válido, o false si no
    //
    private boolean validate_airport(boolean silent) {

        // usar tanto el código del aeropuerto como el código IATA
        String airport_code = actview_airport.getText().toString();
        // Trimmed and uppercased before matching, so code and iata comparisons only succeed
        // against stored values that are in uppercase.
        airport_code = airport_code.trim().toUpperCase();
        // The description is cleared first and refilled only on a match, so it never shows a stale
        // airport.
        tview_airport_desc.setText("");


        // codigo no introducido, retornar ok
        if (airport_code.equals("")) {
            hilight_control(actview_airport, false);
            selected_airport = null;
            return true;
        }


        // listado de aeropuertos invalido, retornar error
        if (airports == null) {
            hilight_control(actview_airport, false);
            selected_airport = null;
            // A missing list fails validation without highlighting the field.
            return false;
        }


        // buscar el aeropuerto ingresado
        AirMateAirport selected = null;
        String airport_code_v2 = null;
        // Lookup order is code, then iata, then name compared in lowercase; a match by code leaves
        // airport_code_v2 null, so only iata or name matches ever rewrite the text.
        for(int k = 0; k < airports.length; k++) {
            if (airport_code.equals(airports[k].code)) {
                selected = airports[k];
                break;
            }
        }
        if (selected == null) {
            for(int k = 0; k < airports.length; k++) {
                if (airport_code.equals(airports[k].iata)) {
                    airport_code_v2 = airports[k].code;
                    selected = airports[k];
                    break;
                }
            }
            if (selected == null) {
                String airport_name = airport_code.toLowerCase().trim();
                for(int k = 0; k < airports.length; k++) {
                    if (airport_name.equals(airports[k].name.toLowerCase().trim())) {
                        airport_code_v2 = airports[k].code;
                        selected = airports[k];
                        break;
                    }
                }
            }
        }


        // descripción del aeropuerto
        if (selected == null) {
            hilight_control(actview_airport, true);
            selected_airport = null;
            return false;
        } else {
            hilight_control(actview_airport, false);
            tview_airport_desc.setText(selected.name);
            selected_airport = selected;
            // Rewrites the field to the airport's code only outside silent mode, which keeps
            // typing undisturbed and leaves the replacement to a pick, focus loss or submit.
            if (airport_code_v2 != null && silent == false) {
                actview_airport.setText(airport_code_v2);
            }
            return true;
        }

    }






    //-----------------------
    // Métodos para manejo de la interface de usuario
    //-----------------------




    // cambiar entre registration y login, y viceversa
    void handle_switch_screen() {
        // Toggles the mode and the button labels, then reruns passive validation so the submit
        // color follows the rules of the new mode.
        Resources res = getResources();
        if (login_mode == false) {
            ll_registration_wrapper.setVisibility(View.GONE);
            tview_desc.setText("");
            button_switch.setText(res.getString(R.string.registration_register));
            button_submit.setText(res.getString(R.string.registration_login));
            login_mode = true;
        } else {
            ll_registration_wrapper.setVisibility(View.VISIBLE);
            tview_desc.setText(res.getString(R.string.desc_registration));
            button_switch.setText(res.getString(R.string.registration_login));
            button_submit.setText(res.getString(R.string.button_registration));
            login_mode = false;
        }
        validate_form_passive();
    }






    // maneja el botón de envío, realiza las llamadas al servicio y verifica el resultado
    void handle_submit() {

        // preparar los datos
        String user_id = editbox_nick.getText().toString().trim();
        // The nick and email are trimmed, and the email also lowercased, but the password is sent
        // exactly as typed.
        String passwd = editbox_passwd.getText().toString();
        String email = editbox_email.getText().toString().trim().toLowerCase();
        String airport_code = (selected_airport == null ? "" : selected_airport.code);
        Object country_item = spinner_country.getSelectedItem();
        String country_name = (country_item == null ? "" : country_item.toString());
        // Reverse lookup of the spinner's displayed name through the paired code and name arrays;
        // an empty string is used when the spinner has no item.
        String country_code = (country_item == null ? "" : AirMateApplication.country_name_to_code(this, country_codes, country_names, country_name));

        // obtener lenguage desde el código del país, default según configuración
        String country_lang = get_lang_from_country(country_code);
        // When no locale matches the country, the app's current language is sent instead.
        String country_lang_2 = (country_lang.equals("") ? app.current_language : country_lang);

        // tipo de dispositivo
        String device_id = (AirMateApplication.is_tablet(this) ? "ANDROID-TABLET" : "ANDROID-PHONE");

        // platform
        String platform_version = "android-" + String.valueOf(Build.VERSION.SDK_INT);


        // enviar datos mediante llamada al servicio
        AirMateUser user_data = app.nat_hnd.ws_cs(
                user_id, passwd, country_code, email,
                airport_code, device_id, platform_version,
                country_lang_2, !login_mode);


        // si user_data es NULL hubo error de conexión
        if (user_data == null) {
            // A null result opens the network error screen; CLEAR_TOP with SINGLE_TOP reuses an
            // existing instance and drops the activities above it, and finish removes this form
            // from the back stack.
            Intent myintent = new Intent(this, NetworkErrorActivity.class);
            myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(myintent);
            finish();
        } else {
            Resources res = getResources();
            String errdlg_title;
            String errdlg_desc;
            // Only status 1, the null result and status 126 leave this screen; every other status
            // shows a dialog and keeps the form for another try.
            if (user_data.status_cs == 1) {
                Intent myintent = new Intent(this, FlightPlansActivity.class);
                myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myintent);
                finish();
            } else if (user_data.status_cs == 114) {
                errdlg_title = res.getString(R.string.errtitle_email_invalid);
                errdlg_desc = String.format(res.getString(R.string.errtext_email_invalid), email);
                hilight_control(editbox_email, true);
                error_dialog_box(this, errdlg_title, errdlg_desc);
            } else if (user_data.status_cs == 126) {

                // lanzar activación
                Intent myintent = new Intent(this, ActivationActivity.class);
                myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myintent);
                finish();

            } else if (user_data.status_cs == 3) {
                errdlg_title = res.getString(R.string.errtitle_alternate_nickname);
                // The original nick is read for the message before the next line overwrites the
                // box with the server's suggested_nickname, so the dialog shows what the user
                // typed.
                errdlg_desc = String.format(res.getString(R.string.errtext_alternate_nickname),
                        editbox_nick.getText().toString());
                editbox_nick.setText(user_data.suggested_nickname);
                error_dialog_box(this, errdlg_title, errdlg_desc);
            } else if (user_data.status_cs == -10) {
                errdlg_title = res.getString(R.string.errtitle_cannot_join);
                errdlg_desc = String.format(res.getString(R.string.errtext_cannot_join),
                        editbox_nick.getText().toString());
                error_dialog_box(this, errdlg_title, errdlg_desc);
            } else if (user_data.status_cs == -11) {
                errdlg_title = res.getString(R.string.errtitle_invalid_login);
                errdlg_desc = res.getString(R.string.errtext_invalid_login);
                error_dialog_box(this, errdlg_title, errdlg_desc);
            } else {
                // Any status not handled above lands here with the same generic message.
                errdlg_title = res.getString(R.string.errtitle_cannot_activate);
                errdlg_desc = res.getString(R.string.errtext_cannot_activate);
                error_dialog_box(this, errdlg_title, errdlg_desc);
            }
        }

    }












    //-----------------------
    // Métodos de utilidad
    //-----------------------






    // mensaje sencillo de error, con título y mensaje
    private void error_dialog_box(Context ctx, String title, String msg) {

        // definición de diálogo de error
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setMessage(msg).setTitle(title);
        dlg.setIcon(android.R.drawable.ic_dialog_alert);
        // The OK handler is empty; the dialog simply closes when it is tapped.
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // mostrar el popup
        AlertDialog alert = dlg.create();
        alert.show();
    }


    // destaca un control Edittext mediante cambio de color de fondo. La siguiente función
    // generará el destaque a decisión del valor del argumento
    // bool, que si es true generará el color determinado "editbox_issue_color"
    private void hilight_control(EditText control, boolean is_issue) {

        if (is_issue == false) {
            // Restores a fresh copy of the email box's original background, whichever control is
            // passed in.
            control.setBackgroundDrawable(editbox_bg.getConstantState().newDrawable());
        } else {
            // Copies the control's current background before tinting so the color filter does not
            // change the drawable held by that control; AutoCompleteTextView is accepted because
            // it is an EditText.
            Drawable bg_new = control.getBackground().getConstantState().newDrawable();
            bg_new.setColorFilter(editbox_issue_color, PorterDuff.Mode.SRC_ATOP);
            control.setBackgroundDrawable(bg_new);
        }

    }





    // obtiene el lenguage del país, provisto su código de país
    private String get_lang_from_country(String country_code) {

        // Returns the language of the first available locale whose country matches
        // case-insensitively, after two adjustments: "ca" becomes "fr", and any code longer than
        // two letters becomes "en".
        Locale[] availLocale = Locale.getAvailableLocales();
        for (Locale thisLoc : availLocale) {
            if (thisLoc.getCountry().equalsIgnoreCase(country_code)) {
                String lang = thisLoc.getLanguage();
                if (lang.equalsIgnoreCase("ca"))
                    lang = "fr";
                if (lang.length() > 2) {
                    lang = "en";
                }
                return lang;
            }
        }

        // No match yields an empty string, which handle_submit replaces with app.current_language.
        return "";
    }






}
