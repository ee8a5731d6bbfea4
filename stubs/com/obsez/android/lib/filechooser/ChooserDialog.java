// Stand-in for hedzr's android-file-chooser (com.obsez.android.lib.filechooser, JitPack only): a plain dialog listing a folder's files.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private Context context;
    private File folder;
    private int titleRes;
    private int okRes;
    private int cancelRes;
    private Result result;
    private AlertDialog dialog;

    public ChooserDialog with(Context context) {
        this.context = context;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        File file = new File(startFile);
        folder = file.isDirectory() ? file : file.getParentFile();
        return this;
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    /**
     * Lists the current folder: ".." goes up, a folder is entered, a file is marked and OK hands it
     * to the listener.
     */
    public ChooserDialog build() {
        final List<File> entries = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        final File[] marked = new File[1];
        dialog = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setSingleChoiceItems(names.toArray(new String[0]), -1, (d, which) -> {
                    File chosen = entries.get(which);
                    if (chosen.isDirectory()) {
                        d.dismiss();
                        folder = chosen;
                        build().show();
                    } else {
                        // Picking a file only marks it here, and the listener hears of it when OK
                        // is pressed. In the library's default file mode, clicking a file hands it
                        // to the listener at once.
                        marked[0] = chosen;
                    }
                })
                .setPositiveButton(okRes, (d, which) -> {
                    if (marked[0] != null && result != null) {
                        result.onChoosePath(marked[0].getAbsolutePath(), marked[0]);
                    }
                })
                .setNegativeButton(cancelRes, null)
                .create();
        return this;
    }

    public void show() {
        dialog.show();
    }
}
