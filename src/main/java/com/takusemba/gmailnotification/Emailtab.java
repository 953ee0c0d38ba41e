/*
 * Sets up a two-tab TabHost labelled with the TYPE and SEARCH strings and, on each tab switch,
 * asks the host Activity through Communicator to swap in the matching fragment and hides the
 * keyboard. onAttach has to succeed first, since the tab listener calls communicator directly.
 */
package com.takusemba.gmailnotification;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

public class Emailtab extends Fragment {
    private TabHost tabhost;
    Communicator communicator;
    SharedPreferences pref;
    Activity activity;

    public interface Communicator {
        public void changeFragmentToType();

        public void changeFragmentToSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host lacking Communicator, and the rethrown exception stops the
            // fragment from attaching.
            communicator = (Communicator) activity;
            this.activity = activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + "hey.. you havent implemented the interface.dude..");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.addemail, container, false);
        tabhost = (TabHost) view.findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabhost.setup();

        // The localized string is used both as the tab's tag and as its visible label.
        TabHost.TabSpec tabSpec = tabhost.newTabSpec(getResources().getString(R.string.TYPE));
        // R.id.tab0 and R.id.tab1 are content areas inside the addemail layout.
        tabSpec.setContent(R.id.tab0);
        tabSpec.setIndicator(getResources().getString(R.string.TYPE));
        tabhost.addTab(tabSpec);

        tabSpec = tabhost.newTabSpec(getResources().getString(R.string.SEARCH));
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(getResources().getString(R.string.SEARCH));
        tabhost.addTab(tabSpec);

        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // Switches on the tab index, not the tag s, so the mapping depends on the order
                // tabs are added: 0 is TYPE and 1 is SEARCH.
                switch (tabhost.getCurrentTab()) {
                    case 0:
                        communicator.changeFragmentToType();
                        hideSoftKeyboard(view);
                        break;
                    case  1:
                        communicator.changeFragmentToSearch();
                        hideSoftKeyboard(view);
                        break;
                }
            }
        });

        return view;
    }

    private void hideSoftKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
