/*
 * Builds the ratings tab for the airport held by the hosting AirportViewActivity, which must be
 * the host because the fragment casts to it. The vote bar opens a feedback dialog, or a no-network
 * dialog when the app reports no network. The ratings list is filled from the activity's ratings
 * array after load_ratings, keeping only entries whose data_id matches the airport code.
 */
package com.miriza.airmate.airmate;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class AirportViewRatingsFragment extends Fragment
{
    private AirportViewActivity parent;
    private Resources res;
	private AirMateAirport airport;
	private View rv;
	private String package_name;
	private ListView lv;
	private LinearLayout ll_vote;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	parent = (AirportViewActivity)getActivity();
        airport = parent.airport;
		res = parent.getResources();
		package_name = parent.getPackageName();
		
    	rv = inflater.inflate(R.layout.fragment_airportview_ratings, container, false);
    	
    	// add a listener to the linear layout of voting
    	ll_vote = (LinearLayout)rv.findViewById(R.id.title_vote_bar);
    	View.OnClickListener vote_ocl = new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			// The network is checked on each click rather than once at creation, so the choice
    			// of dialog follows the state at the moment of the tap.
    			if(parent.app.is_network_available() == false)
    			{
    				parent.dialog_box(parent,res.getString(R.string.title_no_network_generic),res.getString(R.string.text_no_network_generic),2);
        		}
    			else
    			{
    				// make a dialog to allow user to rate the airport
    				parent.dialog_box_leave_feedback(airport.code,airport.code,airport.code,airport.code,airport.geoindex);
    	        }
    		}
    	};
    	ll_vote.setOnClickListener(vote_ocl);
 
        // This must run before parent.ratings is read below, because the filter reads whatever
        // array the activity holds once the call returns.
        parent.load_ratings();
      	lv = (ListView)rv.findViewById(R.id.list_ratings);
       	
    	// get all items for this particular airport code
    	
   		String curr_data_id = airport.code.trim().toLowerCase();
    	// When the activity still has no ratings array, no adapter is set and the list stays
    	// empty.
    	if(parent.ratings != null)
    	{
    		list_data = new ArrayList<AirMateRating>();
        	for(int i = 0; i < parent.ratings.length; i++)
        	{
        		// Both sides are trimmed and lower-cased, so a data_id of " ABC" matches an
        		// airport code of "abc ".
        		if(parent.ratings[i].data_id.trim().toLowerCase().equals(curr_data_id))
        		{
        			list_data.add(parent.ratings[i]);
        	
        		}
        	}
        	lv_adapter = new RatingArrayAdapter(list_data,parent);
        	lv.setAdapter(lv_adapter);
    	}
    	
        return rv;
    }
    
    private ArrayList<AirMateRating> list_data;
    RatingArrayAdapter lv_adapter;
    
}
