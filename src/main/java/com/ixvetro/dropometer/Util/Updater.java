package com.ixvetro.dropometer.Util;

import android.app.Activity;

import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Looks for a newer version of the app. start() reads the update file on a thread of its own and
 * reports to the listener on the UI thread. The file is AppUpdater's XML:
 * {@code <update><latestVersion>1.4.5.0</latestVersion><url>…</url><releaseNotes>…</releaseNotes></update>}.
 * The installed version is the app's versionName.
 */
public class Updater {
    private static final int TIMEOUT_MS = 10000;
    private final Activity activity;
    private String updateXML;
    private UpdaterListener listener;

    public Updater(Activity activity) {
        this.activity = activity;
    }

    /** The update information comes from AppUpdater's XML file, the only source there is. */
    public Updater setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public Updater setUpdateXML(String url) {
        updateXML = url;
        return this;
    }

    public Updater withListener(UpdaterListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        new Thread(() -> {
            try {
                String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                Document update = fetch();
                String latest = text(update, "latestVersion");
                if (latest == null || installed == null) {
                    throw new IllegalStateException("no version to compare");
                }
                boolean newer = compareVersions(latest, installed) > 0;
                String url = text(update, "url");
                String notes = text(update, "releaseNotes");
                activity.runOnUiThread(() -> listener.onSuccess(latest, url, notes, newer));
            } catch (Exception e) {
                IxvetroLogger.writeLine("Updater", "update check failed: " + e);
                activity.runOnUiThread(() -> listener.onFailed(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    private Document fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(updateXML).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** Compares dotted versions number by number, a missing number counting as 0: 1.4.10 > 1.4.9. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
