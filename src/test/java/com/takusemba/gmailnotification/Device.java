/*
 * Static helpers shared by the tests: the running application, its "pref" preferences, mbox text
 * and temp mailbox files, and a phone already past its first sync showing the list.
 */
package com.takusemba.gmailnotification;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.Phone;

/** The tests' phone: stored state and mailboxes beside what stubs.Phone holds. */
final class Device {
    static final String ACCOUNT = "me@example.com";

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences pref() {
        return app().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    static File mailbox(String text) throws IOException {
        // The temp file is removed when the JVM exits, not after each test.
        File file = File.createTempFile("mail", ".mbox");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * One mbox message: a From separator line, From, Subject and comma-separated X-Gmail-Labels
     * headers, a blank line, the body and a closing blank line, so messages can be concatenated or
     * appended.
     */
    static String mail(String from, String subject, String labels, String body) {
        return "From x Mon Dec 14 09:00:00 2026\nFrom: " + from + "\nSubject: " + subject
                + "\nX-Gmail-Labels: " + labels + "\n\n" + body + "\n\n";
    }

    /** A phone after the first sync, with these people saved, on the list screen. */
    static ActivityController<MainActivity> synced(Person... people) {
        Phone.hold(ACCOUNT);
        // commit stores these synchronously before the activity is built, so MainActivity starts
        // already synced with the given people.
        pref().edit().putString("Email", ACCOUNT).putBoolean("sync", true).putString("debug", "debugged")
                .putString("mPeople", new Gson().toJson(Arrays.asList(people))).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle();
        return controller;
    }
}
