package com.galvevik.dountapp.service.libs.workqueue;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger that appends messages to a file on external storage.
 */
public class FileLogger {

    /**
     * This is a lazy singleton; getInstance is synchronized, so only one instance is ever created.
     */
    public static  FileLogger instance = null;

    /**
     * Default constructor.
     */
    private FileLogger() {
        // nothing to do here !
    }

    /**
     * Retrieve singleton instance.
     * @return instance of FileLogger.
     */
    public static synchronized FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    private static String logPath = "";
    private static FileOutputStream logStream = null;

    private boolean enabled = false;

    public synchronized void setEnabled(boolean enabled) {
        try {
            logPath = Environment.getExternalStorageDirectory() + "/GalveVikLog.txt";
            File logFile = new File(logPath);

            this.enabled = enabled;
            // Any open stream is closed first. So false closes the file, and true reopens it in
            // append mode.
            if (logStream != null) {
                logStream.close();
                logStream = null;
            }

            if (this.enabled) {
                logStream = new FileOutputStream(logFile, true);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This writes only while a stream is open. Otherwise, or after a write error, it calls
     * setEnabled(true) while logging is enabled, which opens the file. The current message is dropped; later ones are
     * written.
     */
    public void log(final String tag, final String message) {
        if (logStream != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String ts = sdf.format(new Date());
            String text = "[" + ts + "][" + tag + "]" + message + "\n";
            try {

                // The flush pushes each message through to the file stream at once.
                BufferedOutputStream os = new BufferedOutputStream(logStream);
                os.write(text.getBytes());
                os.flush();
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (enabled) {
            setEnabled(true);  //reopen if needed
        }
    }
}
