/*
 * Robolectric tests of the background mail check against a Gmail stub served from an mbox file.
 * syncedOn stores preferences as a finished first sync would, recording the important ids already
 * present. arrive appends more mail to the same file, so only the appended messages count as new.
 * alarmFires sends the alarm's broadcast and runs the service it started; the tests then read the
 * posted notifications and the stored JSON lists. Other tests cover the network watch with its
 * alarm and the Gmail provider-change receiver, and an After hook stops any server started.
 */
package com.takusemba.gmailnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.GmailServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private GmailServer server;
    private File mbox;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a Gmail client with no request initializer, so no credentials are attached, aimed at
     * the root URL given in the gmail.rootUrl system property.
     */
    private Gmail gmail() {
        return new Gmail.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(System.getProperty("gmail.rootUrl")).build();
    }

    /** The important message ids, newest first, as the first sync saves them. */
    private List<String> importantIds() throws Exception {
        List<String> ids = new ArrayList<>();
        List<Message> messages = gmail().users().messages().list("me").setLabelIds(Arrays.asList("IMPORTANT")).execute().getMessages();
        for (Message m : messages) {
            ids.add(m.getId());
        }
        return ids;
    }

    private void syncedOn(String mail, Person... people) throws Exception {
        mbox = Device.mailbox(mail);
        server = Phone.serve(mbox);
        Phone.hold(Device.ACCOUNT);
        // commit writes synchronously, so the values are stored before the broadcast or service
        // reads them; savedmessages holds every important id present now, which marks them as
        // already seen.
        Device.pref().edit().putString("Email", Device.ACCOUNT).putBoolean("sync", true)
                .putString("mPeople", new Gson().toJson(Arrays.asList(people)))
                .putString("savedmessages", new Gson().toJson(importantIds())).commit();
    }

    private void arrive(String mail) throws Exception {
        // Appending rather than rewriting keeps the seen messages in the mailbox beside the new
        // ones.
        Files.write(mbox.toPath(), mail.getBytes("UTF-8"), StandardOpenOption.APPEND);
    }

    /** The alarm's broadcast, then the service it starts, run as the app runs them. */
    private Service alarmFires() throws Exception {
        Device.app().sendBroadcast(new Intent(Device.app(), SearchListReceiver.class));
        Phone.idle();
        return Phone.runStartedService();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow network is Wi-Fi, subtype 0, available, and connected or not as asked; the
        // broadcast then lets registered receivers react to it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.idle();
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void networkWatchSetsAndCancelsTheOneMinuteAlarm() {
        Device.synced();
        setNetwork(true);
        AlarmManager alarms = (AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE);
        // Connecting should leave a repeating alarm of 60000 ms, one minute, whose pending intent
        // targets SearchListReceiver; disconnecting must leave none scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(60000, alarm.interval);
        assertEquals(SearchListReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        setNetwork(false);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void backgroundCheckNotifiesForNewMailFromTickedPeopleOnly() throws Exception {
        syncedOn(Device.mail("Al Lee <al@x>", "Old", "IMPORTANT", "old"),
                new Person("Alfie", "al@x", true), new Person("Bob", "bob@x", false));
        // Both senders mail after the sync, but Bob is unticked, so exactly one notification is
        // expected. Its title is the saved name Alfie, not the header name Al Lee; the text is the
        // subject and the sub-text the body. A message with IMPORTANT among several labels still
        // counts.
        arrive(Device.mail("Al Lee <al@x>", "Tea?", "IMPORTANT,INBOX", "Tea at four.")
                + Device.mail("Bob <bob@x>", "Hi", "IMPORTANT", "hello"));

        assertTrue(alarmFires() instanceof SearchListService);

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Alfie", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tea?", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Tea at four.", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // Every new sender joins the senders list, even when it was empty.
        assertEquals(2, new Gson().fromJson(Device.pref().getString("filteredPersonResult", null), Person[].class).length);
    }

    @Test
    public void backgroundCheckSkipsMailWithoutFromAndNamesMailWithoutSubject() throws Exception {
        syncedOn(Device.mail("Ken <ken@k.example>", "Old", "IMPORTANT", "old"), new Person("Ken", "ken@k.example", true));
        // Three new messages: one with an empty subject, one with no From header, one with no
        // Subject header. The one without From is dropped, leaving 2, and both others show No
        // Subject under the saved name Ken.
        arrive(Device.mail("Ken <ken@k.example>", "", "IMPORTANT", "empty subject")
                + "From x Mon Dec 14 09:00:00 2026\nSubject: Nobody\nX-Gmail-Labels: IMPORTANT\n\nno from\n\n"
                + "From x Mon Dec 14 09:00:00 2026\nFrom: Ken <ken@k.example>\nX-Gmail-Labels: IMPORTANT\n\nno subject\n\n");

        alarmFires();

        assertEquals(2, notifications().size());
        for (Notification n : notifications()) {
            assertEquals("Ken", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("No Subject", n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void everyNotificationOfABatchOpensGmail() throws Exception {
        syncedOn(Device.mail("Al <al@x>", "Old", "IMPORTANT", "old"), new Person("Al", "al@x", true));
        arrive(Device.mail("Al <al@x>", "One", "IMPORTANT", "1") + Device.mail("Al <al@x>", "Two", "IMPORTANT", "2"));

        alarmFires();

        assertEquals(2, notifications().size());
        // Each notification's content intent is sent in turn, and each must start Gmail's
        // conversation list, not just the first of the batch.
        for (Notification n : notifications()) {
            n.contentIntent.send();
            assertEquals("com.google.android.gm.ConversationListActivityGmail",
                    shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backgroundCheckWithoutImportantMailEndsQuietly() throws Exception {
        syncedOn(Device.mail("Al <al@x>", "Old", "IMPORTANT", "old"), new Person("Al", "al@x", true));
        String saved = Device.pref().getString("savedmessages", null);
        // Rewriting the file leaves only an INBOX message, so no important mail exists at all; the
        // service must stop itself, post nothing and leave savedmessages as it was.
        Files.write(mbox.toPath(), Device.mail("Al <al@x>", "Old", "INBOX", "old").getBytes("UTF-8"));

        assertTrue(shadowOf(alarmFires()).isStoppedBySelf());
        assertEquals(0, notifications().size());
        assertEquals(saved, Device.pref().getString("savedmessages", null));
    }

    @Test
    public void newMailIsFoundDownToTheNewestSavedIdThroughTheLongerList() throws Exception {
        StringBuilder mail = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            mail.append(Device.mail("old" + i + "@x", "s", "IMPORTANT", "old " + i));
        }
        syncedOn(mail.toString());
        List<String> old = importantIds();
        mail.setLength(0);
        for (int i = 0; i < 12; i++) {
            mail.append(Device.mail("new" + i + "@x", "s", i == 5 ? "INBOX" : "IMPORTANT", "new " + i));
        }
        arrive(mail.toString());

        new GetImportantMail().getMail(gmail(), Device.pref());

        List<String> saved = Arrays.asList(new Gson().fromJson(Device.pref().getString("savedmessages", null), String[].class));
        assertEquals(14, saved.size());
        assertEquals(importantIds(), saved.subList(0, 14));
        assertEquals(old, saved.subList(11, 14));
        assertEquals(11, new Gson().fromJson(Device.pref().getString("filteredPersonResult", null), Person[].class).length);
    }

    @Test
    public void gmailProviderChangePostsANotification() throws Exception {
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://gmail-ls/unread/^i"))
                .putExtra("account", Device.ACCOUNT);
        // Android hands the broadcast to the receivers whose manifest filter matches it.
        List<ResolveInfo> receivers = Device.app().getPackageManager().queryBroadcastReceivers(changed, 0);
        // Exactly one manifest receiver must match the provider-changed intent for this account;
        // it is created by reflection and its onReceive called directly, as the system would.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(Device.app(), changed);
        assertEquals("THIS IS NEW", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
