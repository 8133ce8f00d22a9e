/*
 * Lists the entries in the parent activity's apt_assoc_data whose type is in the array given to
 * set_types. From each entry the user can open its web, email or phone link, read its ratings or
 * leave feedback, and the title bar can add a new entry. setup_callbacks builds three listeners
 * before they are handed to LocationArrayAdapter. These listeners read the row position and link
 * kind from view tags keyed by R.string.search and R.string.ok, so the code that sets those tags
 * must use the same keys. Ratings are loaded when a rating is first tapped and shown in a dialog
 * limited to that entry's id.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class AirportViewLocationsFragment extends Fragment {

    private AirportViewActivity parent;
    private Resources res;
    private String package_name;

    private AirMateApplication app;
    private AirMateAirport airport;

    private View rv;

    private LinearLayout ll_add;

    private ListView lv;

    private LocationArrayAdapter lv_adapter;

    private AlertDialog ratings_dialog;

    private ArrayList<AirMateAssociatedData> list_data;
    private View.OnClickListener ocl_link;
    private View.OnClickListener ocl_rating;
    private View.OnClickListener ocl_feedback;

    // array of int types
    private int[] data_types = null;

    /**
     * The types must be set before onCreateView runs, because filtering happens only there; when
     * no types are set, no entry passes the filter.
     */
    public void set_types(int[] data_types) {
        this.data_types = data_types;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parent = (AirportViewActivity) getActivity();
        airport = parent.airport;
        app = (AirMateApplication) parent.getApplication();
        res = parent.getResources();
        package_name = parent.getPackageName();
        rv = inflater.inflate(R.layout.fragment_airportview_locations, container, false);

        // Title Add
        ll_add = rv.findViewById(R.id.title_add_bar);
        final View.OnClickListener ocl_add = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding an entry needs a network connection; without one, a generic no-network
                // dialog is shown instead.
                if (parent.app.is_network_available()) { // Internet connection available
                    parent.handle_add_business();
                } else { // Internet connection not available
                    parent.dialog_box(parent,
                            res.getString(R.string.title_no_network_generic),
                            res.getString(R.string.text_no_network_generic),
                            2);
                }
            }
        };
        ll_add.setOnClickListener(ocl_add);

        // This must run before the adapter is built below, because the adapter receives the
        // listener fields as they are at that moment.
        setup_callbacks();

        lv = rv.findViewById(R.id.list_locations);

        // When there is no associated data, list_data stays null and the list view gets no
        // adapter.
        if (parent.apt_assoc_data == null) {
            return rv;
        }

        // Filter data items according to their type, using the data_types provided
        list_data = new ArrayList<AirMateAssociatedData>();
        for (int i = 0; i < parent.apt_assoc_data.length; i++) {
            int item_type = parent.apt_assoc_data[i].type;
            if (is_data_type_to_display(item_type)) {
                list_data.add(parent.apt_assoc_data[i]);
            }
        }

        lv_adapter = new LocationArrayAdapter(list_data, parent, ocl_link, ocl_rating, ocl_feedback, app, "");
        lv.setAdapter(lv_adapter);

        return rv;
    }

    /**
     * This is a linear scan of the given types. For example, with types {1, 3}, an entry of type 3
     * is shown and one of type 2 is not.
     */
    private boolean is_data_type_to_display(int item_type) {
        if (data_types == null) {
            return false;
        }
        for (int i = 0; i < data_types.length; i++) {
            if (data_types[i] == item_type) {
                return true;
            }
        }
        return false;
    }

    private void setup_callbacks() {
        ocl_link = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ok-keyed tag selects the action (0 web, 1 email, 2 phone), and the
                // search-keyed tag is the index into list_data.
                int type = (Integer) view.getTag(R.string.ok);
                int pos = (Integer) view.getTag(R.string.search);

                AirMateAssociatedData loc = list_data.get(pos);
                if (loc == null) {
                    return;
                }

                if (type == 0) { // webpage
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(loc.web.trim()));
                    try {
                        parent.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        return;
                    }
                }
                else if (type == 1) { // email
                    String[] TO = new String[] { loc.email.trim() };
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, TO);
                    if (intent.resolveActivity(parent.getPackageManager()) != null) {
                        parent.startActivity(intent);
                    }
                }
                else if (type == 2) { // phone
                    final Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse("tel:" + loc.phone));
                    try {
                        parent.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        return;
                    }
                }
            }
        };

        ocl_rating = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (Integer) view.getTag(R.string.search);

                AirMateAssociatedData loc = list_data.get(pos);

                // Ratings are loaded through the parent on demand; if they are still null
                // afterwards, no dialog is shown.
                parent.load_ratings();
                if (parent.ratings == null) {
                    return;
                }

                dialog_box_see_ratings(loc);
            }
        };

        ocl_feedback = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Resources res = AirportViewLocationsFragment.this.res;

                int pos = (Integer) view.getTag(R.string.search);

                AirMateAssociatedData loc = list_data.get(pos);

                // Feedback needs a network connection, so the same no-network dialog as the add
                // action is shown and the feedback dialog is skipped.
                if (!parent.app.is_network_available()) { // Internet connection not available
                    parent.dialog_box(parent,
                            res.getString(R.string.title_no_network_generic),
                            res.getString(R.string.text_no_network_generic),
                            2);
                    return;
                }

                parent.dialog_box_leave_feedback(airport.code, loc.strid, loc.name, airport.code, loc.geoindex);
            }
        };

    }


    // ***************** Display all ratings for a specific location ************************
    private void dialog_box_see_ratings(AirMateAssociatedData loc) {
        // This checks the ratings again, so the method also returns quietly when it is called
        // before any ratings were loaded.
        if (parent.ratings == null) {
            return;
        }

        LayoutInflater inflater = parent.getLayoutInflater();
        View rl = inflater.inflate(R.layout.dialog_ratings, null);

        ArrayList<AirMateRating> ratings_list = new ArrayList<AirMateRating>();
        // Ids are compared after trimming and lowercasing both sides, so "ABC " and "abc" match.
        String data_id = loc.strid.trim().toLowerCase();
        for (int i = 0; i < parent.ratings.length; i++) {
            if (data_id.equals(parent.ratings[i].data_id.trim().toLowerCase())) {
                ratings_list.add(parent.ratings[i]);
            }
        }

        // If the entry has no ratings, no dialog opens at all.
        if (ratings_list.size() == 0) {
            return;
        }

        // Create the dialog
        AlertDialog.Builder bld = new AlertDialog.Builder(parent);
        bld.setView(rl);

        ListView lv_ratings = rl.findViewById(R.id.list_ratings);
        TextView tv_close = rl.findViewById(R.id.text_close);

        RatingArrayAdapter lv_adapter_ratings = new RatingArrayAdapter(ratings_list, parent);
        lv_ratings.setAdapter(lv_adapter_ratings);

        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ratings_dialog is assigned below before the dialog is shown, so this close tap
                // always dismisses the dialog created by this call.
                ratings_dialog.dismiss();
            }
        });

        ratings_dialog = bld.create();
        ratings_dialog.show();
    }
}
