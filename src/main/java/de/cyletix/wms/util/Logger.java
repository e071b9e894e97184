/*
 * Reports errors by prefixing the message with App.getDebugInfo, writing it to logcat and saving
 * it as a new file in the external log directory, named by the current time. When requested, the
 * message is also sent through LogTransferService. Exception text covers the whole cause chain
 * with stack traces. A second form turns that text into a spannable with matching trace lines
 * colored for display. Failures while writing the file or sending are caught and logged to logcat.
 */
package de.cyletix.wms.util;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import de.cyletix.wms.services.LogTransferService;
import de.cyletix.wms.storage.ExternalStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple logging class.
 */
public final class Logger {
    /**
     * SimpleDateFormat is not thread-safe, so each use is synchronized on this instance; the
     * pattern gives file names with millisecond resolution.
     */
    @SuppressWarnings("SimpleDateFormat")
    private static final DateFormat LogFileFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);
    private static final String TAG = "cwms";
    /**
     * MULTILINE lets ^ match at each line start, so each stack frame line that begins with the
     * pattern's package is matched on its own.
     */
    private static final Pattern TracePattern = Pattern.compile("^de\\.cobi\\.wms\\..*", Pattern.MULTILINE);

    public static void debug(String message) {
    }

    public static void debug(Exception e) {
    }

    public static void error(Exception e) {
        // Defaults to also sending the report.
        error(fullTraceMessage(e), true);
    }

    public static void error(Exception e, boolean send) {
        error(fullTraceMessage(e), send);
    }

    public static void error(String message, boolean send) {
        // The debug info and a blank line come first in logcat, in the file and in the sent copy
        // alike.
        message = App.getDebugInfo() + "\n\n" + message;
        Log.e(TAG, message);

        writeLogMessage(message);
        if (send) {
            sendLogMessage(message);
        }
    }

    private static void writeLogMessage(String message) {
        File directory = ExternalStorage.get().logDirectory();
        File file;
        synchronized (LogFileFormat) {
            file = new File(directory, LogFileFormat.format(new Date()) + ".txt");
        }

        // try-with-resources closes the file; an IOException is only reported to logcat.
        try (Writer writer = new FileWriter(file)) {
            writer.write(message);
        } catch (IOException ex) {
            Log.e(TAG, "Couldn't write log file.  IOException: " + ex);
        }
    }

    private static void sendLogMessage(String message) {
        try {
            // Messages longer than 250,000 characters are cut to their first 250,000 before
            // sending; catching Exception keeps a send failure from escaping the error path.
            int limit = 250_000;
            if (message.length() > limit) {
                message = message.substring(0, limit);
            }
            LogTransferService.sendLogMessage(message);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't send log message.", e);
        }
    }

    public static String fullTraceMessage(Throwable ex) {
        // The result is the exception followed by one "Cause:" section per nested cause, separated
        // by blank lines; an exception with one cause yields two sections.
        StringBuilder message = new StringBuilder();
        message.append(throwableToString(ex));
        while (true) {
            ex = ex.getCause();
            if (ex == null)
                break;
            message.append("\n\nCause:\n");
            message.append(throwableToString(ex));
        }
        return message.toString();
    }

    public static CharSequence prettifiedFullTraceMessage(Throwable ex) {
        String symbolicInfo = App.getDebugInfo() + "\n\n";
        String message = Logger.fullTraceMessage(ex);

        // ssb positions differ from message positions because of the header and the dropped
        // characters, so each span's bounds come from ssb.length() at the time of the append, and
        // copyFrom moves past each match so the text after the last match is appended at the end.
        SpannableStringBuilder ssb = new SpannableStringBuilder(symbolicInfo);
        int copyFrom = 0;
        Matcher matcher = TracePattern.matcher(message);
        while (matcher.find()) {
            int matchBegin = matcher.start();
            int matchEnd = matcher.end();
            ssb.append(message.substring(copyFrom, matchBegin));
            // Skip the "de.cyletix.wms." package prefix (12 characters).
            String prefix = message.substring(matchBegin + 12, matchEnd);
            int prefixBegin = ssb.length();
            int prefixEnd = prefixBegin + prefix.length();
            ssb.append(prefix);
            ssb.setSpan(
                    new ForegroundColorSpan(Color.BLACK),
                    prefixBegin,
                    prefixEnd,
                    0);
            copyFrom = matchEnd;
        }
        ssb.append(message.substring(copyFrom));

        return ssb;
    }

    private static String throwableToString(Throwable ex) {
        // Each stack frame goes on its own line below the throwable's toString.
        return ex + "\n" + TextUtils.join("\n", ex.getStackTrace());
    }
}
