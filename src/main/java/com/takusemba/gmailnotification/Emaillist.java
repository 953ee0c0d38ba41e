/*
 * Shows a swipeable, searchable list of Person entries that is restored from the "pref"
 * SharedPreferences as Gson JSON when the view is created and written back when the view is
 * destroyed. Swiping an entry away moves it into filteredPersonResult, which is saved at once.
 * Typing in the action-bar SearchView runs MyAsyncTask, whose result replaces the list adapter and
 * sets the search flag, so later swipes index queriedPersonResult instead of mPeople. Tapping an
 * entry opens an edit dialog, menu items open confirmation or help dialogs through Method, and the
 * host Activity must implement Communicator to receive refresh and navigation requests.
 */
package com.takusemba.gmailnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.google.api.services.gmail.Gmail;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;
import java.util.Collections;

public class Emaillist extends Fragment {
    private SharedPreferences pref;
    private Gson gson = new Gson();
    private Method method = new Method();
    private EditText nameTxt;
    private EditText emailTxt;
    private static final String TAG = "log";
    /**
     * Static, so the three lists are shared by every instance of this fragment within the process;
     * onCreateView still replaces all three from preferences each time a view is built.
     */
    private static ArrayList<Person> mPeople = new ArrayList<Person>();
    private static ArrayList<Person> filteredPersonResult = new ArrayList<Person>();
    private static ArrayList<Person> queriedPersonResult = new ArrayList<Person>();
    private EnhancedListView listview;
    /**
     * Becomes true once a search result has been shown; onDismiss uses it to decide whether a
     * swiped position indexes mPeople or queriedPersonResult.
     */
    boolean search;
    private CheckBox checkbox;
    ActionBar actionbar;
    Communicator communicator;
    Activity activity;
    private SearchView searchView;
    String[] avail_accounts;
    ArrayAdapter<String> account_adapter;
    Gmail mService;

    /**
     * Callbacks the host Activity has to provide; onAttach refuses any host that does not
     * implement them.
     */
    public interface Communicator {
        public void changeFragmentToAdd();
        public void refresh();
        public void chooseAccount();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host lacking Communicator, and the rethrown exception stops the
            // fragment from attaching without its callbacks.
            communicator = (Communicator) activity;

        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + "hey.. you havent implemented the interface.dude..");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required so that onCreateOptionsMenu runs; the searchView field used by the click
        // handler is only assigned there.
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.emial_list);
        // Assumes the host is an AppCompatActivity; getSupportActionBar can return null when the
        // theme has no action bar, hence the check.
        actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(false);
        }

        // GetImportantMail reads and writes the same key names ("mPeople", "filteredPersonResult")
        // in the SharedPreferences it is given.
        pref = getActivity().getSharedPreferences("pref", Activity.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.emaillist, container, false);

        // The default is null, and Gson returns null for null input, so mPeople is null until a
        // list has been saved once; the sort below is guarded for that.
        mPeople = gson.fromJson(pref.getString("mPeople", null), new TypeToken<ArrayList<Person>>() {
        }.getType());
        if (mPeople != null && mPeople.size() != 0) {
            // Sorting by Person.NameComparator makes the displayed order match mPeople's index
            // order, which onDismiss relies on when not searching.
            Collections.sort(mPeople, Person.NameComparator);
        }

        filteredPersonResult = gson.fromJson(pref.getString("filteredPersonResult", null), new TypeToken<ArrayList<Person>>() {
        }.getType());
        queriedPersonResult = gson.fromJson(pref.getString("queriedPersonResult", null), new TypeToken<ArrayList<Person>>() {
        }.getType());

        listview = (EnhancedListView) view.findViewById(R.id.email_list);
        listview.setEnabled(true);
        Myadapter adapter = new Myadapter(getActivity(), mPeople);
        listview.setAdapter(adapter);

        // Each new view starts unfiltered, matching the adapter just built over mPeople.
        search = false;
        // Only swipes toward the end edge dismiss an entry.
        listview.setSwipeDirection(EnhancedListView.SwipeDirection.END);
        listview.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView enhancedListView, int position) {

                // Outside a search the adapter wraps mPeople itself, so the position indexes it
                // directly. During a search the adapter wraps queriedPersonResult, so the person
                // is looked up there and taken out of mPeople by Method.RemovePerson rather than
                // by index. Example: mPeople [Ann, Bob, Cal] with query result [Bob, Cal]; swiping
                // position 0 moves Bob, not Ann.
                if (!search) {
                    filteredPersonResult = method.AddPerson(mPeople.get(position), filteredPersonResult);
                    mPeople.remove(position);
                } else {
                    filteredPersonResult = method.AddPerson(queriedPersonResult.get(position), filteredPersonResult);
                    mPeople = method.RemovePerson(queriedPersonResult.get(position), mPeople);
                    queriedPersonResult.remove(position);
                }
                ((Myadapter) enhancedListView.getAdapter()).notifyDataSetChanged();

                // Only filteredPersonResult is saved here; mPeople and queriedPersonResult are
                // written in onDestroyView.
                pref.edit().putString("filteredPersonResult", gson.toJson(filteredPersonResult)).apply();
                // A null Undoable means the dismissal offers no undo.
                return null;
            }
        });
        listview.enableSwipeToDismiss();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, final int position, long id) {
                // Dropping focus also triggers the focus listener set in onCreateOptionsMenu,
                // which collapses the search view.
                if (searchView.hasFocus()) {
                    searchView.clearFocus();
                }

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // nameTxt and emailTxt are kept as fields because SetEditDialog's OK handler reads
                // them after the dialog closes.
                View v1 = inflater.inflate(R.layout.addemail_dialog, container, false);

                nameTxt = (EditText) v1.findViewById(R.id.name_dialog);
                emailTxt = (EditText) v1.findViewById(R.id.email_dialog);

                // Read through the current adapter, so during a search the person comes from
                // queriedPersonResult and otherwise from mPeople.
                String name = ((Person) listview.getAdapter().getItem(position)).getName();
                String email = ((Person) listview.getAdapter().getItem(position)).getEmail();

                nameTxt.setText(name);
                emailTxt.setText(email);

                SetEditDialog(v1, position);
            }
        });

        // The instruction dialog appears only when "lets_start" is stored as false. An absent key
        // defaults to true, and SetInstructionDialog writes true back.
        if (!pref.getBoolean("lets_start", true)) {
            SetInstructionDialog();
        }

        hideSoftKeyboard(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saved on view teardown so the lists changed by swipes, edits and delete-all come back in
        // the next onCreateView.
        pref.edit().putString("mPeople", gson.toJson(mPeople)).apply();
        pref.edit().putString("queriedPersonResult", gson.toJson(queriedPersonResult)).apply();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main, menu);

        MenuItem menuItem = menu.findItem(R.id.search_menu_search_view);
        // searchView is assigned only here, and the item-click and query handlers depend on it.
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setEnabled(true);
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting does nothing extra; filtering happens while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Each change made while the field has focus starts a new MyAsyncTask; changes
                // made without focus start none.
                if (searchView.hasFocus()) {
                    new MyAsyncTask().execute(s);
                }
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each call sets the adjust mode, so the second replaces the first and
                // ADJUST_RESIZE is what stays in effect.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the search view back to its icon.
                if (hasFocus == false) {
                    searchView.setIconified(true);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;

        int id = item.getItemId();

        if (id == R.id.gmail) {
            method.ToGmail(getActivity());
            b = true;
        } else if (id == R.id.add) {
            showAlert();
            b = true;
        } else if (id == R.id.clear_all) {
            SetDeleteAllDialog();
            b = true;
        } else if (id == R.id.delete_email) {
            method.SetHowToDeleteDialog(getActivity());
            b = true;
        } else if (id == R.id.edit_email) {
            method.SetHowToEditDialog(getActivity());
            b = true;
        } else if (id == R.id.detail) {
            method.SetDetailDialog(getActivity());
            b = true;
        } else if (id == R.id.change_account) {
            // Passes the live lists so the account-change dialog works on the same objects this
            // fragment shows and saves.
            method.SetChangeAccountDialog(getActivity(), pref, mPeople, filteredPersonResult);
            b = true;
        } else {
            b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    /**
     * Filters off the UI thread in doInBackground, then swaps the adapter on the UI thread in
     * onPostExecute.
     */
    private class MyAsyncTask extends AsyncTask<String, Void, ArrayList<Person>> {

        @Override
        protected ArrayList<Person> doInBackground(String... strings) {
            return filterPersonArray(strings[0]);
        }

        private ArrayList<Person> filterPersonArray(String s) {
            // The query is lower-cased before Method.CheckQuery matches it against mPeople.
            String query = s.toLowerCase();
            return method.CheckQuery(query, mPeople);
        }

        @Override
        protected void onPostExecute(ArrayList<Person> result) {
            // search stays true until the view is recreated, so after the first result every swipe
            // indexes queriedPersonResult.
            search = true;
            queriedPersonResult = result;
            // Must be a Myadapter, because onDismiss casts the list's adapter to that type.
            ListAdapter adapter = new Myadapter(getActivity(), result);
            listview.setAdapter(adapter);
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////
    //for dialog
    ////////////////////////////////////////////////////////////////////////////////////


    private void SetEditDialog(final View v, final int position) {
        // v must be the inflated addemail_dialog whose EditTexts are held in nameTxt and emailTxt,
        // and position indexes the current adapter.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(v);
        alertDialog.setMessage(R.string.Editemail);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameTxt.getText().toString();
                        String email = emailTxt.getText().toString();

                        // An empty name or email shows a toast and changes nothing. Otherwise the
                        // Person is edited in place through the adapter, nothing is written to
                        // preferences here, and communicator.refresh() leaves the redraw to the
                        // host.
                        if (!name.equals("") && !email.equals("")) {
                            ((Person) listview.getAdapter().getItem(position)).setName(name);
                            ((Person) listview.getAdapter().getItem(position)).setEmail(email);

                            hideSoftKeyboard(v);
                            communicator.refresh();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.youhavetofilloutbothnameandemail,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

        // A null listener just closes the dialog.
        alertDialog.setNegativeButton("cancal", null);
        alertDialog.create();
        alertDialog.show();
    }

    private void SetDeleteAllDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.Deleteall);
        alertDialog.setMessage(R.string.Isitoktodeleteallemails);
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // A null or empty list only shows a toast.
                        if (mPeople != null && !mPeople.isEmpty()) {

                            // Every entry is appended to filteredPersonResult and saved before
                            // mPeople is cleared; the cleared mPeople is written in onDestroyView.
                            filteredPersonResult = method.AddPersonArrayList(mPeople, filteredPersonResult);
                            pref.edit().putString("filteredPersonResult", gson.toJson(filteredPersonResult)).apply();

                            mPeople.clear();

                            communicator.refresh();
                        } else {
                            Toast.makeText(getActivity(), R.string.Thereisnoemailsinthelist,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        alertDialog.setNegativeButton(R.string.Cancel, null);
        alertDialog.create();
        alertDialog.show();
    }

    private void SetInstructionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.instruction, null);
        alertDialog.setView(v);
        alertDialog.setPositiveButton(R.string.OK, null);
        // Not cancelable, so only OK closes the instruction.
        alertDialog.setCancelable(false);

        alertDialog.create();
        alertDialog.show();

        // Writing true makes the check in onCreateView skip this dialog from now on.
        pref.edit().putBoolean("lets_start", true).apply();
    }

    private void showAlert() {
        // When "sync" is false or absent, Method.ChangeAccount is called and the Activity is
        // restarted with its own intent; otherwise the host switches to the add screen.
        if (!pref.getBoolean("sync", false)) {
            method.ChangeAccount(pref);
            final Intent intent = getActivity().getIntent();
            getActivity().finish();
            startActivity(intent);
        } else communicator.changeFragmentToAdd();
    }

    private void hideSoftKeyboard(View v) {
        // Hiding needs the window token of a view that is attached, so the view passed in has to
        // be on screen.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
