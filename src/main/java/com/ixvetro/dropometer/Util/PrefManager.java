package com.ixvetro.dropometer.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvetro.dropometer.model.Account;

/**
 * The settings screen's switches. The help switch is the "help key" of "drop app preferences" that
 * Config.isHelpActivated reads; the SD-card choice and the admin account have their own file.
 */
public class PrefManager {
    private static final String DROP_APP_PREFERENCES = "drop app preferences";
    private static final String HELP_KEY = "help key";
    private static final String PREF_NAME = "dropometer_prefs";
    private static final String SDCARD_KEY = "sdcard";
    private static final String ADMIN_ACCOUNT_KEY = "admin account";

    private final SharedPreferences dropApp;
    private final SharedPreferences prefs;

    public PrefManager(Context context) {
        dropApp = context.getSharedPreferences(DROP_APP_PREFERENCES, Context.MODE_PRIVATE);
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Help messages are on until switched off, as Config.isHelpActivated reads them. */
    public boolean getHelpMessage() {
        return dropApp.getBoolean(HELP_KEY, true);
    }

    public void setHelpMessage(boolean on) {
        dropApp.edit().putBoolean(HELP_KEY, on).apply();
    }

    public boolean getSdcard() {
        return prefs.getBoolean(SDCARD_KEY, false);
    }

    public void setSdcard(boolean on) {
        prefs.edit().putBoolean(SDCARD_KEY, on).apply();
    }

    /** The stored admin account (its JSON as Account writes it), or null when none is stored. */
    public Account getAdminAccount() {
        String json = prefs.getString(ADMIN_ACCOUNT_KEY, null);
        if (json == null) {
            return null;
        }
        Account account = new Account();
        account.readFromJSON(json);
        return account;
    }
}
