/*
 * Shows the contact details of the parent activity's airport and makes the phone, email and web
 * values tappable when they hold usable data. onCreateView binds the text views, then setup_values
 * writes the text and setup_click_callbacks colors, underlines and attaches a listener to each
 * usable link. All three links share one listener, and handle_click_link tells them apart by
 * checking which view was tapped. The fax value is shown but never linked.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class AirportViewInfoGeneralContactFragment extends Fragment {

    private AirportViewActivity parent;
    private Resources res;
    private String package_name;

    private View rv;

    private TextView name;
    private TextView address;
    private TextView city;
    private TextView country;
    private TextView tel;
    private TextView fax;
    private TextView email;
    private TextView web;

    private AirMateAirport airport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = (AirportViewActivity) getActivity();
        airport = parent.airport;
        res = parent.getResources();
        package_name = parent.getPackageName();
        rv = inflater.inflate(R.layout.fragment_airportview_info_general_contact, container, false);

        name = rv.findViewById(R.id.text_value_name);
        address = rv.findViewById(R.id.text_value_address);
        city = rv.findViewById(R.id.text_value_city);
        country = rv.findViewById(R.id.text_value_country);
        tel = rv.findViewById(R.id.text_value_tel);
        fax = rv.findViewById(R.id.text_value_fax);
        email = rv.findViewById(R.id.text_value_email);
        web = rv.findViewById(R.id.text_value_web);

        setup_values();

        setup_click_callbacks();

        return rv;
    }

    private void setup_values() {
        name.setText(airport.name);
        address.setText(airport.address);
        city.setText(airport.city);

        String cnt_name;
        // This looks up a string resource named "countryname_" plus the lowercased country value;
        // for example, "FR" becomes "countryname_fr". Locale.ROOT keeps the lowercasing the same
        // on every device locale. getIdentifier returns 0 when no such resource exists, and the
        // raw value is then shown.
        int cnt_id = res.getIdentifier("countryname_" + airport.country.toLowerCase(Locale.ROOT), "string", package_name);
        if (cnt_id == 0) { // If this country name is not available in the translated files
            cnt_name = airport.country;
        } else {
            cnt_name = res.getString(cnt_id);
        }
        country.setText(cnt_name);

        tel.setText(airport.phone);
        fax.setText(airport.fax);
        email.setText(airport.email);
        web.setText(airport.webpage);
    }

    private void setup_click_callbacks() {
        int label_text_color = ContextCompat.getColor(parent, R.color.black);
        int info_text_color = ContextCompat.getColor(parent, R.color.blue);

        final View.OnClickListener ocl_link = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handle_click_link(view);
            }
        };

        // A blank or whitespace-only phone number stays black and gets no listener, so tapping it
        // does nothing.
        if (!airport.phone.trim().equals("")) {
            tel.setTextColor(info_text_color);
            tel.setPaintFlags(tel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tel.setOnClickListener(ocl_link);
        } else {
            tel.setTextColor(label_text_color);
        }

        // Email is linked only when the trimmed value is non-empty and also passes validate_email.
        if (!airport.email.trim().equals("") && AirMateApplication.validate_email(airport.email.trim())) {
            email.setTextColor(info_text_color);
            email.setPaintFlags(email.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            email.setOnClickListener(ocl_link);
        } else {
            email.setTextColor(label_text_color);
        }

        if (!airport.webpage.trim().equals("")) {
            web.setTextColor(info_text_color);
            web.setPaintFlags(web.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            web.setOnClickListener(ocl_link);
        } else {
            web.setTextColor(label_text_color);
        }
    }

    private void handle_click_link(View view) {
        if (view == tel) {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call,
            // so no call permission is needed.
            final Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + airport.phone.trim()));
            try {
                parent.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No app can open the dialer on this device.
            }
            return;
        }

        if (view == email) {
            String[] TO = new String[] { airport.email.trim() };
            // The mailto URI with no address, plus the address in EXTRA_EMAIL, limits the chooser
            // to email apps. The resolveActivity check skips the launch when no such app is
            // installed.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, TO);
            if (intent.resolveActivity(parent.getPackageManager()) != null) {
                parent.startActivity(intent);
            }
            return;
        }

        if (view == web) {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            // The trimmed webpage value is used as the URI exactly as stored. If no app can handle
            // it, the exception is caught and the tap does nothing.
            i.setData(Uri.parse(airport.webpage.trim()));
            try {
                parent.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No app can open this address.
            }
        }
    }
}
