/*
 * Collects the static helpers the app's screens call: sharing trial data and images through the
 * system chooser, status toasts and custom dialogs, progress HUDs, a pre-activation time check, AI
 * feature flags, unpacking demo data and recovering images that a project's trial list lacks. The
 * two toast fields and myActivity are shared static state, so toast calls from different screens
 * reuse or replace one another, and timeListener depends on er_activation having stored the
 * activity first. The AI methods keep an expiry date and an on/off flag in one "AI_SP" preferences
 * file, and isAIActive checks verifyAI before it reads the flag. scanFolder produces the pair of
 * path lists that recoverImages consumes and edits.
 */
package com.ixvetro.dropometer.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.UI.AccountsActivity;
import com.ixvetro.dropometer.UI.IndividualProjectDetailActivity;
import com.ixvetro.dropometer.UI.ProjectsActivity;
import com.ixvetro.dropometer.config.ActivatorQR;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.pendant.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.processing.ImageAnalyzer;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.service.MirrorCallback;
import com.ixvetro.libdropometer.service.TaskManager;
import com.ixvetro.libdropometer.util.SNTPClient;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Util {
    /**
     * Shared by displaySystemStatusMessage and displayShortSystemStatusMessage, so a short message
     * can replace a long one on screen. While it is non-null, later calls reuse it through setText
     * instead of building a new toast.
     */
    private static Toast smallToast;
    /**
     * Used only by displayLargeSystemStatusMessage and reused in the same way as smallToast.
     */
    private static Toast largeToast;
    /**
     * Set to true by verifyAI when the stored expiry date is still in the future; nothing in this
     * class sets it back to false.
     */
    public static boolean AI_ENABLED = false;
    /**
     * Mirrors the persisted flag each time toggleAI runs; isAIActive reads preferences instead of
     * this field.
     */
    public static boolean AI_ACTIVE = false;
    /**
     * Key of the on/off flag inside the "AI_SP" preferences, written by toggleAI and read by
     * isAIActive.
     */
    public static String AI_ACTIVE_SP="AI_ACTIVE_SP";
    /**
     * Callback for showTextInputDialog; only the positive button passes back the typed text, and
     * the other two carry no data.
     */
    public interface InputDialogListener {

        void onPositiveClick(DialogInterface dialog,String text);
        void onNeutralClick();
        void onNegativeClick();
    }

    /**
     * Set by er_activation so that timeListener, which is called later with no activity, can show
     * messages and close that screen.
     */
    private static Activity myActivity;
    /**
     * Builds a CSV of the whole project through TrialJSON and offers it through a chooser. The
     * subject gets the current local time, and the body is the trial summary followed by two fixed
     * strings. The FileProvider authority must match the provider declared by the app, or
     * getUriForFile throws.
     */
    public static void sendDataByEmail(Project mProject,Context c) {

        DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

        String path = TrialJSON.convertToCSV(mProject,c);
        String trialString = TrialJSON.convertToString(mProject, c);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),"%s %s", c.getString(R.string.email_subject), dateFormat.format(new Date())));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),"%s\n%s\n\n%s", trialString, c.getString(R.string.email_body), c.getString(R.string.email_end)));
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(c, "com.ixvetro.dropometer.pendant.fileprovider", new File(path)));
        c.startActivity(Intent.createChooser(intent, c.getString(R.string.email_sender_chooser)));
        Log.w("UTILCLASS","Chooser finish");
    }

    /**
     * Same flow as the whole-project overload but limited to the selected trials. Here the
     * attachment is added only when the CSV file exists; otherwise the message is still offered,
     * without it, and the miss is logged.
     */
    public static void sendDataByEmail(Project mProject, List<IndividualProjectDetail> selected, Context c) {

        DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        String path = TrialJSON.convertSelectedToCSV(mProject,selected,c);
        String trialString = TrialJSON.convertSelectedToString(mProject,selected, c);

        File attachment = new File(path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),"%s %s", c.getString(R.string.email_subject), dateFormat.format(new Date())));
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),"%s\n%s\n\n%s", trialString, c.getString(R.string.email_body), c.getString(R.string.email_end)));
        if(attachment.exists())
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(c, "com.ixvetro.dropometer.pendant.fileprovider", attachment));
        else
            IxvetroLogger.writeLine("UTILCLASS","File does not exist");
        c.startActivity(Intent.createChooser(intent, c.getString(R.string.email_sender_chooser)));
        Log.w("UTILCLASS","Chooser finish");
    }
    /**
     * Offers one file to other apps as a PNG through the same FileProvider authority used for
     * email; the file is assumed to exist.
     */
    public static void share(String path,Context c) {

        File attachment = new File(path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(c, "com.ixvetro.dropometer.pendant.fileprovider", attachment));
        c.startActivity(Intent.createChooser(intent, c.getString(R.string.email_sender_chooser)));
        Log.w("UTILCLASS","Chooser finish");
    }

    /**
     * Refreshes whichever of the two list screens c is. Each cast runs in its own try block, so a
     * ClassCastException from the wrong type, or any exception from updateListView, is only logged
     * and does not stop the other attempt.
     */
    public static void updateList(Project p, Context c){

        try {
            IxvetroLogger.writeLine("UTILCLASS","Updating list");
            ((ProjectsActivity) c).updateListView();
        }catch(Exception e){
            IxvetroLogger.writeLine("Adding project", "Bad class");
        }
        try {
            IxvetroLogger.writeLine("UTILCLASS","Updating list");
            ((IndividualProjectDetailActivity) c).updateListView(p);
        }catch(Exception e){
            IxvetroLogger.writeLine("Adding project", "Bad class");
        }
    }

    /**
     * Linear interpolation: returns the y on the line through (x1, y1) and (x2, y2) at x. For
     * example x=5, x1=0, x2=10, y1=0, y2=100 gives 100*5/10 = 50. The multiplication happens
     * before the integer division, so the result truncates toward zero only once.
     */
    public static int solveY(int x, int x1, int x2, int y1, int y2) {
        // A vertical line has no single y, and dividing by zero would throw, so 0 is returned
        // instead.
        if((x2-x1)==0)
            return 0;

        int aux = (y2-y1) * (x-x1)/(x2-x1);
        return y1+aux;
    }

    /**
     * Long status message. Below Android R the toast is restyled and re-shown every second by a
     * 7-second timer, which keeps it up longer than one long toast; when the timer ends the field
     * is cleared so the next call builds a fresh one. From R on, only the plain toast is shown and
     * the field is never cleared, so later calls take the reuse branch.
     */
    public static void displaySystemStatusMessage(Activity activity, CharSequence message) {
        activity.runOnUiThread(() -> {

            // Building and restyling happen only for a new toast; an existing one just has its
            // text swapped.
            if (smallToast == null) {
                smallToast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    int xOffset = 0;
                    int yOffset = 400;
                    smallToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);
                    // Assumes the default toast view is a ViewGroup whose first child is the
                    // TextView.
                    ViewGroup group = (ViewGroup) smallToast.getView();
                    group.setBackground(activity.getDrawable(R.drawable.background_status_message));
                    TextView textView = ((TextView)group.getChildAt(0));
                    textView.setTextSize(16);
                    CountDownTimer toastCountDown = new CountDownTimer(7000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            smallToast.show();
                        }
                        public void onFinish() {
                            smallToast.cancel();
                            smallToast = null;
                        }
                    };
                    smallToast.show();
                    toastCountDown.start();
                } else {
                    smallToast.show();
                }
            } else {
                // Cancelling first makes the new text show at once instead of queueing behind the
                // current toast.
                smallToast.cancel();
                smallToast.setText(message);
                smallToast.show();
            }
        });
    }
    /**
     * Like displaySystemStatusMessage but with a short toast and a 1-second timer. A help message
     * (help true) is shown only when help is switched on in Config; other messages always show.
     */
    public static void displayShortSystemStatusMessage(Activity activity, CharSequence message,boolean help) {
        if(Config.isHelpActivated(activity)|| !help) {
            IxvetroLogger.writeLine("UTILCLASS", "short message");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (smallToast == null) {
                        smallToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            int xOffset = 0;
                            int yOffset = 400;
                            smallToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, xOffset, yOffset);
                            ViewGroup group = (ViewGroup) smallToast.getView();
                            group.setBackground(activity.getDrawable(R.drawable.background_status_message));
                            TextView textView = ((TextView) group.getChildAt(0));
                            textView.setTextSize(16);
                            CountDownTimer toastCountDown = new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    smallToast.show();
                                }

                                public void onFinish() {
                                    smallToast.cancel();
                                    smallToast = null;
                                }
                            };
                            smallToast.show();
                            toastCountDown.start();
                        } else {
                            smallToast.show();
                        }
                    } else {
                        smallToast.cancel();
                        smallToast.setText(message);
                        smallToast.show();
                    }
                }
            });
        }
    }

    /**
     * Shows a message in the separate large toast, filtered by help in the same way as
     * displayShortSystemStatusMessage, with a 7-second re-show timer below Android R.
     */
    public static void displayLargeSystemStatusMessage(Activity activity,
                                                       CharSequence message,boolean help) {
        if(Config.isHelpActivated(activity)|| !help) {
            activity.runOnUiThread(() -> {
                int actionBarSize;
                // Reads the theme's action bar height so the toast sits above the bottom bar area;
                // the TypedArray must be recycled once read.
                final TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
                        new int[]{android.R.attr.actionBarSize});
                actionBarSize = (int) styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();
                if (largeToast == null) {
                    largeToast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Offset above the bottom is eight content paddings plus the action bar:
                        // with a 16 px padding and a 56 px bar it is 128 + 56 = 184 px.
                        largeToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, (activity.getResources().getDimensionPixelSize(R.dimen.content_padding) * 8) + actionBarSize);
                        ViewGroup group = (ViewGroup) largeToast.getView();
                        group.setBackground(activity.getDrawable(R.drawable.background_large_status_message));
                        TextView textView = ((TextView) group.getChildAt(0));
                        textView.setTextSize(14);
                        CountDownTimer toastCountDown = new CountDownTimer(7000, 1000) {
                            public void onTick(long millisUntilFinished) {
                                largeToast.show();
                            }

                            public void onFinish() {
                                largeToast.cancel();
                                largeToast = null;
                            }
                        };
                        largeToast.show();
                        toastCountDown.start();
                    } else {
                        largeToast.show();
                    }
                } else {
                    largeToast.cancel();
                    largeToast.setText(message);
                    largeToast.show();
                }
            });
            }
    }

    /**
     * Returns the builder unshown so callers can add buttons. message must be non-null; an empty
     * one leaves the dialog with a title only.
     */
    public static AlertDialog.Builder createAlertDialog(final String title, final String message, final Activity activity){

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        if (!message.isEmpty()) {
            alertDialogBuilder.setMessage(message);
        }
        return alertDialogBuilder;
    }

    /**
     * Posts to the UI thread so it can be called from background callbacks; setError shows the
     * message on the field itself.
     */
    public static void setError(Activity activity, TextView textView, String message) {
        activity.runOnUiThread(() -> {
            textView.setError(message);
        });
    }

    /**
     * Sign-out confirmation with a custom layout. Accepting starts AccountsActivity with the
     * "sign_out" extra and finishAffinity closes this task's other activities, so back does not
     * return to the signed-in screens.
     */
    public static void showLogOutDialog(AppCompatActivity activity){
        AlertDialog signOutDialog = new AlertDialog.Builder(activity)
                .setView(LayoutInflater
                        .from(activity)
                        .inflate(R.layout.sign_out_dialog_bg, null))
                .create();

        // A transparent background inset by 20 px lets the layout's own background show, with a
        // margin to the screen edge.
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);
        signOutDialog.getWindow().setBackgroundDrawable(inset);

        // The buttons are looked up once the dialog is shown, because the layout is only attached
        // to the dialog's window by then.
        signOutDialog.setOnShowListener(dialog -> {
            Button btnAccept = signOutDialog.findViewById(R.id.btnAccept);
            Button btnCancel = signOutDialog.findViewById(R.id.btnCancel);

            btnAccept.setOnClickListener(v -> {
                Intent signInActivityIntent = new Intent(activity, AccountsActivity.class);
                signInActivityIntent.putExtra("sign_out",true);
                activity.startActivity(signInActivityIntent);
                activity.finishAffinity();
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            });

            btnCancel.setOnClickListener(v -> dialog.dismiss());
        });

        signOutDialog.show();
    }

    /**
     * Shows message in a custom layout with one close button; that button also clears the flag
     * IndividualProjectDetailActivity uses to track that a dialog is open.
     */
    public static void showPopupMessageDialog(AppCompatActivity activity, String message){
        AlertDialog popupDialog = new AlertDialog.Builder(activity)
                .setView(LayoutInflater
                        .from(activity)
                        .inflate(R.layout.poup_message_dialog, null))
                .create();

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);
        popupDialog.getWindow().setBackgroundDrawable(inset);

        popupDialog.setOnShowListener(dialog -> {
            Button btnCancel = popupDialog.findViewById(R.id.btnCancel);
            TextView tvMessage = popupDialog.findViewById(R.id.tvMessage);
            tvMessage.setText(message);

            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
                IndividualProjectDetailActivity.isDialogShowing = false;
            });
        });

        popupDialog.show();
    }
    /**
     * True when the two values are less than 75 apart, in either order: 100 and 174 are near, 100
     * and 175 are not.
     */
    public static boolean isNearPoint(int current, int reference) {
        if (current > reference) {
            return current - reference < 75;
        } else {
            return reference - current < 75;
        }
    }

    /**
     * Returns the whole text with each line ended by "\n", including the last, so original line
     * endings become "\n" and an empty file gives "".
     */
    public static String readFile(File fileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        StringBuilder sb = new StringBuilder();
        String line = br.readLine();
        while (line != null) {
            sb.append(line);
            sb.append("\n");
            line = br.readLine();
        }
        br.close();
        return sb.toString();
    }

    @Nonnull
    public static String getHash(String password)  {

        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            if (password == null)
                return "";
            byte[] hash = sha256.digest(password.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte aHash : hash) {
                // Bytes below 0x10 get a leading zero so every byte is two digits: 0x0a becomes
                // "0a", not "a".
                if ((0xff & aHash) < 0x10) {
                    hexString.append("0").append(Integer.toHexString((0xFF & aHash)));
                } else {
                    hexString.append(Integer.toHexString(0xFF & aHash));
                }
            }
            return hexString.toString();
        }catch(NoSuchAlgorithmException ex){
            return "-1";
        }
    }
    /**
     * Toggles mirroring and sets the menu item's title to the action now available, "activate"
     * after stopping and "stop" after starting.
     */
    public static void switchMirror(@Nonnull TaskManager mTaskManager, @Nonnull MenuItem item, @Nonnull Activity activity,@Nullable String account, @Nullable Project p, @Nullable IndividualProjectDetail ipd, @Nullable MirrorCallback callback){
        if (mTaskManager.isMirroring()){
            item.setTitle(activity.getString(R.string.activate_mirror));
            mTaskManager.stopMirror();
        } else {
            item.setTitle(R.string.stop_mirror);
            mTaskManager.ActivateMirror(activity,account,p,ipd,callback);
        }

    }

    /**
     * Pre-activation check, active only in builds with PREACT. It returns true while the device
     * clock is before a fixed expiry date and then asks an SNTP server for the real time;
     * timeListener closes the app later if that time is already past the expiry. A parse failure
     * or an expired device date returns false.
     */
    public static boolean er_activation(Activity activity){
        if (!BuildConfig.PREACT) return false;
        // Must be stored before the SNTP request, since timeListener reads it from the callback.
        myActivity = activity;
        String valid_until = "26/01/2023";
        SimpleDateFormat  sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date  strDate;
        try {
            strDate = sdf.parse(valid_until);
            if (new Date().before(strDate)) {
                SNTPClient.getDate(Calendar.getInstance().getTimeZone(),timeListener);
                IxvetroLogger.writeLine("Account", "preact return true");
            return true;
            }
        }catch(Exception ignored){}
        return false;
    }

    // Closes the app when the network time cannot be obtained or is past the pre-activation limit
    static SNTPClient.Listener timeListener = (rawDate, date, ex) -> {
        // A null rawDate means the network time could not be read.
        if (rawDate == null) {
            displayLargeSystemStatusMessage(myActivity,"Error verificating the app, verify there is internet connection", false);
            IxvetroLogger.writeLine("UTILCLASS", ex.getMessage());
            myActivity.finishAndRemoveTask();
        }
        String valid_until = "26/01/2023";

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // Network time arrives as an ISO-style timestamp with a zone offset; any parse failure is
        // swallowed below and leaves the app running.
        SimpleDateFormat  sdfRaw = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date  strDate;
        try {
            strDate = sdf.parse(valid_until);
            if(sdfRaw.parse(rawDate).after(strDate)){
                displayLargeSystemStatusMessage(myActivity,"Error validating the app check that the phone date is correct", false);
                myActivity.finishAndRemoveTask();
            }
        }catch(Exception ignored){}
    };

    /**
     * Returns the new HUD: the caller keeps it to hide it later.
     */
    public static KProgressHUD showProgress(KProgressHUD progressDialog, Activity activity, int message) {
        // Dismisses the HUD passed in first, so repeated calls leave only one on screen. message
        // is a string resource id, and cancellable lets the user dismiss it with back.
        hideProgress(progressDialog);
        progressDialog = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(activity.getString(message))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        return progressDialog;
    }
    public static void hideProgress(KProgressHUD progressDialog) {
        if (progressDialog != null ){
            progressDialog.dismiss();
        }
    }

    /**
     * Unpacks the bundled demo.zip asset into targetDirectory, creating folders as needed and
     * overwriting files with the same names. Failures are logged and shown as a status message,
     * not thrown, so files written before the error stay on disk.
     */
    public static void extractTrialData(Activity activity,String targetDirectory){
        ZipInputStream zis = null;

        try {
            IxvetroLogger.writeLine("UTILCLASS", "Extracting trial data");
            IxvetroLogger.writeLine("UTILCLASS", "Target directory: " + targetDirectory);
            InputStream assetsFile = activity.getAssets().open("demo.zip");
            zis = new ZipInputStream(assetsFile);
            byte[] buffer = new byte[8192];
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                // Directory entries need their own folder and file entries need their parent's,
                // because zips need not list folders before the files inside them.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
                if (ze.isDirectory()) {
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole zip, so
                    // each file gets only its own bytes.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
        } catch (FileNotFoundException fileNotFound){
            IxvetroLogger.writeLine("UTILCLASS", "FNF error extracting trial data");
            fileNotFound.printStackTrace();
            displaySystemStatusMessage(activity, "Error extracting trial data, contact support");
        } catch (IOException ioException) {
            IxvetroLogger.writeLine("UTILCLASS", " IO error extracting trial data");
            ioException.printStackTrace();
            displaySystemStatusMessage(activity, "Error extracting trial data, contact support");
        } finally {
            // zis stays null if opening the asset failed, so there is nothing to close then.
            if (zis != null){
                try {
                    zis.close();
                } catch (IOException e) {
                    IxvetroLogger.writeLine("UTILCLASS", "error closing zip file");
                    IxvetroLogger.writeLine("UTILCLASS", e.getMessage());
                }
            }
        }
    }

    /**
     * Returns true only while now is before the start of the given yyyy-MM-dd day in local time,
     * so the day itself already counts as past. A malformed string is logged and returns false.
     */
    public static boolean checkDate(String date){
        try{
            SimpleDateFormat  sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date strDate;
            strDate = sdf.parse(date);
            if (new Date().before(strDate)) {
                return true;
            }
        }catch(Exception e){
            IxvetroLogger.writeLine("UTILCLASS","Error parsing the server date");

        }
        return false;
    }

    /**
     * Reads the AI expiry date saved under ActivatorQR.AI_KEY; with no date stored, or one already
     * past, it returns false and leaves AI_ENABLED unchanged.
     */
    public static boolean verifyAI(Activity activity){
        SharedPreferences sharedPref = activity.getSharedPreferences("AI_SP",  Context.MODE_PRIVATE);
        String date = sharedPref.getString(ActivatorQR.AI_KEY,null);
        if (date != null){
            if(checkDate(date)){
                AI_ENABLED=true;
                return true;
            }
        }
        return false;
    }

    /**
     * Flips the persisted on/off flag, defaulting to off when absent, and copies the new value
     * into AI_ACTIVE. apply writes in the background, but reads through the same preferences
     * object see the new value at once.
     */
    public static void toggleAI(Activity activity){
        SharedPreferences sharedPref = activity.getSharedPreferences("AI_SP",  Context.MODE_PRIVATE);
        boolean current = sharedPref.getBoolean(Util.AI_ACTIVE_SP,false);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (current) {
            editor.putBoolean(Util.AI_ACTIVE_SP, false);
            AI_ACTIVE = false;
        }else {
            editor.putBoolean(Util.AI_ACTIVE_SP, true);
            AI_ACTIVE = true;
        }
        editor.apply();
    }

    /**
     * AI counts as active only when the licence date is still valid and the user has switched it
     * on; an expired date hides the stored flag without clearing it.
     */
    public static boolean isAIActive(Activity activity){
        if (!verifyAI(activity)) return false;
        SharedPreferences sharedPref = activity.getSharedPreferences("AI_SP",  Context.MODE_PRIVATE);
        return sharedPref.getBoolean(Util.AI_ACTIVE_SP,false);
    }
    /**
     * Text input dialog whose field masks its contents like a password. The placeholder "Title" is
     * replaced by the title argument before showing. A null button label leaves that button out;
     * the negative button cancels the dialog after notifying the listener.
     */
    public static void showTextInputDialog(Context c, InputDialogListener listener, String positiveButton, String neutralButton, String negativeButton, String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle("Title");

// Set up the input
        final EditText input = new EditText(c);
// Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);
        builder.setTitle(title);
        builder.setMessage(message);
// Set up the buttons
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onPositiveClick(dialog, input.getText().toString());
                }
            });
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNeutralClick();
                }
            });
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onNegativeClick();
                    dialog.cancel();
                }
            });
        }
        builder.show();
    }
    /**
     * Lists the folder's files by extension, ignoring case: .TIFF and .RAW paths go in first, .PNG
     * thumbnails in second, as absolute paths. A missing folder, a non-folder or an unreadable
     * listing gives two empty lists. File order is whatever listFiles returns.
     */
    public static Pair<List<String>,List<String>> scanFolder(String folder){
        List<String> imagesFound = new ArrayList<>();
        List<String> thumbnailsFound = new ArrayList<>();
        File dir = new File(folder);
        if (dir.isDirectory())
        {
            File[] files = dir.listFiles();
            if(files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (fileName.toUpperCase().endsWith(".TIFF") || fileName.toUpperCase().endsWith(".RAW"))
                        imagesFound.add(file.getAbsolutePath());
                    if (fileName.toUpperCase().endsWith(".PNG"))
                        thumbnailsFound.add(file.getAbsolutePath());
                }
            }
        }
        return new Pair<>(imagesFound,thumbnailsFound);
    }
    /**
     * Adds a trial for every image in the scan that no trial refers to yet, and returns how many
     * were added. It removes matched entries from both lists in images, so the caller's lists are
     * changed.
     */
    public static int recoverImages(Project project,Context c, List<IndividualProjectDetail> trials, Pair<List<String>,List<String>> images){
        int recoveredImages = 0;
        for (IndividualProjectDetail trial : trials){
            // Trials without an image cannot match any file and are skipped.
            if (trial.getmImagePath() == null || trial.getmImagePath().isEmpty()) continue;
            for (String image : images.first){
                if (image.equals(trial.getmImagePath())) {
                    // Removing inside the for-each loop is followed straight by break, so the loop
                    // does not continue over the changed list.
                    images.first.remove(image);
                    break;
                }
            }
        }
        // Each image left is one no trial refers to.
        for (String image : images.first){
            IndividualProjectDetail trial = new IndividualProjectDetail();
            trial.setmImagePath(image);
            // The trial number is the text after "<projectPath>/<projectName>_" up to the next
            // "_". For path "/p", name "demo" and image "/p/demo_12_07053.TIFF" this leaves
            // "12_07053.TIFF" and the number 12; a name without that layout makes parseInt throw.
            String imageNumber = image.replace(project.getProjectPath()+"/"+project.getProjectName() +"_","");
            trial.setmTrialNumber(Integer.parseInt(imageNumber.split("_")[0]));
            String imageThumbnail = null;
            for (String thumb : images.second){
                // A thumbnail matches when the image's path starts with the thumbnail's path up to
                // "_thum", for example "/p/demo_12_0705_thum9.PNG" for "/p/demo_12_07053.TIFF".
                if (thumb.contains("_thum") && image.startsWith(thumb.substring(0, thumb.lastIndexOf("_thum")))){
                    imageThumbnail = thumb;
                    // A used thumbnail is removed so it cannot match a second image.
                    images.second.remove(thumb);
                    break;
                }
            }
            if (imageThumbnail != null) {
                trial.setmImageThumbnail(imageThumbnail);
            } else {
                // With no thumbnail on disk, one is made from the image itself in the project
                // folder.
                Bitmap b = ImageAnalyzer.readImage(image, c);
                String imageName = image.split("/")[image.split("/").length - 1];
                // Drops the extension, so "demo_3.TIFF" gives "demo_3" as the base name of the new
                // thumbnail.
                imageName = imageName.substring(0, imageName.lastIndexOf('.'));
                try {
                    File newThumbnail = com.ixvetro.libdropometer.util.Util.createThumbFile(imageName, new File(project.getProjectPath()));
                    com.ixvetro.libdropometer.util.Util.createThumbnail(b, newThumbnail);
                    trial.setmImageThumbnail(newThumbnail.getAbsolutePath());
                } catch (IOException e) {
                    IxvetroLogger.writeLine("thumbnail", "Creating thumbnail: path is null");
                }
            }
            // Counted even when making the thumbnail failed, so the trial may lack a thumbnail.
            recoveredImages++;
            TrialJSON.addPendingTrial(trial);
        }
        // Pending trials are written in one pass after the loop, so the trial file is updated
        // once, even when nothing was recovered.
        TrialJSON.writePendingTrial(project.getTrialFilePath());

        return recoveredImages;

    }

}
