/*
 * Stand-in for Google Play Services' GoogleAuthUtil: sign-in is a service, not rebuilt here. It
 * hands a fresh token to a Google account that the phone's AccountManager holds, and refuses any
 * other name.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return UUID.randomUUID().toString();
            }
        }
        throw new GoogleAuthException("Unknown account: " + accountName);
    }
}
