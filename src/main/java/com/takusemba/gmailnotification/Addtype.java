/*
 * Lets the user type a name and an email by hand and add that contact to the saved list. The saved
 * list and the candidate list are loaded from the "pref" SharedPreferences as JSON in onCreateView
 * and written back in onDestroyView, using the same keys as Addsearch. The Add and Cancel buttons
 * share one click handler, and both return to the list screen through the host's Communicator. A
 * touch listener on the root view hides the ad banner while either field has focus, and
 * onDestroyView makes the banner visible again.
 */
package com.takusemba.gmailnotification;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class Addtype extends Fragment implements View.OnClickListener{
    ActionBar actionbar;
    Activity activity;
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

    private SharedPreferences pref;
    private Gson gson = new Gson();
    /**
     * Static, so all instances share these lists; each onCreateView replaces them with the stored
     * copies.
     */
    private static ArrayList<Person> mPeople = new ArrayList<>();
    private static ArrayList<Person> filteredPersonResult = new ArrayList<>();
    private EditText nameTxt;
    private EditText emailTxt;
    private Button addBtn;
    private Button typeCancelBtn;
    private Method method = new Method();
    private AdView mAdView;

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

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

        // A missing key gives null from getString, and Gson returns null for it, so either list
        // can be null on a first run.
        mPeople = gson.fromJson(pref.getString("mPeople",null), new TypeToken<ArrayList<Person>>(){}.getType());
        filteredPersonResult = gson.fromJson(pref.getString("filteredPersonResult",null),new TypeToken<ArrayList<Person>>(){}.getType());

        View view = inflater.inflate(R.layout.type_email, container, false);

        nameTxt = (EditText) view.findViewById(R.id.name);
        emailTxt = (EditText) view.findViewById(R.id.email);
        addBtn = (Button) view.findViewById(R.id.type_add);
        typeCancelBtn = (Button) view.findViewById(R.id.type_cancel);
        mAdView = (AdView) view.findViewById(R.id.adView);

        addBtn.setOnClickListener(this);
        typeCancelBtn.setOnClickListener(this);

        // Hide the ad while a text field is being edited, show it again otherwise
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(nameTxt.isFocused() || emailTxt.isFocused()){
                    if(mAdView.getVisibility() == View.VISIBLE){
                        mAdView.setVisibility(View.INVISIBLE);
                    }
                }else{
                    if(mAdView.getVisibility() == View.INVISIBLE){
                        mAdView.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });

        // Hides the keyboard when the screen opens.
        hideSoftKeyboard(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Writes both lists back so Addsearch and the next visit here see any person added.
        pref.edit().putString("mPeople", gson.toJson(mPeople)).apply();
        pref.edit().putString("filteredPersonResult", gson.toJson(filteredPersonResult)).apply();

        // Found through the activity, not the destroyed view; an ad left INVISIBLE by the touch
        // listener is shown again.
        mAdView = (AdView) getActivity().findViewById(R.id.adView);
        if(mAdView.getVisibility() == View.INVISIBLE){
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_addtype, menu);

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

        }else if(id == android.R.id.home){
            // Up goes straight back, since this screen has no search state to leave first.
            communicator.onBackPressed();
        }else if (id == R.id.change_account){
            method.SetChangeAccountDialog(getActivity(),pref,mPeople,filteredPersonResult);

        }else{
            return super.onOptionsItemSelected(item);
        }


        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.type_add:

                String name = nameTxt.getText().toString();
                String email = emailTxt.getText().toString();

                // Both fields must be non-empty; for example, name "Ann" with an empty email shows
                // the fill-out-both toast and adds nothing. The single & evaluates both checks,
                // which gives the same result here.
                if((!TextUtils.isEmpty(name)) & (!TextUtils.isEmpty(email))) {
                    Person person = new Person(name, email, true);

                    // The person joins the saved list and leaves the candidate list, as in
                    // Addsearch.
                    mPeople = method.AddPerson(person, mPeople, pref);
                    filteredPersonResult = method.RemovePerson(person, filteredPersonResult);
                    communicator.changeFragmentTypeToList();
                    // The "bool" preference is read right after AddPerson; when it is true, the
                    // already-in-list message is shown.
                    if (pref.getBoolean("bool", false)) {
                        Toast.makeText(getActivity(), R.string.Theemailisalreadyinthelist, Toast.LENGTH_SHORT).show();
                    }
                    hideSoftKeyboard(v);
                }else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.youhavetofilloutbothnameandemail, Toast.LENGTH_LONG).show();
                }


                // The fields are cleared in both branches, so rejected input has to be typed
                // again.
                nameTxt.setText("");
                emailTxt.setText("");

                break;
            case R.id.type_cancel:

                nameTxt.setText("");
                emailTxt.setText("");

                hideSoftKeyboard(v);

                // Cancel adds nothing; the lists are still written back in onDestroyView.
                communicator.changeFragmentTypeToList();

                break;
        }
    }

    private void hideSoftKeyboard(View view){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }
    /**
     * Callbacks the host activity must provide; this class calls changeFragmentTypeToList and
     * onBackPressed.
     */
    public  interface  Communicator{
        public  void  changeFragmentTypeToList();

        public  void  chooseAccount();

        public  void  onBackPressed();
    }
}
