/*
 * Records uncaught crashes. The handler turns the throwable's stack trace into a string and, when
 * a local path was given, writes it to a new timestamped file in a Crash_Reports folder on
 * external storage. It then hands the crash on to the earlier default handler, so the platform's
 * normal crash handling still runs.
 */
package com.dravatra.eraser;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler{

    private Thread.UncaughtExceptionHandler defaultUEH;

    private String localPath;

    public CustomizedExceptionHandler(String localPath) {
        this.localPath = localPath;
        // Captured at construction, so create this before installing it as the default handler.
        // When the current handler is one of these, this one takes its place and passes crashes
        // on to the handler it passed them to, so handlers don't pile up.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultUEH instanceof CustomizedExceptionHandler) {
            defaultUEH = ((CustomizedExceptionHandler) defaultUEH).defaultUEH;
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        // localPath is only checked for null here; the report location comes from external
        // storage, not from this value.
        if(localPath != null) {
            writeToFile(stacktrace);
        }
        // Forwarding lets the default handling, such as ending the process, still take place after
        // the report is written.
        defaultUEH.uncaughtException(t, e);
    }

    private void writeToFile(String currentStacktrace) {
        try {
            File reportFile = new File(Environment.getExternalStorageDirectory(), "Crash_Reports");
            if (!reportFile.exists()) {
                reportFile.mkdirs();
            }

            DateFormat dateFormat = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss");
            Date date = new Date();
            // Names have one-second resolution, so a second crash in the same second replaces the
            // first report, since FileWriter truncates.
            String filename = dateFormat.format(date) + ".STACKTRACE";

            File reportFileName = new File(reportFile, filename);

            FileWriter fileWriter = new FileWriter(reportFileName);

            fileWriter.append(currentStacktrace);
            fileWriter.flush();
            fileWriter.close();

        } catch (Exception e) {
            Log.e("ExceptionHandler", e.getMessage());
        }
    }
}
