/*
 * Requests syncs for this app's sync provider, using an account of the app's own type. Both the
 * account type and the authority come from the package name, so package p gives p.datasync.type
 * and p.datasync.provider.
 */
package se.lanteno.dynapp.dataobjects;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

public class SyncUtil {
    public static final String ACCOUNT_NAME = "dataobject.sync";

    /**
     * The manual and expedited flags make the request ignore sync settings and backoff and move it
     * to the front of the queue.
     */
    public static void requestSyncNow(Context context) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED,true);

        requestSync(context, extras);
    }

    /**
     * The account comes from account, which can be null when none existed and adding one failed.
     */
    public static void requestSync(Context context, Bundle extras) {
        ContentResolver.requestSync(account(context), authority(context), extras);
    }

    private static Account account(final Context context) {
        // Use the first account of our type or create a default one

        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // The type is looked up from the package name each time, so every call finds the same
        // account once it exists.
        Account[] accounts = accountManager.getAccountsByType(getAccountType(context));
        Account newAccount;

        if ( accounts!=null && accounts.length>0 )
            newAccount = accounts[0];
        else {
            /*
             * Add the account and account type, no password or user data
             * If successful, return the Account object, otherwise return null.
             */
            newAccount = new Account(ACCOUNT_NAME, getAccountType(context));
            if (!accountManager.addAccountExplicitly(newAccount, null, null)) {
                newAccount = null;
            }
        }
        return newAccount;
    }

    private static String getAccountType(Context context) {
        return context.getPackageName()+".datasync.type";
    }


    private static String authority(Context context) {
        return context.getPackageName()+".datasync.provider";
    }
}
