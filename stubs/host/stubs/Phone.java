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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        String account = System.getProperty("account", "me@example.com");
        GmailServer server = new GmailServer(0, new File(System.getProperty("mbox", "stubs/sample.mbox")));
        System.setProperty("gmail.rootUrl", server.rootUrl());
        try {
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);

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
                    screen.pause().stop();
                    shadowOf(activity).receiveResult(next, Activity.RESULT_OK,
                            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
                    screen.restart().resume();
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
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                System.out.println("-- no service started");
                return;
            }
            System.out.println("-- service started: " + started.getComponent().getShortClassName());
            @SuppressWarnings("unchecked")
            final ServiceController<? extends Service> service = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started).create();
            service.startCommand(0, 1);
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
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

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private void idle() {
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
