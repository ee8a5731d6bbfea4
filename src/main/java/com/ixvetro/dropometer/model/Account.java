/*
 * Holds one user account's profile and a hashed password, and saves or loads part of it as JSON.
 * The constructor and setPassword pass plain text through Util.getHash, while readFromJSON takes
 * the stored hash as is, so checkPassword works the same on a new or a reloaded account. writeJSON
 * writes eight fields to "<username>.config" in the path folder; the Firebase IDs and device ID
 * are neither written nor read there. Accounts sort by createdDate.
 */
package com.ixvetro.dropometer.model;

import androidx.annotation.NonNull;

import com.ixvetro.dropometer.Util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Serializable, Comparable<Account> {
    public String username;
    public String question;
    public String answer;
    public String password;
    public String createdDate;
    public String path;
    public String email;
    public String imageUri;
    public String firebaseUserID;
    public String firebaseAdminID;
    public String deviceID;

    /**
     * Every field starts as an empty string, so writeJSON and compareTo find no null on a blank
     * account.
     */
    public Account() {
        username = "";
        question = "";
        answer = "";
        password = "";
        createdDate = "";
        path = "";
        email = "";
        imageUri = "";
        firebaseUserID = "";
        firebaseAdminID = "";
        deviceID = "";
    }

    public Account(String firebaseUserID,String username, String question, String answer, String password, String createdDate, String path, String email, String imageUri, String firebaseAdminID,String deviceID) {
        this.firebaseUserID = firebaseUserID;

        this.username = username;
        this.question = question;
        this.answer = answer;
        this.password = Util.getHash(password);
        this.createdDate = createdDate;
        this.path = path;
        this.email = email;
        this.imageUri = imageUri;
        this.firebaseAdminID = firebaseAdminID;
        this.deviceID = deviceID;

    }

    /**
     * Each key must exist. At the first missing key or on bad JSON, reading stops silently: fields
     * read before it keep their new values and the rest stay unchanged.
     */
    public void readFromJSON(String accountConfig) {
        try {
            JSONObject json = new JSONObject(accountConfig);
            username = json.getString("username");
            question = json.getString("question");
            answer = json.getString("answer");
            // The "hash" value is already hashed, so it is stored without hashing again.
            password = json.getString("hash");
            createdDate = json.getString("date");
            path = json.getString("path");
            email = json.getString("email");
            imageUri = json.getString("imageuri");

        } catch (JSONException ignore) {
        }
    }

    /**
     * Synchronized only against other calls on this same instance. Any failure, such as a missing
     * folder, is caught here and the caller gets no sign of it.
     */
    public synchronized void writeJSON() {
        JSONObject configJSON = new JSONObject();

        try {
            configJSON.put("username", username);
            configJSON.put("question", question);
            configJSON.put("answer", answer);
            configJSON.put("hash", password);
            configJSON.put("date", createdDate);
            configJSON.put("path", path);
            configJSON.put("email", email);
            configJSON.put("imageuri", imageUri);
            String config = configJSON.toString();
            // Example: username "user1" and path "/x" give the file "/x/user1.config".
            File configFile = new File(path, username + ".config");
            FileWriter fw = new FileWriter(configFile.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(config);
            bw.close();
        } catch (Exception ignore) {
        }
    }


    public String getFirebaseUserID() {
        return firebaseUserID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setPassword(String password) {
        this.password = Util.getHash(password);
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEmail() {
        return email;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    /**
     * Hashes the input the same way and compares it with the stored hash; the plain text itself is
     * never compared.
     */
    public boolean checkPassword(String passwd) {
        return Util.getHash(passwd).equals(password);
    }

    @Override
    public int compareTo(@NonNull Account o) {
        // Order is String.compareTo on createdDate, so it is lexicographic; both values must be
        // non-null.
        return this.createdDate.compareTo(o.createdDate);
    }
}
