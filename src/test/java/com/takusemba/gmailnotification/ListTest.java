/*
 * Robolectric tests of the people list and the add screens, each starting from Device.synced with
 * the given people. Helpers read the visible rows of a list by their name views, click menu items,
 * type into the search view or the add form, tap rows and press a dialog's positive button. Each
 * helper idles the looper afterwards so queued UI work has run. Stored state is checked by
 * decoding the JSON arrays kept under mPeople and filteredPersonResult.
 */
package com.takusemba.gmailnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;

import de.timroes.android.listview.EnhancedListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    private MainActivity activity;

    private void start(Person... people) {
        activity = Device.synced(people).get();
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The rows a list shows. */
    private String rows(int id) {
        Phone.idle();
        ListView list = list(id);
        StringBuilder s = new StringBuilder();
        // Only laid-out children are read, so the string lists the rows currently shown, in screen
        // order; an empty list gives an empty string.
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.row_name)).getText()).append(';');
        }
        return s.toString();
    }

    private String rows() {
        return rows(R.id.email_list);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Phone.idle();
    }

    private void search(String query) {
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search_menu_search_view).getActionView();
        // The view is expanded and focused before setQuery, whose false argument changes the text
        // without submitting it.
        search.setIconified(false);
        search.requestFocus();
        search.setQuery(query, false);
        Phone.idle();
    }

    private AlertDialog tap(int listId, int position) {
        // The position is passed as the id too, matching how Myadapter reports ids.
        list(listId).performItemClick(list(listId).getChildAt(position), position, position);
        Phone.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    private void type(String name, String email) {
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        activity.findViewById(R.id.type_add).performClick();
        Phone.idle();
    }

    /**
     * Decodes the JSON array stored under a key; a missing key gives null.
     */
    private Person[] saved(String key) {
        return new Gson().fromJson(Device.pref().getString(key, null), Person[].class);
    }

    @Test
    public void listShowsPeopleByNameWithANotifyBox() {
        start(new Person("Bob", "bob@x", false), new Person("Al", "al@x", true));
        // Rows come out in name order whatever the stored order; ticking Bob's box and refreshing
        // must store Bob, index 1 in that order, as selected.
        assertEquals("Al;Bob;", rows());
        assertTrue(((CheckBox) list(R.id.email_list).getChildAt(0).findViewById(R.id.row_check)).isChecked());
        list(R.id.email_list).getChildAt(1).findViewById(R.id.row_check).performClick();
        activity.refresh();
        Phone.idle();
        assertTrue(saved("mPeople")[1].isSelected());
    }

    @Test
    public void addByTyping() {
        start(new Person("Al", "al@x", true));
        menu(R.id.add);
        assertEquals("Add an email", activity.getTitle().toString());
        // An empty name is refused with a toast; a later add with an email already listed is
        // refused even under another name.
        type("", "x@y");
        assertEquals("You have to fill out both name and email", ShadowToast.getTextOfLatestToast());
        type("Cy", "cy@x");
        assertEquals("Al;Cy;", rows());
        menu(R.id.add);
        type("Alan", "al@x");
        assertEquals("The email is already in the list", ShadowToast.getTextOfLatestToast());
        assertEquals("Al;Cy;", rows());
    }

    @Test
    public void addFromSenders() {
        Device.pref().edit().putString("filteredPersonResult", new Gson().toJson(Arrays.asList(
                new Person("no name", "dee@x"), new Person("Carol", "carol@x")))).commit();
        start();
        menu(R.id.add);
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        Phone.idle();
        // The senders tab sorts by name too, and searching car keeps only Carol. Tapping her moves
        // her to the people list and leaves one sender. Tapping the no name sender then asks for a
        // name before adding.
        assertEquals("Carol;no name;", rows(R.id.searchListView));
        search("car");
        assertEquals("Carol;", rows(R.id.searchListView));
        tap(R.id.searchListView, 0);
        assertEquals("Carol;", rows());
        assertEquals(1, saved("filteredPersonResult").length);

        menu(R.id.add);
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        Phone.idle();
        AlertDialog dialog = tap(R.id.searchListView, 0);
        assertEquals("Name has not been set", shadowOf(dialog).getMessage().toString());
        ((EditText) dialog.findViewById(R.id.name_dialog)).setText("Dee");
        ok(dialog);
        assertEquals("Carol;Dee;", rows());
    }

    @Test
    public void editAPerson() {
        start(new Person("Bob", "bob@x", true), new Person("Al", "al@x", true));
        // Row 0 is Al in name order; clearing the name is refused. Row 1 is Bob, and after
        // renaming to Robert the list re-sorts.
        AlertDialog dialog = tap(R.id.email_list, 0);
        ((EditText) dialog.findViewById(R.id.name_dialog)).setText("");
        ok(dialog);
        assertEquals("You have to fill out both name and email", ShadowToast.getTextOfLatestToast());
        dialog = tap(R.id.email_list, 1);
        assertEquals("bob@x", ((EditText) dialog.findViewById(R.id.email_dialog)).getText().toString());
        ((EditText) dialog.findViewById(R.id.name_dialog)).setText("Robert");
        ok(dialog);
        assertEquals("Al;Robert;", rows());
    }

    @Test
    public void editWhileSearchingChangesTheTappedPerson() {
        start(new Person("Bob", "bob@x", true), new Person("Al", "al@x", true));
        // While filtered, row 0 is Bob, not Al, who leads the full list; the edit must reach Bob.
        search("bob");
        AlertDialog dialog = tap(R.id.email_list, 0);
        ((EditText) dialog.findViewById(R.id.name_dialog)).setText("Robert");
        ok(dialog);
        assertEquals("Al;Robert;", rows());
    }

    @Test
    public void swipeRemovesARowAndGivesThePersonBackToTheSenders() {
        start(new Person("Bob", "bob@x", true), new Person("Al", "al@x", true));
        ((EnhancedListView) list(R.id.email_list)).delete(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Bob;", rows());
        assertEquals("al@x", saved("filteredPersonResult")[0].getEmail());
    }

    @Test
    public void deleteAllMovesEveryoneToTheSendersAfterConfirming() {
        start(new Person("Bob", "bob@x", true), new Person("Al", "al@x", true));
        // After confirming, both people move to the senders; confirming on an empty list gives a
        // toast instead.
        menu(R.id.clear_all);
        assertEquals("Is it OK to delete all emails?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", rows());
        assertEquals(2, saved("filteredPersonResult").length);
        menu(R.id.clear_all);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("There are no emails in the list", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersTheListByNameOrEmail() {
        start(new Person("Bob", "bob@x", true), new Person("Al", "al@home", true));
        // Upper-case HOME still matches al@home, so the search ignores case and looks at emails
        // too.
        search("HOME");
        assertEquals("Al;", rows());
    }

    @Test
    public void helpDialogs() {
        start();
        menu(R.id.delete_email);
        assertEquals("How to delete emails", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        menu(R.id.edit_email);
        assertEquals("How to edit an email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        menu(R.id.detail);
        // The detail help is read as the text view set on the dialog.
        TextView detail = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(activity.getString(R.string.detail), detail.getText().toString());
    }

    @Test
    public void changeAccountWipesTheDataAndRestarts() {
        start(new Person("Al", "al@x", true));
        menu(R.id.change_account);
        // Confirming must clear Email and mPeople, reset sync, finish the activity and start
        // MainActivity again.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(Device.pref().getString("Email", null));
        assertNull(Device.pref().getString("mPeople", null));
        assertFalse(Device.pref().getBoolean("sync", true));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openGmail() {
        start();
        menu(R.id.gmail);
        Intent gmail = shadowOf(activity).getNextStartedActivity();
        // Only the package of the started component is checked.
        assertEquals("com.google.android.gm", gmail.getComponent().getPackageName());
    }

    @Test
    public void backAndUpReturnFromTheAddScreensToTheList() {
        start(new Person("Al", "al@x", true));
        menu(R.id.add);
        // Both the up button and back must return to the list with Al shown; back must not close
        // the activity.
        menu(android.R.id.home);
        assertEquals("Al;", rows());
        menu(R.id.add);
        activity.onBackPressed();
        Phone.idle();
        assertEquals("Al;", rows());
        assertFalse(activity.isFinishing());
    }
}
