package com.takusemba.gmailnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import de.timroes.android.listview.EnhancedListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    private MainActivity activity;

    private EnhancedListView list() {
        return (EnhancedListView) activity.findViewById(R.id.email_list);
    }

    /** The rows the list shows. */
    private String rows() {
        Device.idle();
        ListView list = list();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.row_name)).getText()).append(';');
        }
        return s.toString();
    }

    private void search(String query) {
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search_menu_search_view).getActionView();
        search.setIconified(false);
        search.requestFocus();
        search.setQuery(query, false);
        Device.idle();
    }

    private AlertDialog tapRow(int position) {
        list().performItemClick(null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void swipeRemovesRowAndGivesPersonBackToSenders() {
        activity = Device.synced(new Person("Bob", "bob@x", true), new Person("Al", "al@x", true)).get();
        list().delete(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Bob;", rows());
        assertEquals("al@x", new Gson().fromJson(Device.pref().getString("filteredPersonResult", null), Person[].class)[0].getEmail());
    }

    @Test
    public void deleteAllWithEmptySendersMovesEveryoneToSenders() {
        activity = Device.synced(new Person("Bob", "bob@x", true), new Person("Al", "al@x", true)).get();
        shadowOf(activity).clickMenuItem(R.id.clear_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("", rows());
        assertEquals(2, new Gson().fromJson(Device.pref().getString("filteredPersonResult", null), Person[].class).length);
    }

    @Test
    public void editWhileSearchingChangesTheTappedPerson() {
        activity = Device.synced(new Person("Bob", "bob@x", true), new Person("Al", "al@x", true)).get();
        search("bob");
        assertEquals("Bob;", rows());
        AlertDialog dialog = tapRow(0);
        ((EditText) dialog.findViewById(R.id.name_dialog)).setText("Robert");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("Al;Robert;", rows());
    }
}
