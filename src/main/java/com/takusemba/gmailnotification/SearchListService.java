/*
 * Started service that runs one mail check per start on a background thread and then stops itself.
 * When the "sync" preference is true, it builds a Gmail API client from an OAuth token for the
 * account stored under "Email" and passes it to GetImportantMail.getMail. If the "notification"
 * preference is true after that call, it posts one notification per person stored as JSON under
 * "nPeople" and clears both. ChangeAccount in Method sets "sync" false, which turns the check into
 * a no-op.
 */
package com.takusemba.gmailnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SearchListService extends Service{

    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/gmail.readonly" };
    /**
     * Static, so the client outlives one service instance within the same process;
     * getGmailCredential returns it unchanged when no Email is stored.
     */
    private static Gmail gmail;
    private final static String TAG = "log";
    private static final int REQUEST_AUTHORIZATION = 1001;

    private Gson gson = new Gson();
    private SharedPreferences pref;
    private Context context;
    /**
     * Guards backgroundThread, because a Thread may be started only once.
     */
    private boolean isRunning;
    private Thread backgroundThread;
    GoogleAccountCredential credential;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_NOT_STICKY: if the process is killed, the system does not recreate the service on its
     * own.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Further start commands that reach the same instance while isRunning is true are ignored,
        // so the thread is never started twice.
        if (!this.isRunning) {
            this.isRunning = true;
            this.backgroundThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        this.isRunning = false;
        // A new thread is created per service instance, so each instance runs myTask at most once.
        this.backgroundThread = new Thread(myTask);
        context = getApplicationContext();
        pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        // Only the flag is reset and the thread is not interrupted, so a check in progress runs to
        // its end.
        this.isRunning = false;
    }

    /**
     * Runs the check and calls stopSelf in every case: after doing work, after skipping because
     * sync is off, or after an IOException, which is only logged.
     */
    private Runnable myTask = new Runnable() {
        public void run() {
            try {
                if (pref.getBoolean("sync", false)){
                    Log.i(TAG, "here is my service");
                    getDataFromApi();
                }
            } catch (UserRecoverableAuthIOException e){
                Log.i(TAG, "OMG......got UserRecoverableAuthIOException");
            } catch (IOException e){
                Log.i(TAG, "IOException???????");
                e.printStackTrace();
            }
            stopSelf();
        }
    };

    /**
     * Re-reads preferences, builds the client and lets GetImportantMail fetch mail. Notifications
     * are posted only if the "notification" flag is set once getMail returns, and the flag is then
     * cleared so the same set is not shown again.
     */
    private void getDataFromApi() throws IOException {
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        gmail = getGmailCredential(pref);
        if(gmail != null) {
            new GetImportantMail().getMail(gmail, pref);
            Log.i(TAG, "In service: " + String.valueOf(pref.getBoolean("notification", false)));
            if(pref.getBoolean("notification", false)){
                ShowNotification();
                pref.edit().putBoolean("notification", false).apply();
            }
        } else {
            Log.i(TAG, "you havent set your Gmail account");
            stopSelf();
        }
    }

    /**
     * Requests an access token for the gmail.readonly scope for the stored account and wraps it in
     * a GoogleCredential for a new Gmail client. If getToken throws, the error is printed, token
     * stays null, and the client is still built with that null token. The root URL can be
     * overridden with the gmail.rootUrl system property.
     */
    private Gmail getGmailCredential(SharedPreferences pref){
        if (pref.getString("Email", null) != null){
            String mail = pref.getString("Email", "");
            Log.i(TAG, mail);
            String token = null;
            try {
                credential =
                        GoogleAccountCredential.usingOAuth2(this, Arrays.asList(SCOPES))
                                .setBackOff(new ExponentialBackOff())
                                .setSelectedAccountName(pref.getString("Email", ""));
                token = credential.getToken();
                Log.i(TAG, "got Token: " + (token != null));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }

            GoogleCredential mCredential = new GoogleCredential().setAccessToken(token);
            JsonFactory jsonFactory = new JacksonFactory();
            HttpTransport httpTransport = new NetHttpTransport();
            gmail = new Gmail.Builder(httpTransport, jsonFactory, mCredential)
                    .setRootUrl(System.getProperty("gmail.rootUrl", Gmail.DEFAULT_ROOT_URL))
                    .setApplicationName("notifications").build();
        }
        return gmail;
    }

    /**
     * Posts one notification per stored person, with the name as title, the subject as text and
     * the body as subtext. Index i is both the PendingIntent request code and the notification id,
     * so each person gets a separate intent and notification. A later run reuses ids from 0 and
     * replaces earlier notifications at the same index.
     */
    private void ShowNotification(){
        ArrayList<Person> nPeople = gson.fromJson(pref.getString("nPeople", null), new TypeToken<ArrayList<Person>>() {}.getType());
        if (nPeople != null){
            int size = nPeople.size();
            if (size != 0){
                for (int i = 0; size > i; i++){
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClassName("com.google.android.gm",
                            "com.google.android.gm.ConversationListActivityGmail");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // FLAG_ONE_SHOT lets this PendingIntent fire only once.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), i, intent, PendingIntent.FLAG_ONE_SHOT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setContentIntent(pendingIntent);
                    builder.setAutoCancel(true);
                    builder.setSmallIcon(R.drawable.ic_stat_g);
                    builder.setColor(Color.argb(255, 220, 20, 60));    // set icon color
                    builder.setContentTitle(nPeople.get(i).getName());     // set title
                    builder.setContentText(nPeople.get(i).getSubject());   // set message
                    builder.setSubText(nPeople.get(i).getBody());
                    builder.setWhen(System.currentTimeMillis());
                    // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
                    builder.setVibrate(new long[]{1000,1000});
                    // The LED blinks red, 3000 ms on and 3000 ms off.
                    builder.setLights(Color.RED, 3000, 3000);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    builder.setSound(alarmSound);
                    Notification notification = builder.build();
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.notify(i, notification);
                    // Clearing "nPeople" inside the loop does not cut the loop short, because the
                    // list was already loaded; the next run finds nothing unless new people are
                    // stored.
                    pref.edit().putString("nPeople", null).apply();
                }
            }
        }
    }
}
