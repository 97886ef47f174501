/*
 * Keeps one shared, static PrintWriter, with every method locked on the class. init closes any
 * previous writer and opens the file in append mode. write silently drops lines while no writer is
 * open, and close releases the writer so a later init can reopen it.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

// Appends one line per EEG sample to a text file in the app's files folder
public class EEG_FileLogging {
    public static final String FILE_NAME = "EEG_log.txt";
    private static PrintWriter writer;

    public static synchronized void init(Context context) {
        close();
        try {
            // The first true appends to an existing file; the second flushes on every println. If
            // opening fails, writer stays null, because close already cleared it.
            writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), FILE_NAME), true), true);
        } catch (IOException e) {
            MainActivity.LogError("EEG_FileLogging", "Cannot open the EEG log: " + e.getMessage());
        }
    }

    public static synchronized void write(String line) {
        if (writer != null)
            writer.println(line);
    }

    public static synchronized void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
