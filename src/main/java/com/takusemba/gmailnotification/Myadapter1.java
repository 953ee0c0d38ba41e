package com.takusemba.gmailnotification;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Rows of the synced senders: name and email. A null list shows as empty.
 */
public class Myadapter1 extends Myadapter {

    public Myadapter1(Activity activity, ArrayList<Person> list) {
        super(activity, list, R.layout.sender_row);
    }
}
