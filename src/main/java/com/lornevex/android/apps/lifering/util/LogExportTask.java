/*
 * Runs in the background, copying every entry of each given folder into a new folder named by the
 * current second. It returns that folder even when some copies fail.
 */
package com.lornevex.android.apps.lifering.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lornevex.android.apps.lifering.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies the files of the given log folders into a new folder under Constants.BASE_DIR/export,
 * reporting each file's name as progress; the result is that folder.
 */
public class LogExportTask extends AsyncTask<File, String, File> {

    protected final Context context;

    public LogExportTask(Context context) {
        this.context = context;
    }

    @Override
    protected File doInBackground(File... directories) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File target = new File(new File(Constants.BASE_DIR, "export"), "logs_" + stamp);
        // Two exports in the same second share one folder.
        target.mkdirs();
        for (File directory : directories) {
            File[] files = directory.listFiles();
            // listFiles() gives null for a path that isn't a readable folder; that path is
            // skipped.
            if (files == null)
                continue;
            for (File file : files) {
                publishProgress("Copying " + file.getName());
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = new FileOutputStream(new File(target, file.getName()))) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                } catch (IOException e) {
                    Log.w(Constants.LOG_TAG, "Can't copy " + file, e);
                }
            }
        }
        return target;
    }
}
