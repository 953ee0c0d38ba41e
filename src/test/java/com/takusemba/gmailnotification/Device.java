package com.takusemba.gmailnotification;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.GmailServer;

/** What the tests' phone holds: Play services, a Google account, the Gmail replacement. */
final class Device {
    static final String ACCOUNT = "me@example.com";

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences pref() {
        return app().getSharedPreferences("pref", 0);
    }

    static void googlePlayAndAccount() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(gms);
        shadowOf(AccountManager.get(app())).addAccount(new Account(ACCOUNT, "com.google"));
    }

    /** Starts the Gmail replacement on a mailbox file and points the app at it. */
    static GmailServer gmail(File mbox) throws IOException {
        GmailServer server = new GmailServer(0, mbox);
        System.setProperty("gmail.rootUrl", server.rootUrl());
        return server;
    }

    static File mailbox(String text) throws IOException {
        File file = File.createTempFile("mail", ".mbox");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static String mail(String from, String subject, String labels, String body) {
        return "From x Mon Dec 14 09:00:00 2026\nFrom: " + from + "\nSubject: " + subject
                + "\nX-Gmail-Labels: " + labels + "\n\n" + body + "\n\n";
    }

    /** A phone after the first sync, with these people saved, on the list screen. */
    static ActivityController<MainActivity> synced(Person... people) {
        googlePlayAndAccount();
        pref().edit().putString("Email", ACCOUNT).putBoolean("sync", true).putString("debug", "debugged")
                .putString("mPeople", new Gson().toJson(Arrays.asList(people))).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run until done, for ten seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
