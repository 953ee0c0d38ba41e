/*
 * The phone's stand-in, the app's start here (see README): under Robolectric it does what a phone
 * does and no more. It starts the Gmail replacement with a mailbox, holds a Google account, Google
 * Play services and a network, launches the manifest's launcher activity, answers the account
 * picker, runs the app's background work, follows the activities that the app starts, delivers the
 * connectivity broadcast, fires the alarm the app set once and starts the service it asks for. It
 * prints what each screen shows and the notifications posted. The classes it drives are the app's.
 * Run: mvn test -Dtest=Phone [-Daccount=me@example.com] [-Dmbox=stubs/sample.mbox]
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        String account = System.getProperty("account", "me@example.com");
        GmailServer server = serve(new File(System.getProperty("mbox", "stubs/sample.mbox")));
        try {
            hold(account);

            List<ActivityController<? extends Activity>> stack = new ArrayList<>();
            ActivityController<? extends Activity> screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            for (int step = 0; step < 10; step++) {
                Activity activity = screen.get();
                Intent next = waitForActivity(activity);
                if (next == null) {
                    break;
                }
                if (!next.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("-- account picker: answered with " + account);
                    answer(screen, next, Activity.RESULT_OK, account);
                    print(activity);
                    continue;
                }
                stack.add(screen);
                finish(stack, next);
                screen = launch(next);
                if (next.getComponent().getClassName().endsWith(".Welcome")) {
                    screen.get().findViewById(app.getResources().getIdentifier("start", "id", app.getPackageName())).performClick();
                    System.out.println("-- pressed Start");
                }
            }

            System.out.println("-- network connected");
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            if (alarm == null) {
                System.out.println("-- no alarm set");
                return;
            }
            System.out.println("-- alarm fired");
            alarm.operation.send();
            idle();
            Service service = runStartedService();
            if (service == null) {
                System.out.println("-- no service started");
                return;
            }
            System.out.println("-- service ran: " + service.getClass().getSimpleName());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            System.out.println("-- notifications: " + shadowOf(notifications).getAllNotifications().size());
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                System.out.println("   " + n.extras.get(Notification.EXTRA_TITLE) + " | "
                        + n.extras.get(Notification.EXTRA_TEXT) + " | " + n.extras.get(Notification.EXTRA_SUB_TEXT));
            }
        } finally {
            server.stop();
        }
    }

    /** Ends the activities that have finished, and with FLAG_ACTIVITY_CLEAR_TOP those down to the target's. */
    private void finish(List<ActivityController<? extends Activity>> stack, Intent next) {
        boolean clearing = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            clearing |= (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && c.get().getClass().getName().equals(next.getComponent().getClassName());
            if (clearing || c.get().isFinishing()) {
                c.pause().stop().destroy();
                stack.remove(c);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        print(controller.get());
        return controller;
    }

    /** Runs the app's background work until the activity starts another one or nothing is left. */
    private Intent waitForActivity(Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** What a phone holds: Google Play services and the given Google account. */
    public static void hold(String account) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
    }

    /** Starts the Gmail replacement on a free loopback port and points the app's setting at it. */
    public static GmailServer serve(File mbox) throws IOException {
        GmailServer server = new GmailServer(0, mbox);
        System.setProperty("gmail.rootUrl", server.rootUrl());
        return server;
    }

    /** Answers the activity's request with a result, pausing it meanwhile as a phone does. */
    public static void answer(ActivityController<? extends Activity> screen, Intent request, int result, String account) {
        screen.pause().stop();
        shadowOf(screen.get()).receiveResult(request, result, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        screen.restart().resume();
    }

    /** Creates and starts the service the app asked for, and waits until it stops itself; null if none. */
    @SuppressWarnings("unchecked")
    public static Service runStartedService() throws ClassNotFoundException, InterruptedException {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null) {
            return null;
        }
        final ServiceController<? extends Service> service = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started).create();
        service.startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return service.get();
    }

    /** Lets background work and the main looper run until done, for ten seconds at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "   ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   [dialog]");
            print(dialog.getWindow().getDecorView(), "   | ");
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CheckBox) {
            System.out.println(indent + (((CheckBox) view).isChecked() ? "[x]" : "[ ]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
