/*
 * Appends timestamped lines to an error-log file inside the folder named by CONSTS.folderPath. Log
 * hands each call to a new thread that runs nonThreadedLog. That method first calls InitLogFile to
 * create the folder and file if they are missing, then opens the file in append mode, writes one
 * line and closes it.
 */
package com.dravatra.eraser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    public static void Log(String majority,String message)
    {
        // Every call gets its own thread, so lines from calls made close together can reach the
        // file in any order.
        Thread logger_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                nonThreadedLog(majority,message);
            }
        });

        logger_thread.start();
    }

    private static void nonThreadedLog(String majority,String message)
    {
        InitLogFile();
        FileWriter fw = null;
        try
        {
            File folder = new File(CONSTS.folderPath);
            File ErrorLoggingFile = new File(folder,CONSTS.errorLogging);
            // The append flag keeps earlier entries instead of truncating the file.
            fw = new FileWriter(ErrorLoggingFile,true);
            // Each line is the timestamp, a colon, majority, a colon, the message and a newline;
            // the timestamp itself holds colons from HH:mm:ss.
            fw.append( (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.getDefault())).format(new Date()) + ":" + majority
                    +":"+ message +"\n");
            fw.flush();
            fw.close();
        }catch (IOException ex)
        {
            ex.printStackTrace();
            // A failed append or flush still lets the file go.
            if (fw != null) { try { fw.close(); } catch (IOException ignored) { } }
        }
    }

    private static void InitLogFile()
    {
        File folder = new File(CONSTS.folderPath);
        File ErrorLoggingFile = new File(folder,CONSTS.errorLogging);
        // mkdirs also creates missing parent folders. Its result is ignored, and a failure shows
        // up later as an IOException from the FileWriter, which is caught there.
        if (!folder.exists()) { folder.mkdirs(); }
        if(!ErrorLoggingFile.exists()) { try { ErrorLoggingFile.createNewFile(); } catch (IOException e) {
            e.printStackTrace();
        }
        }
    }

}
