/*
 * A screen's licence check that subclasses carry out: they get the screen and its callback, then
 * initialize re-checks a stored licence and dispatchIntent checks a code from an intent, each
 * answering only through ActivatorCallback.
 */
package com.ixvetro.dropometer.config;

import android.app.Activity;
import android.content.Intent;

/**
 * The licence gate of a screen. The outcome reaches the screen only through its callback, on
 * whatever thread the check ran.
 */
public abstract class Activator {

    public interface ActivatorCallback {
        /** A stored licence was confirmed. */
        void onValidate();

        /** A new licence was accepted. */
        void onActivate();

        /**
         * The check declined; the reason is text for the screen.
         */
        void onRefuse(String reason);
    }

    protected final Activity activity;
    protected final ActivatorCallback callback;

    public Activator(Activity activity, ActivatorCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** Re-checks a stored licence; it calls back only when that licence is confirmed. */
    public abstract void initialize();

    /** Hands an activation code carried by an intent to the check. */
    public abstract void dispatchIntent(Intent intent);
}
