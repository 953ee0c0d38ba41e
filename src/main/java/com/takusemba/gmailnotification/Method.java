/*
 * Helpers that keep contact lists of Person objects unique by email and capped at 100 entries,
 * search and parse them, and drive a few dialogs and intents. AddPerson, RemovePerson and
 * AddPersonArrayList match people only by email. The list they return may be a new object when the
 * input was null or empty, so callers must keep the returned reference. The CheckSize100 methods
 * trim in place, dropping from the front or the back depending on which end holds the oldest
 * entries. ChangeAccount wipes the stored account data in SharedPreferences, and
 * SetChangeAccountDialog runs it and then restarts the calling activity.
 */
package com.takusemba.gmailnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

public class Method {

    /**
     * Appends person unless an entry with the same email exists, then trims to the newest 100 and
     * records in the "bool" preference whether a duplicate was found. On a null or empty list a
     * new one-element list is built and "bool" is false.
     */
    public ArrayList<Person> AddPerson(Person person, ArrayList<Person> list, SharedPreferences pref) {
        boolean has = false;
        if (list == null || list.isEmpty()) {
            list = new ArrayList<>();
            list.add(person);
        } else {
            int size1 = list.size();
            for (int i = 0; size1 > i; i++) {
                if ((list.get(i).getEmail()).equals(person.getEmail())) {
                    has = true;
                }
            }
            if (!has) {
                list.add(person);
            }
        }
        CheckSize100_Person(list);   // if the list is bigger than 100, the oldest entries are deleted
        pref.edit().putBoolean("bool", has).apply();
        return list;
    }

    /**
     * Same email-based deduplication as the three-argument overload, but with no size cap and no
     * preference write; AddPersonArrayList and SaveNameEmail rely on this form.
     */
    public ArrayList<Person> AddPerson(Person person, ArrayList<Person> list) {
        if (list == null || list.isEmpty()) {
            list = new ArrayList<>();
            list.add(person);
        } else {
            boolean has = false;
            int size = list.size();
            for (int i = 0; size > i; i++) {
                String email = list.get(i).getEmail();
                if (email.equals(person.getEmail())) {
                    has = true;
                }
            }
            if (!has) {
                list.add(person);
            }
        }
        return list;
    }

    /**
     * Removes only the first entry whose email equals person's email, ignoring the name; a null
     * list is returned as null.
     */
    public ArrayList<Person> RemovePerson(Person person, ArrayList<Person> list) {
        if (list == null || list.isEmpty()){
            return list;
        } else {
            int size = list.size();
            for (int i = 0; size > i; i++) {
                String email = list.get(i).getEmail();
                if (email.equals(person.getEmail())) {
                    // Returning right after the removal stops the loop, whose bound is still the
                    // old size, from reading past the shortened list.
                    list.remove(i);
                    return list;
                }
            }
        }
        return list;
    }

    /**
     * Merges arrayList into list one person at a time, so people already in list and repeats
     * inside arrayList are skipped, then keeps the newest 100. list is reassigned because
     * AddPerson returns a fresh list when list is null or empty.
     */
    public ArrayList<Person> AddPersonArrayList(ArrayList<Person> arrayList, ArrayList<Person> list) {
        if (arrayList == null || arrayList.isEmpty()) {
            // Even with nothing to merge, list is still trimmed to 100 entries.
            CheckSize100_Person(list);
            return list;
        } else {
            int size = arrayList.size();
            for (int i = 0; size > i; i++) {
                list = AddPerson(arrayList.get(i), list);
            }
            CheckSize100_Person(list);
            return list;
        }
    }

    /**
     * Returns a new list of people whose lower-cased name or email contains query. query itself is
     * not lower-cased, so the match ignores case only for a lower-case query. Null or empty input
     * gives an empty list.
     */
    public ArrayList<Person> CheckQuery(String query, ArrayList<Person> arrayList){
        ArrayList<Person> Result = new ArrayList<>();
        if (arrayList != null && !arrayList.isEmpty()){
            int size = arrayList.size();
            for (int i = 0; size > i; i++){
                if ((arrayList.get(i).getName().toLowerCase().contains(query)) ||
                        (arrayList.get(i).getEmail().toLowerCase().contains(query))){
                    Result.add(arrayList.get(i));
                }
            }
        }
        return Result;
    }

    /**
     * Builds a Person with the three-argument constructor and flag true; whether it is added still
     * depends only on the email.
     */
    public ArrayList<Person> SaveNameEmail(String name, String email, ArrayList<Person> list){
        Person person = new Person(name, email, true);
        return AddPerson(person, list);
    }

    /**
     * Only the email takes part in the match, so name has no effect on which entry is removed.
     */
    public ArrayList<Person> RemoveNameEmail(String name, String email, ArrayList<Person> list){
        Person person = new Person(name, email, true);
        return RemovePerson(person, list);
    }

    /**
     * Trims in place from index 0, while AddPerson appends at the end, so the oldest entries go.
     * With 103 entries diff is 3 and index 0 is removed three times, leaving the last 100.
     */
    public ArrayList<Person> CheckSize100_Person(ArrayList<Person> arrayList){
        int max = 100;
        if (!arrayList.isEmpty()){
            if (arrayList.size() > max){
                int diff = arrayList.size() - max;
                for (int i = 0; diff > i; i++){
                    arrayList.remove(0);
                }
            }
        }
        return arrayList;
    }

    /**
     * Trims from the end instead, keeping the first 100, for lists whose newest items sit at the
     * front as AddToFront builds them; 105 entries lose their last 5.
     */
    public ArrayList<Person> CheckSize100_Person_Front(ArrayList<Person> arrayList){
        int max = 100;
        if (!arrayList.isEmpty()){
            if (arrayList.size() > max){
                int diff = arrayList.size() - max;
                for (int i = 0; diff > i; i++){
                    arrayList.remove(arrayList.size() - 1);
                }
            }
        }
        return arrayList;
    }

    /**
     * String counterpart of CheckSize100_Person, dropping entries from the front.
     */
    public ArrayList<String> CheckSize100_String(ArrayList<String> arrayList){
        int max = 100;
        if (!arrayList.isEmpty()){
            if (arrayList.size() > max){
                int diff = arrayList.size() - max;
                for (int i = 0; diff > i; i++){
                    arrayList.remove(0);
                }
            }
        }
        return arrayList;
    }

    /**
     * String counterpart of CheckSize100_Person_Front, dropping entries from the back.
     */
    public ArrayList<String> CheckSize100_String_Front(ArrayList<String> arrayList){
        int max = 100;
        if (!arrayList.isEmpty()){
            if (arrayList.size() > max){
                int diff = arrayList.size() - max;
                for (int i = 0; diff > i; i++){
                    arrayList.remove(arrayList.size() - 1);
                }
            }
        }
        return arrayList;
    }

    /**
     * Prepends arrayList to list and keeps its order by inserting from its last element backwards
     * at index 0: [a, b] onto [c] gives [b, c], then [a, b, c]. list is changed in place and is
     * not trimmed.
     */
    public ArrayList<String> AddToFront(ArrayList<String> arrayList, ArrayList<String> list){
        if (!arrayList.isEmpty()){
            int size = arrayList.size();
            for (int i = 0; size > i; i++){
                list.add(0, arrayList.get(size-i-1));
            }
        }
        return list;
    }

    /**
     * Shows a help dialog whose content is the inflated swipe layout.
     */
    public void SetHowToDeleteDialog(Activity activity){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.Howtodeleteemails);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.swipe, null);
        alertDialog.setView(v);
        // The following line will "cancel" the dialog when clicking on the OK button
        alertDialog.setPositiveButton(R.string.OK, null);
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Same as SetHowToDeleteDialog, but with the tap layout and the edit title.
     */
    public void SetHowToEditDialog(Activity activity){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.Howtoeditemail);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.tap, null);
        alertDialog.setView(v);
        // The following line will "cancel" the dialog when clicking on the OK button
        alertDialog.setPositiveButton(R.string.OK, null);
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Shows the detail layout with no title.
     */
    public void SetDetailDialog(Activity activity){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.detail, null);
        alertDialog.setView(v);
        // The following line will "cancel" the dialog when clicking on the OK button
        alertDialog.setPositiveButton(R.string.OK, null);
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Asks before switching accounts and shows the stored Email; if none is stored, the string
     * concatenation prints "null". On OK it clears the stored account data, empties both
     * caller-owned lists in place and restarts the activity.
     */
    public void SetChangeAccountDialog(final Activity activity, final SharedPreferences pref, final ArrayList<Person> mPeople, final ArrayList<Person> filteredPersonResult){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.changeyouraccount);
        alertDialog.setMessage(activity.getResources().getString(R.string.isitoktochangeyouraccount) + "\n\n" +
                activity.getResources().getString(R.string.currentaccount) + "\n" + pref.getString("Email",null));
        // change account if click OK
        alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChangeAccount(pref);
                if (mPeople != null && mPeople.size() != 0){
                    mPeople.clear();
                }
                if (filteredPersonResult != null && filteredPersonResult.size() != 0){
                    filteredPersonResult.clear();
                }
                // refresh screen
                final Intent intent = activity.getIntent();
                // The activity's own intent, fetched just above, relaunches it so the screen
                // reloads from the cleared preferences.
                activity.finish();
                activity.startActivity(intent);
            }
        });
        // The following line will "cancel" the dialog when clicking on the Cancel button
        alertDialog.setNegativeButton(R.string.Cancel, null);
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Opens Gmail's conversation list by explicit package and class name; startActivity throws
     * ActivityNotFoundException if that activity is not installed.
     */
    public void ToGmail(Activity activity){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.google.android.gm",
                "com.google.android.gm.ConversationListActivityGmail");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        activity.startActivity(intent);
    }

    /**
     * Nulls the stored lists, the account email, the saved messages and the token, and sets "sync"
     * false, which SearchListService checks before fetching mail. Each key is written with its own
     * apply().
     */
    public void ChangeAccount(SharedPreferences pref){
        pref.edit().putString("mPeople", null).apply();
        pref.edit().putString("queriedPersonResult", null).apply();
        pref.edit().putString("filteredPersonResult", null).apply();
        pref.edit().putString("Email", null).apply();  // delete current email account address
        pref.edit().putBoolean("sync", false).apply();  // stop syncing
        pref.edit().putString("savedmessages", null).apply();
        pref.edit().putString("token", null).apply();
    }

    public Person DivideNameEmail(String s){
        String email = "";
        String name = "";
        if (!s.contains("<") && !s.contains(">")){
            email = s;
            name = "no name";
        } else if (!s.contains("\"") && (s.contains("<") && s.contains(">")) && s.indexOf("<") != 0){
            email = s.substring(s.indexOf("<") + 1, s.indexOf(">"));
            name = s.substring(0, s.indexOf("<") - 1);
        } else if (!s.contains("\"") && (s.contains("<") && s.contains(">"))){
            email = s.substring(s.indexOf("<") + 1, s.indexOf(">"));
            name = "no name";
        } else if (s.contains("\"") && (s.contains("<") && s.contains(">"))){
            email = s.substring(s.indexOf("<") + 1, s.indexOf(">"));
            name = s.substring(s.indexOf("\"") + 1, s.lastIndexOf("\""));
        }
        if (name.contains("<") || name.contains(">")){
            name = "no name";
        }
        return new Person(name, email);
    }

}
