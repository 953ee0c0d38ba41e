/*
 * Lets the user pick an email contact from a searchable list of candidates and add it to their
 * saved list. onCreateView loads the saved list and two candidate lists from the "pref"
 * SharedPreferences as JSON, and onDestroyView writes them back. The static lists are shared by
 * every instance. Typing in the action-bar SearchView starts an EmailAsyncTask, which filters the
 * candidates off the UI thread and swaps the list adapter. Tapping an entry adds it, or first asks
 * for a name if it has none, and then calls back to the host through Communicator.
 */
package com.takusemba.gmailnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;

public class Addsearch extends Fragment {
    /**
     * Static, so all instances share these lists; each onCreateView replaces them with the copies
     * stored in preferences.
     */
    private static ArrayList<Person> mPeople = new ArrayList<>();
    private static ArrayList<Person> queriedPersonResult = new ArrayList<>();
    private static ArrayList<Person> filteredPersonResult = new ArrayList<>();
    ActionBar actionbar;
    Communicator communicator ;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // Requires the host activity to implement Communicator; otherwise the cast failure is
            // rethrown with the host's toString prepended.
            communicator = (Communicator)activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString()+"hey.. you havent implemented the interface.dude..");
        }
    }

    private ListView listView;
    ListAdapter adapter;

    private SearchView search;
    private SharedPreferences pref;

    private Method method = new Method();

    private Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        getActivity().setTitle(R.string.Add_anemail);

        actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionbar != null) {

            actionbar.setDisplayHomeAsUpEnabled(true);

        }
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {



        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

        // If a key was never written, getString returns null and Gson returns null for null input,
        // so any of these lists can be null on a first run.
        mPeople = gson.fromJson(pref.getString("mPeople",null), new TypeToken<ArrayList<Person>>(){}.getType());
        queriedPersonResult = gson.fromJson(pref.getString("queriedPersonResult",null),new TypeToken<ArrayList<Person>>(){}.getType());
        filteredPersonResult = gson.fromJson(pref.getString("filteredPersonResult",null),new TypeToken<ArrayList<Person>>(){}.getType());

        if(filteredPersonResult != null && filteredPersonResult.size() != 0){
            // Sorted only when non-null and non-empty; the candidates then appear in
            // NameComparator order until a search replaces the adapter.
            Collections.sort(filteredPersonResult,Person.NameComparator);
        }

        View view = inflater.inflate(R.layout.search_email, container, false);

        listView = (ListView)view.findViewById(R.id.searchListView);
        adapter = new Myadapter1(getActivity(), filteredPersonResult);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                // Reads from whichever adapter is current, because EmailAsyncTask swaps in an
                // adapter over the filtered results and positions then refer to that list.
                String name = ((Person)listView.getAdapter().getItem(position)).getName();
                String email = ((Person)listView.getAdapter().getItem(position)).getEmail();

                // search is assigned in onCreateOptionsMenu, so the menu must exist before a
                // click; clearing focus also triggers the focus listener that collapses the view.
                if(search.hasFocus()){
                    search.clearFocus();
                }

                hideSoftKeyboard(view);


                // Entries with the "no name" marker are not added directly: a dialog collects a
                // name first, with the email pre-filled.
                if(!name.equals("no name")){
                    Person person = new Person(name,email,true);

                    // The person joins the saved list and leaves both candidate lists, so it no
                    // longer shows up in later searches.
                    mPeople = method.AddPerson(person,mPeople,pref);
                    filteredPersonResult = method.RemovePerson(person,filteredPersonResult);
                    queriedPersonResult = method.RemovePerson(person,queriedPersonResult);

                    communicator.changeFragmentSearchToList();

                    // The "bool" preference is read right after AddPerson; when it is true, the
                    // already-in-list message is shown.
                    if(pref.getBoolean("bool",false)){
                        Toast.makeText(getActivity(), R.string.Theemailisalreadyinthelist,Toast.LENGTH_SHORT).show();
                    }

                }else{

                    // Entry without a name: ask the user to fill one in
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.addemail_dialog, container,false);

                    SetNoNameDialog(layout,email);
                }

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stores all three lists so the next onCreateView here, or in Addtype (which uses the same
        // mPeople and filteredPersonResult keys), starts from the current state.
        pref.edit().putString("mPeople", gson.toJson(mPeople)).apply();
        pref.edit().putString("filteredPersonResult", gson.toJson(filteredPersonResult)).apply();
        pref.edit().putString("queriedPersonResult", gson.toJson(queriedPersonResult)).apply();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

        inflater.inflate(R.menu.menu_addaddress, menu);

        MenuItem menuItem = menu.findItem(R.id.search_menu_search_view);
        search = (SearchView) MenuItemCompat.getActionView(menuItem);
        search.setEnabled(true);
        search.setIconifiedByDefault(true);
        search.setSubmitButtonEnabled(false);

        //listener

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // A filter task starts only while the field has focus, so text changes made while
                // it is unfocused, such as when it collapses, start no work.
                if(search.hasFocus()){
                    new EmailAsyncTask().execute(s);
                }

                return false;
            }
        });


        search.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                // Of the two calls, the last one wins, so ADJUST_RESIZE is the mode left in effect
                // while searching.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });


        search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the search view back to its icon.
                if(!hasFocus){
                    search.setIconified(true);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.gmail)
        {
            method.ToGmail(getActivity());

        } else if(id == R.id.delete_email){
            method.SetHowToDeleteDialog(getActivity());

        }else if(id == R.id.edit_email){
            method.SetHowToEditDialog(getActivity());

        } else if(id == R.id.detail){
            method.SetDetailDialog(getActivity());

        }else if (id == android.R.id.home){

            // Up first leaves an active search; only a second press asks the host to go back.
            if(search.hasFocus()){
                search.clearFocus();
            }else{
                communicator.onBackPressed();

            }

        }else if (id == R.id.change_account){
            method.SetChangeAccountDialog(getActivity(),pref,mPeople,filteredPersonResult);

        }else{
            // Ids not handled here go to the superclass; every handled id returns true.
            return super.onOptionsItemSelected(item);
        }



        return true;
    }

    /**
     * v is the inflated addemail_dialog layout. The name starts blank and the email pre-filled,
     * and OK re-reads both fields, so an edited email is the one that gets saved.
     */
    private void SetNoNameDialog(View v, String email){
        final EditText nameTxt = (EditText)v.findViewById(R.id.name_dialog);
        final EditText emailTxt = (EditText)v.findViewById(R.id.email_dialog);

        nameTxt.setText("");
        emailTxt.setText(email);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(v);

        alertDialog.setMessage(R.string.Namehasnotbeenset);

        alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = nameTxt.getText().toString();
                String email = emailTxt.getText().toString();

                // Both fields must be non-empty; for example, OK with a blank name only shows a
                // toast and adds nothing.
                if(!name.equals("") && !email.equals("")) {
                    Person person = new Person(name,email,true);

                    mPeople = method.AddPerson(person, mPeople, pref);
                    filteredPersonResult = method.RemovePerson(person, filteredPersonResult);
                    queriedPersonResult = method.RemovePerson(person,queriedPersonResult);

                    communicator.changeFragmentSearchToList();
                    if (pref.getBoolean("bool", false)) {
                        Toast.makeText(getActivity(), R.string.Theemailisalreadyinthelist, Toast.LENGTH_SHORT).show();
                    }

                }else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.youhavetofilloutbothnameandemail, Toast.LENGTH_LONG).show();
                }
            }
        });

        // With a null listener, Cancel only dismisses the dialog.
        alertDialog.setNegativeButton(R.string.Cancel, null);
        alertDialog.create();
        alertDialog.show();
    }



    private void hideSoftKeyboard(View view){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    /**
     * doInBackground runs off the UI thread, and onPostExecute runs on the UI thread, where the
     * list view may be touched.
     */
    class EmailAsyncTask extends AsyncTask<String,Void,ArrayList<Person>>{


        @Override
        protected ArrayList<Person> doInBackground(String... sText) {
            return filterPersonArray(sText[0]);
        }

        private ArrayList<Person> filterPersonArray(String sText){
            // The query is lowercased before matching, so "Bob" is passed as "bob"; it is matched
            // against filteredPersonResult, not queriedPersonResult.
            String query = sText.toLowerCase();

           return method.CheckQuery(query,filteredPersonResult);
        }

        @Override
        protected void onPostExecute(ArrayList<Person> result) {

            // Each result gets a fresh adapter that replaces what the list shows; later clicks
            // resolve positions against it.
            adapter = new Myadapter1(getActivity(),result);
            listView.setAdapter(adapter);

        }


    }
    /**
     * Callbacks the host activity must provide; this class calls changeFragmentSearchToList and
     * onBackPressed.
     */
    public  interface  Communicator{
        public  void  changeFragmentSearchToList();
        public  void  chooseAccount();
        public  void  onBackPressed();
    }
}
