/*
 * Stand-in for Google Play Services' UserRecoverableAuthException: sign-in is a service, not
 * rebuilt here. The intent is the screen that lets the user resolve the problem.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
