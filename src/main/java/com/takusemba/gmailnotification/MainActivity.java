/*
 * Runs the app's Gmail setup and switches the screen between a list pane and a two-pane add view.
 * On each resume, with no stored "Email" it opens the account picker, whose result saves the name;
 * a later resume, while "sync" is unset and the device is online, runs Authenticate, which stores
 * an OAuth token and chains into GetMailFirst. GetMailFirst reads the From header of up to 50
 * IMPORTANT messages, splits the senders into Person entries, saves them as JSON in the
 * preferences and sets "sync" and "debug". The connectivity callbacks start or cancel a one-minute
 * repeating broadcast to SearchListReceiver, and the fragment callbacks add and remove the four
 * fragments.
 */
package com.takusemba.gmailnotification;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class MainActivity extends AppCompatActivity implements Emailtab.Communicator,
        ConnectionReceiver.Observer,Addtype.Communicator,Emaillist.Communicator,Addsearch.Communicator{


    private SharedPreferences pref;
    private FragmentManager fm;
    /**
     * Shared by every Gmail client built in GetMailFirst, together with the JSON factory below.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Holds the senders from the last full pass; GetMailFirst also saves it as JSON under
     * "filteredPersonResult".
     */
    private ArrayList<Person> filteredPersonResult = new ArrayList<>();

	/*Gmail API*/
    GoogleAccountCredential credential;
    Gmail mService;
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/gmail.readonly" };

    private Emaillist emaillist=new Emaillist();
    private Emailtab emailtab=new Emailtab();
    private Addsearch addsearch=new Addsearch();
    private Addtype addtype=new Addtype();

    private final String TAG = "log";
    private String  user;
    /**
     * Label filter for the message list: only messages carrying IMPORTANT are fetched.
     */
    private ArrayList<String> listid;
    /**
     * Names the only metadata header GetHeader asks for, so each returned header array holds at
     * most From.
     */
    private ArrayList<String> listfrom;
    /**
     * Message ids are appended here by getMessageIdFirst and read by index in GetHeader; an empty
     * list after GetMailFirst means failure or no IMPORTANT mail.
     */
    private ArrayList<String> messages;
    /**
     * A set, so identical From values across many messages are kept once before divideHash splits
     * them.
     */
    private HashSet<String> emailResultsFirst;
    private Method method = new Method();
	private static final String PREF_ACCOUNT_NAME = "accountName";
	/**
	 * The three request codes let onActivityResult tell the picker, the consent screen and the
	 * Play Services dialog apart.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1000;
	static final int REQUEST_AUTHORIZATION = 1001;
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    private Gson gson = new Gson();
    private ConnectionReceiver receiver;

    ActionBar actionBar;

    /**
     * Assigned only in onConnect; onDisconnect tests it for null, so a disconnect before any
     * connect cancels nothing.
     */
    AlarmManager alarmManager;

    public MainActivity(){
        user = "me";
        listid = new ArrayList<String>(Collections.singleton("IMPORTANT"));
        listfrom = new ArrayList<String>(Collections.singleton("From"));
        messages = new ArrayList<String>();
        emailResultsFirst = new HashSet<String>();
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
        fm = getFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();

        actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 220, 20, 60)));
        }

        tran.replace(R.id.fragment_container,emaillist,"emaillist");
        tran.commit();
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE);


        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new ConnectionReceiver(this);
        registerReceiver(receiver, filter);

        // Runs when an account is stored but no first mail pass has finished, because GetMailFirst
        // sets "debug" on success. The activity restarts once, and writing "debug" here keeps
        // later creates from repeating it.
        if(pref.getString("Email",null)!=null && pref.getString("debug",null)==null){
            method.ChangeAccount(pref);
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            pref.edit().putString("debug", "debugged").apply();
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (isGooglePlayServicesAvailable()) {
            // With no account the picker opens; its result saves "Email", and the next resume
            // reaches the branch below.
            if (pref.getString("Email", null) == null) {
                chooseAccount();
            }else if(!pref.getBoolean("sync",false)){
                if(isDeviceOnline()){
                    new Authenticate().execute();
                }else{
                    // Clearing "Email" makes the next resume open the account picker again instead
                    // of retrying authentication.
                    pref.edit().putString("Email", null).apply();
                    SetNetworkErrorDialog();
                    Toast.makeText(MainActivity.this, "Device is offline", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Reached only for a status that is neither success nor user-recoverable; recoverable
            // ones already showed the system dialog.
            SetGoogleServiceErrorDialog();
            Log.i(TAG, "Google Play Services required,"+
                    " after installing, close and relaunch this app.");
        }
    }

	@Override
	public void onDestroy(){
		super.onDestroy();
        // Pairs with the registration in onCreate; the receiver lives exactly as long as this
        // activity instance.
        unregisterReceiver(receiver);
        Log.i(TAG, "unregistered Connection Receiver");
	}

    @Override
    public void onConnect() {
            Log.i(TAG, "your app has just gotten wifi service or whatever");

            Intent intent = new Intent(this,SearchListReceiver.class);
            intent.setAction("com.com.takusemba.gmailnotification.SearchListReceiver");
            // Request code 0, this component and this action give the same PendingIntent that
            // onDisconnect rebuilds, so the cancel there hits this alarm. Setting a repeating
            // alarm again with a matching PendingIntent replaces the earlier one, so repeated
            // connects leave a single alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            // First broadcast fires now and then every 60000 ms, one minute; the WAKEUP type wakes
            // the device for each.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP , SystemClock.elapsedRealtime(),60000, pendingIntent);

    }

    @Override
    public void onDisconnect() {
        Log.i(TAG,"your app has just left wifi service or whatever, never try to get mail from now on");
        if (alarmManager != null) {
            Intent intent = new Intent(this,SearchListReceiver.class);
            intent.setAction("com.com.takusemba.gmailnotification.SearchListReceiver");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            // Both the PendingIntent and its alarm are cancelled, so no further broadcasts reach
            // SearchListReceiver until the next onConnect.
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        }
    }
    @Override
    public void changeFragmentToAdd() {
            FragmentTransaction tran = fm.beginTransaction();
            // Swaps the single list for two panes, emailtab on top and addtype below.
            // changeFragmentTypeToList and changeFragmentSearchToList undo this.
            tran.remove(emaillist).add(R.id.fragment_top,emailtab).add(R.id.fragment_bottom,addtype);
            tran.commit();
    }

    @Override
    public void refresh() {
        // Detach then attach rebuilds the list fragment's view without creating a new fragment
        // instance.
        fm.beginTransaction().detach(emaillist).attach(emaillist).commit();
    }

    @Override
    public void changeFragmentToType() {
        // Only the bottom pane changes; emailtab stays on top, so the user switches between the
        // type and search forms in place.
        fm.beginTransaction().replace(R.id.fragment_bottom,addtype).commit();
    }

    @Override
    public void changeFragmentToSearch() {
        fm.beginTransaction().replace(R.id.fragment_bottom,addsearch).commit();
    }

    @Override
    public void changeFragmentTypeToList() {
        // Undoes changeFragmentToAdd when the type form was showing; the search variant below
        // removes addsearch instead.
        fm.beginTransaction().remove(emailtab).remove(addtype).add(R.id.fragment_container,emaillist).commit();
    }


    @Override
    public void changeFragmentSearchToList() {
        fm.beginTransaction().remove(emailtab).remove(addsearch).add(R.id.fragment_container,emaillist).commit();
    }

    @Override
    public void onBackPressed(){
        // While the two-pane view is up, Back restores the list rather than leaving the activity.
        // Both bottom fragments are removed because either one may be showing.
        if(!emaillist.isAdded()) {
            fm.beginTransaction().remove(emailtab).remove(addtype).remove(addsearch).add(R.id.fragment_container, emaillist).commit();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case REQUEST_ACCOUNT_PICKER:
                // On success the name is only stored; authentication runs from the next onResume,
                // which follows this callback.
                if(resultCode==RESULT_OK && data!=null && data.getExtras() !=null){
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if(accountName !=null){
                        SharedPreferences.Editor editor =pref.edit();
                        editor.putString("Email", accountName);
                        editor.apply();
                    }
                    break;
                }else if(resultCode==RESULT_CANCELED){
                    Toast.makeText(MainActivity.this, R.string.Accountunspecified, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_AUTHORIZATION:
                // A declined consent screen reopens the picker only when no account is stored;
                // otherwise the stored name stays.
                if(resultCode!=RESULT_OK){
                    if(pref.getString("Email",null)==null){
                        chooseAccount();
                    }
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if(resultCode!=RESULT_OK){
                    // Re-checking may show the Play Services dialog again, looping until it is
                    // resolved or the user leaves.
                    isGooglePlayServicesAvailable();
                }
                break;
        }
        super.onActivityResult(requestCode,resultCode,data);
    }


    @Override
    public void chooseAccount(){
        // Only Google accounts are offered; the true argument prompts even when a single account
        // exists.
        String[] accountTypes = new String[] {"com.google"};
        Intent accountChooserIntent=AccountPicker.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
        startActivityForResult(accountChooserIntent, REQUEST_ACCOUNT_PICKER);
    }


    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainActivity.this);
        // A resolvable problem shows the system dialog, whose result comes back as
        // REQUEST_GOOGLE_PLAY_SERVICES. Any other non-success status returns false with no dialog,
        // and onResume then shows SetGoogleServiceErrorDialog.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);

            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode,
                        MainActivity.this,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }


    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Any active network counts as online; its connected state is not checked.
        return (networkInfo != null);
    }

    private void SetNetworkErrorDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // None of the three error dialogs can be dismissed without OK, which runs ChangeAccount
        // and restarts the activity with its own intent.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.NetworkError);
        alertDialog.setMessage(R.string.TheInternetconnectionapperastobeoffline);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                method.ChangeAccount(pref);
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    private void SetGoogleServiceErrorDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.GoogleServiceError);
        alertDialog.setMessage(R.string.GooglePlayServicesrequired);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                method.ChangeAccount(pref);
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Shown by GetMailFirst whenever it ends with no message ids, whether from a failure or from
     * having no IMPORTANT mail.
     */
    private void AccountError(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.AccountError);
        alertDialog.setMessage(R.string.Noimportantmarkedemailsfound);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                method.ChangeAccount(pref);
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    private ArrayList<String> getMessageIdFirst(Gmail gmail) throws IOException {
        // Asks for up to 50 ids labeled IMPORTANT, spam and trash excluded, and limits the
        // response to the id field.
        ListMessagesResponse listResponse = gmail.users().messages().list(user)
                .setIncludeSpamTrash(false)
                .setMaxResults(50L)
                .setFields("messages/id").setLabelIds(listid)
                .execute();

        // The list is null when no message matches, so the loop is skipped and the field is
        // returned unchanged.
        if (listResponse.getMessages() != null) {
            for (Message messageid : listResponse.getMessages()) {
                messages.add(messageid.getId());
            }
        }
        return messages;
    }

    /*Check if each person is listed and divide them into email and name*/
    private ArrayList<Person> divideHash(HashSet<String> emailResultsFirst) {
        ArrayList<Person> result = new ArrayList<>();
        for (String s : emailResultsFirst){
            // Empty or null header values are dropped before splitting.
            if (s == null || s.equals(""))  continue;
            Person person = method.DivideNameEmail(s);
            // A sender is kept only if the split gave both a non-empty name and a non-empty email.
            if (!person.getName().equals("") && !person.getEmail().equals("")) {
                result = method.AddPerson(person,result);
            }
        }
        return result;
    }

    private ArrayNode GetHeader(Gmail gmail, int i) throws IOException{
        // Fetches only metadata with the From header and only the payload field, keeping each
        // per-message request small.
        Message message_email = gmail.users().messages().get(user, messages.get(i))
                .setFormat("metadata")
                .setMetadataHeaders(listfrom)
                .setFields("payload")
                .execute();
        String jsonString = message_email.getPayload().toString();
        ObjectMapper mapper = new ObjectMapper();
        // The payload is turned back into JSON text and read with Jackson to reach its "headers"
        // array.
        return (ArrayNode) mapper.readTree(jsonString).path("headers");
    }

	/**
	 * Gets an OAuth token for the stored account off the UI thread. On success it hands over to
	 * GetMailFirst.
	 */
	private class Authenticate extends AsyncTask<Void, Void, String> {

		String mEmail;
        ProgressDialog pDialog;

        @Override
        protected  void onPreExecute(){
            super.onPreExecute();
            if (pDialog !=null && pDialog.isShowing()){
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(MainActivity.this);

            pDialog.setMessage(getResources().getString(R.string.Authenticatingdot));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);

            // Read for this task before the background step, which reads the stored account name
            // again itself.
            mEmail = pref.getString("Email", "");
            pDialog.show();
        }

		@Override
		protected String doInBackground(Void... params){
			String token = null;
			try {
				credential = GoogleAccountCredential.usingOAuth2(
						getApplicationContext(), Arrays.asList(SCOPES))
						.setBackOff(new ExponentialBackOff())
						.setSelectedAccountName(pref.getString("Email",null));
				// Blocks until a token arrives; any caught failure leaves token null, so
				// onPostExecute starts nothing else.
				token = credential.getToken();
			} catch (UserRecoverableAuthException e) {
				// The recoverable case opens the consent screen; its outcome returns to
				// onActivityResult as REQUEST_AUTHORIZATION.
				startActivityForResult(e.getIntent(),REQUEST_AUTHORIZATION);
				Log.e("AuthException", e.toString());
                pDialog.dismiss();
			} catch (GoogleAuthException | IOException e) {
                e.printStackTrace();
                pDialog.dismiss();
			}
			return token;
		}

		@Override
		protected void onPostExecute(String token){
			// Only a non-empty token is stored under "token" and chains into GetMailFirst, which
			// reads it back from the preferences.
			if (token !=null && !token.isEmpty()){
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("token", token);
				editor.apply();//save Access token to pref
				Log.i(TAG, "Access Token retrieved");
                pDialog.dismiss();
                new GetMailFirst().execute();
			}
            pDialog.dismiss();
		}
	}

    private class GetMailFirst extends AsyncTask<Void, Void, ArrayList<String>> {
        Gmail gmail;
        ProgressDialog pDialog;

        @Override
        protected  void onPreExecute(){
            super.onPreExecute();

            if(pDialog !=null && pDialog.isShowing()){
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(MainActivity.this);

            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setMax(100);
            pDialog.setMessage(getResources().getString(R.string.AccessingGmaildata___));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {

            // A missing token clears the key and returns the current list without calling the API.
            String token = pref.getString("token", null);
            if (token !=null) {
                // Wraps the saved token alone; no refresh is set up, so the pass relies on the
                // token still being valid.
                GoogleCredential credential = new GoogleCredential().setAccessToken(token);

                if (credential != null) {
                    gmail = new Gmail.Builder(transport, jsonFactory, credential)
                            .setApplicationName(getResources().getString(R.string.app_name))
                            .setRootUrl(System.getProperty("gmail.rootUrl", Gmail.DEFAULT_ROOT_URL))
                            .build();
                    try {
                        messages = getMessageIdFirst(gmail);//Get 50 messages
                        // The ids are saved as JSON under "savedmessages" before any headers are
                        // read.
                        pref.edit().putString("savedmessages", gson.toJson(messages)).apply();
                        int size = messages.size();
                        for (int i = 0; size > i; i++) {
                            Log.i(TAG, "done with getMessageIdFirst");
                            // Integer division: 50 ids give 2 per step and total 100; 30 ids give
                            // 3 per step and total 90.
                            double inc = 100 / size;
                            pDialog.incrementProgressBy((int) inc);
                            Log.i(TAG, String.valueOf(inc));
                            ArrayNode headers = GetHeader(gmail, i);//From header from each email;
                            // Since only From was requested, the first header, when present, is
                            // that message's From line.
                            if (headers.size() > 0) {
                                if (headers.get(0).has("value")) {
                                    emailResultsFirst.add(headers.get(0).get("value").asText());
                                }
                            }
                        }
                        // Tops the bar up to its maximum, covering any shortfall from the integer
                        // step, for example 100 minus 90 with 30 ids.
                        pDialog.incrementProgressBy(pDialog.getMax() - pDialog.getProgress());
                        filteredPersonResult = divideHash(emailResultsFirst);
                        pref.edit().putString("filteredPersonResult", gson.toJson(filteredPersonResult)).apply();
                        // "sync" stops onResume from re-running authentication, and "debug" stops
                        // onCreate's one-time restart.
                        pref.edit().putBoolean("sync", true).apply();
                        pref.edit().putString("debug", "debugged").apply();
                        Log.i(TAG, "done with GetMailFirst");

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, "IO Exception in GetMailFirst");
                        pDialog.dismiss();
                        // The list is cleared, so onPostExecute shows AccountError; clearing
                        // "Email" and "token" sends the next resume back to the account picker.
                        messages.clear();
                        pref.edit().putString("Email", null).apply();
                        pref.edit().putString("token", null).apply();
                    }
                }
                pDialog.dismiss();
            } else {
                Log.i(TAG,"activity is refreshed");
                pref.edit().putString("token", null).apply();
                pDialog.dismiss();
            }
            return messages;
        }

        @Override
        protected void onPostExecute(ArrayList<String> messages) {
            // An empty list marks the pass as failed: AccountError is shown and "sync" is reset to
            // false.
            if (messages.size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    AccountError();
                        pref.edit().putBoolean("sync", false).apply();
                    }
                });
        }else{
            pDialog.dismiss();
            // With ids found the first setup is complete, and the app moves on to the Welcome
            // screen.
            Intent intent = new Intent(getApplicationContext(), Welcome.class);
            startActivity(intent);
        }
    }
    }
}
