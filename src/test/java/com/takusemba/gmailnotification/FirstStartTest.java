/*
 * Robolectric tests of the app's first launch: asking for a Google account, the first sync against
 * a Gmail stub served from an mbox file, and the errors that end it. startAndPick builds
 * MainActivity, checks that it first asks for an account and answers with the chosen result. The
 * sync tests then wait through Phone.waitFor for a condition such as a dialog title or a started
 * activity. The last test follows the Welcome screen back to the list and checks that the
 * instruction dialog appears only once.
 */
package com.takusemba.gmailnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import stubs.GmailServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private GmailServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the app as the launcher does and answers the account picker. */
    private MainActivity startAndPick(int result) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_ACCOUNT_PICKER, picker.requestCode);
        // Takes the next plainly started activity off the queue, so later getNextStartedActivity
        // calls see only what the sync starts.
        shadowOf(activity).getNextStartedActivity();
        Phone.answer(controller, picker.intent, result, Device.ACCOUNT);
        return activity;
    }

    private String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void firstStartShowsListAndAsksForAGoogleAccount() {
        Phone.hold(Device.ACCOUNT);
        // Cancelling the picker leaves the list screen with its search view, shows the toast and
        // stores no account.
        MainActivity activity = startAndPick(Activity.RESULT_CANCELED);
        assertEquals("Email list", activity.getTitle().toString());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.search_menu_search_view).getActionView());
        assertEquals("Account unspecified", ShadowToast.getTextOfLatestToast());
        assertNull(Device.pref().getString("Email", null));
    }

    @Test
    public void adBannerLoadsARequest() {
        // The ad view is read as a TextView whose text must be Ad once the activity is set up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void firstSyncStoresImportantMailAndSendersThenWelcomes() throws Exception {
        Phone.hold(Device.ACCOUNT);
        server = Phone.serve(new File("stubs/sample.mbox"));
        final MainActivity activity = startAndPick(Activity.RESULT_OK);
        final Intent[] next = new Intent[1];
        Phone.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Welcome.class.getName(), next[0].getComponent().getClassName());
        assertEquals(Device.ACCOUNT, Device.pref().getString("Email", null));
        assertTrue(Device.pref().getBoolean("sync", false));
        // The sample mailbox gives 5 important ids and 4 senders; a sender without a display name
        // is stored under the name no name.
        assertEquals(5, new Gson().fromJson(Device.pref().getString("savedmessages", null), String[].class).length);
        StringBuilder senders = new StringBuilder();
        for (Person p : new Gson().fromJson(Device.pref().getString("filteredPersonResult", null), Person[].class)) {
            senders.append(p.getName()).append(" <").append(p.getEmail()).append(">;");
        }
        assertEquals(4, senders.toString().split(";").length);
        for (String s : new String[]{"Alice Smith <alice@example.com>", "Bob Jones <bob@example.org>",
                "no name <carol@example.com>", "no name <dave@example.com>"}) {
            assertTrue(senders.toString(), senders.toString().contains(s));
        }
    }

    @Test
    public void firstSyncWithoutImportantMailShowsAccountError() throws Exception {
        Phone.hold(Device.ACCOUNT);
        // The only message is INBOX-labelled, so the first sync finds no important mail and must
        // end with the Account Error dialog and sync still false.
        server = Phone.serve(Device.mailbox(Device.mail("a@b", "Hi", "INBOX", "text")));
        startAndPick(Activity.RESULT_OK);
        Phone.waitFor(() -> !dialogTitle().isEmpty());
        assertEquals("Account Error", dialogTitle());
        assertFalse(Device.pref().getBoolean("sync", true));
    }

    @Test
    public void firstSyncWhoseHeaderRequestFailsShowsAccountError() throws Exception {
        Phone.hold(Device.ACCOUNT);
        final GmailServer gmail = Phone.serve(new File("stubs/sample.mbox"));
        // The network goes down once the ids are listed, before the first header request.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            private final StringBuilder log = new StringBuilder();

            @Override
            public void write(int b) {
                log.append((char) b);
                if (log.indexOf("done with getMessageIdFirst") >= 0) {
                    log.setLength(0);
                    gmail.stop();
                }
            }
        });
        try {
            MainActivity activity = startAndPick(Activity.RESULT_OK);
            Phone.waitFor(() -> !dialogTitle().isEmpty());
            assertEquals("Account Error", dialogTitle());
            // A failed sync must neither move on to Welcome nor keep the account.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(Device.pref().getBoolean("sync", true));
            assertNull(Device.pref().getString("Email", null));
        } finally {
            // Restores the log stream so later tests do not write into this interceptor.
            ShadowLog.stream = null;
        }
    }

    @Test
    public void offlineFirstSyncShowsNetworkError() {
        Phone.hold(Device.ACCOUNT);
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, and the Network Error dialog is expected at once,
        // without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startAndPick(Activity.RESULT_OK);
        assertEquals("Network Error", dialogTitle());
        assertNull(Device.pref().getString("Email", null));
    }

    @Test
    public void missingPlayServicesShowsItsDialog() {
        // Started without any Phone.hold or picker answer, the launch must show the Google Service
        // Error dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Google Service Error", dialogTitle());
    }

    @Test
    public void welcomeLeadsBackToTheListWhichShowsTheInstructionOnce() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // The click stores lets_start as false and must open MainActivity with CLEAR_TOP while
        // finishing Welcome.
        welcome.findViewById(R.id.start).performClick();
        Intent back = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(welcome.isFinishing());

        // With lets_start false in the shared preferences, the synced list shows the instruction
        // text; after the reset a second launch must show no dialog, so it appears once.
        Device.synced();
        TextView instruction = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(Device.app().getString(R.string.instruction), instruction.getText().toString());
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
