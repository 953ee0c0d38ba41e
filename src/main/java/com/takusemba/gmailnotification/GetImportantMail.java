/*
 * Checks the signed-in Gmail account ("me") for messages labelled IMPORTANT, finds which ids are
 * new against a saved list, and flags those whose sender matches a selected entry in the stored
 * people list. getMail drives the steps in order: getMessageId compares the newest ids with
 * "savedmessages", getEmailResult reads each From header into a Person, and judge fetches subject
 * and snippet for matches, stores them under "nPeople" and sets the "notification" flag. State is
 * read from and written back to the given SharedPreferences as Gson JSON, and the calls block on
 * the network and throw IOException.
 */
package com.takusemba.gmailnotification;

import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

//get mail from gmail account
public class GetImportantMail {
    private static final String TAG = "log";

    private Gson gson = new Gson();
    private Method method = new Method();

    /**
     * "me" is the Gmail API's alias for the authenticated user.
     */
    private String user = "me";
    private ArrayList<Person> mPeople = new ArrayList<Person>();
    private ArrayList<Person> filteredPersonResult = new ArrayList<Person>();

    private ArrayList<String> savedmessages = new ArrayList<String>();

    /**
     * Single-element lists, because setLabelIds and setMetadataHeaders take lists.
     */
    private ArrayList<String> listid = new ArrayList<String>(Collections.singleton("IMPORTANT"));
    private ArrayList<String> listfrom = new ArrayList<String>(Collections.singleton("From"));
    private ArrayList<String> listsubject = new ArrayList<String>(Collections.singleton("Subject"));

    private ArrayList<String> messages = new ArrayList<String>();
    private ArrayList<Person> result = new ArrayList<Person>();

    public void getMail(Gmail service, SharedPreferences pref) throws IOException {

        mPeople = gson.fromJson(pref.getString("mPeople", null), new TypeToken<ArrayList<Person>>() {
        }.getType());

        filteredPersonResult = gson.fromJson(pref.getString("filteredPersonResult", null), new TypeToken<ArrayList<Person>>() {
        }.getType());

        messages = getMessageId(service, pref);

        Log.i(TAG, "hey this is message: " + messages);

        // With no new ids nothing else is fetched and nothing else is saved.
        if (messages.size() != 0) {
            result = getEmailResult(service, messages);
            judge(mPeople, filteredPersonResult, result, pref, service);

            // Saves the list that judge rebuilt in this.filteredPersonResult.
            pref.edit().putString("filteredPersonResult", gson.toJson(filteredPersonResult)).apply();
        }
    }

    private ArrayList<String> getMessageId(Gmail service, SharedPreferences pref) throws IOException {

        savedmessages = gson.fromJson(pref.getString("savedmessages", null), new TypeToken<ArrayList<String>>() {
        }.getType());
        // Gmail lists newest first; the field mask limits the reply to message ids, and at first
        // only 10 are asked for.
        ListMessagesResponse listResponse = service.users().messages().list(user).setIncludeSpamTrash(false).setMaxResults(10L).setFields("messages/id").setLabelIds(listid).execute();
        if (listResponse.getMessages() == null || listResponse.getMessages().isEmpty()) return messages;

        int size = listResponse.getMessages().size();

        // If even the oldest of those 10 ids is unseen, more than 10 may be new, so up to 50 are
        // fetched. Example: 12 new messages since the last save means the 10th id is unknown,
        // triggering the larger request.
        if (!savedmessages.contains(listResponse.getMessages().get(size - 1).getId())) {
            listResponse = service.users().messages().list(user).setIncludeSpamTrash(false).setMaxResults(50L).setFields("messages/id").setLabelIds(listid).execute();
            size = listResponse.getMessages().size();
        }

        Log.i(TAG, "retreved message size: " + String.valueOf(size));
        // collect ids newer than the newest saved one
        for (int i = 0; ; i++) {
            // Stops at the newest saved id (savedmessages.get(0)) or after the last fetched id.
            // Example: saved newest X and list [A, B, X, ...] gives messages [A, B].
            if (savedmessages.get(0).equals(listResponse.getMessages().get(i).getId())) {
                break;
            }
            messages.add(listResponse.getMessages().get(i).getId());

            if (i + 1 == size) break;
        }

        // New ids go to the front, keeping newest first, and Method.CheckSize100_String_Front then
        // trims the saved list.
        method.AddToFront(messages, savedmessages);
        method.CheckSize100_String_Front(savedmessages);

        pref.edit().putString("savedmessages", gson.toJson(savedmessages)).apply();

        return messages;
    }

    private ArrayList<Person> getEmailResult(Gmail service, ArrayList<String> messages) throws IOException {

        for (int i = 0; i < messages.size(); i++) {
            // Requests only the From header, so headers[0] of the payload is the sender line.
            Message message_email = service.users().messages().get(user, messages.get(i)).setFormat("metadata").setMetadataHeaders(listfrom).setFields("payload").execute();

            String jsonString = message_email.getPayload().toString();
            ObjectMapper mapper = new ObjectMapper();
            ArrayNode headersNode = (ArrayNode) mapper.readTree(jsonString).path("headers");


            // Messages without a header value are skipped.
            if (headersNode.size() > 0 && headersNode.get(0).has("value") && !messages.get(i).isEmpty()) {

                String from = headersNode.get(0).get("value").asText();
                Person sender = method.DivideNameEmail(from);

                // The From text is split by Method.DivideNameEmail; a sender missing either part
                // is dropped.
                if (!sender.getName().equals("") && !sender.getEmail().equals("")) {
                    sender.setId(messages.get(i));

                    result.add(sender);
                }
            }
        }

        return result;
    }

    private void judge(ArrayList<Person> mPeople, ArrayList<Person> filteredPersonResult, ArrayList<Person> result, SharedPreferences pref, Gmail service) throws IOException {
        boolean notification = false;

        if (mPeople != null) {
            ArrayList<Person> nPeople = new ArrayList<Person>();

            for (int i = 0; i < result.size(); i++) {
                for (int j = 0; j < mPeople.size(); j++) {
                    // A match needs exact email equality and a selected entry; each matching pair
                    // adds one notification entry and costs two more API calls.
                    if (mPeople.get(j).getEmail().equals(result.get(i).getEmail()) && mPeople.get(j).isSelected()) {

                        notification = true;
                        String name = mPeople.get(j).getName();

                        String id = result.get(i).getId();

                        String subject = GetSubject(service, id);

                        String body = GetBody(service, id);

                        // The notification uses the stored name, not the name from the sender's
                        // header.
                        Person notificationMail = new Person(name);
                        notificationMail.setSubject(subject);
                        notificationMail.setBody(body);
                        nPeople.add(notificationMail);

                        Log.i(TAG, "show some notification");

                    }
                }
            }

            // Written even when empty, replacing earlier entries, but only when the people list
            // exists.
            pref.edit().putString("nPeople", gson.toJson(nPeople)).apply();
        }

        Log.i(TAG, "In GetMail: " + String.valueOf(notification));

        // The flag is written on every run that reaches judge.
        pref.edit().putBoolean("notification", notification).apply();

        // Every fetched sender is appended, matched or not, and the list is then trimmed by
        // Method.CheckSize100_Person_Front.
        this.filteredPersonResult = method.AddPersonArrayList(result, filteredPersonResult);
        method.CheckSize100_Person_Front(this.filteredPersonResult);
    }

    private String GetBody(Gmail service, String id) throws IOException {
        Message message_body = service.users().messages().get(user, id).setFormat("metadata").setFields("snippet").execute();

        String body = message_body.getSnippet();
        // An empty snippet is replaced with a placeholder.
        if (body.equals("")) body = "No Body";

        return body;
    }

    private String GetSubject(Gmail service, String id) throws IOException {
        // Kept when the Subject header is missing or empty.
        String subject = "No Subject";

        Message message_subject = service.users().messages().get(user, id).setFormat("metadata").setMetadataHeaders(listsubject).setFields("payload").execute();

        String jsonString = message_subject.getPayload().toString();
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode headersNode = (ArrayNode) mapper.readTree(jsonString).path("headers");

        if (headersNode.size() > 0 && headersNode.get(0).has("value") && !headersNode.get(0).get("value").asText().equals("")) {
            subject = headersNode.get(0).get("value").asText();
        }
        return subject;
    }
}
