/*
 * Sends every activation attempt into the private check: a typed or scanned code through activate,
 * an AI key through activateAI, and an intent extra through dispatchIntent. The check passes the
 * device's ANDROID_ID and the code, both as UTF-8 bytes, to the native validate call and always
 * returns a refusal message, so the callback only ever receives onRefuse. initialize runs the same
 * check on a licence found in the "dropometer_shared" preferences and only logs the outcome. The
 * activity given to the constructor supplies preferences, strings and the content resolver.
 */
package com.ixvetro.dropometer.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.nio.charset.StandardCharsets;

/**
 * Activation by a code read from a QR code (or typed, for AI). Every code goes to the maker's
 * licence check, JNIWrapper.validate in the "decoder" library. That library and the meaning of its
 * answers are not part of this project, so no answer is taken as an acceptance: every activation
 * is refused, nothing is stored and the trial is never set. Where the library cannot be loaded,
 * the check throws UnsatisfiedLinkError, which is caught and reported as a refusal.
 */
public class ActivatorQR extends Activator {
    /** Key of the AI expiry date (yyyy-MM-dd) in the "AI_SP" preferences. */
    public static final String AI_KEY = "AI_KEY";
    /** Extra of an intent that carries an activation code. */
    public static final String EXTRA_ACTIVATION_CODE = "activation_code";
    private static final String LICENCE_KEY = "licence";

    public ActivatorQR(Activity activity, ActivatorCallback callback) {
        super(activity, callback);
    }

    /**
     * A stored licence is handed to the check again. As no answer counts as a confirmation here,
     * and nothing here stores a licence, nothing is called back: the screen keeps its activation
     * panel.
     */
    @Override
    public void initialize() {
        // A null value means there is no stored licence to check, so nothing is logged or called.
        String stored = activity.getSharedPreferences("dropometer_shared", Context.MODE_PRIVATE).getString(LICENCE_KEY, null);
        if (stored == null) {
            return;
        }
        // The returned reason only goes to the log, so the screen is left exactly as it was.
        IxvetroLogger.writeLine("ActivatorQR", "stored licence not confirmed: " + check(stored));
    }

    public void activate(String code) {
        // Every code ends in onRefuse, because check returns a refusal reason on every path.
        callback.onRefuse(check(code));
    }

    public void activateAI(String key) {
        // AI keys go through the same check and also always end in a refusal.
        callback.onRefuse(check(key));
    }

    @Override
    public void dispatchIntent(Intent intent) {
        // An intent without the extra is ignored, while an empty extra reaches check and is
        // refused there.
        String code = intent.getStringExtra(EXTRA_ACTIVATION_CODE);
        if (code != null) {
            activate(code);
        }
    }

    /**
     * Hands the device id and the code to the licence check (the meaning of its parameters is the
     * library's) and returns why the code is refused.
     */
    private String check(String code) {
        // Null or empty codes are refused with the ordinary message before the device id is read.
        if (code == null || code.isEmpty()) {
            return activity.getString(R.string.err_activation_code);
        }
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is sent as an empty array, so getBytes cannot throw on it.
        byte[] device = (deviceId == null ? "" : deviceId).getBytes(StandardCharsets.UTF_8);
        byte[] licence = code.getBytes(StandardCharsets.UTF_8);
        try {
            // The numeric status is logged but never interpreted: this branch returns the same
            // refusal for any value.
            int status = JNIWrapper.validate(device, 0, licence, code, licence.length);
            IxvetroLogger.writeLine("ActivatorQR", "licence check answered " + status);
            return activity.getString(R.string.err_activation_code);
        } catch (UnsatisfiedLinkError noLibrary) {
            IxvetroLogger.writeLine("ActivatorQR", "licence check not available: " + noLibrary.getMessage());
            return activity.getString(R.string.err_licence_check_unavailable);
        } catch (RuntimeException failure) {
            IxvetroLogger.writeLine("ActivatorQR", "licence check failed: " + failure.getMessage());
            return activity.getString(R.string.err_activation_code);
        }
    }
}
