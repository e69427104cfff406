/*
 * Holds process-wide static state: the pack name and main object set by init, a resource bundle
 * set separately, and a list of stop callbacks. init should run first, because it installs crash
 * as the uncaught exception handler and because the crash file name is built from the pack. crash
 * builds a text report from the bundle's header, the current time, the stack trace, system
 * properties and the log. It writes the report to the user's home directory, shows it in
 * CrashScreen, and then ends the process whatever happened along the way.
 */
package com.solritia.commons;

import com.solritia.commons.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;

public class Commons {
    private static String pack;
    private static MainObject mainObject;
    private static ResourceBundle resourceBundle;

    /**
     * stop runs these in insertion order; adding the same handler twice runs it twice, and
     * removeStopHandler drops only its first occurrence.
     */
    private static List<Runnable> stopHandlers = new ArrayList<>();

    public static void init(String pack, MainObject mainObject) {
        Commons.mainObject = mainObject;
        Commons.pack = pack;
        Log.normal(Commons.pack + " Started");
        // Handles crashes across all threads
        Thread.currentThread().setUncaughtExceptionHandler(Commons::crash);
        // The default handler covers every thread that has no handler of its own, including
        // threads started later.
        Thread.setDefaultUncaughtExceptionHandler(Commons::crash);

        VariableDumper.setPackagesForVariableDump(new String[]{"com.solritia"});
    }

    public static void stop() {
        // Handlers run on the calling thread, and if one throws, the rest are skipped and the
        // exception reaches the caller of stop.
        for (Runnable stopHandler : stopHandlers) {
            stopHandler.run();
        }
    }

    public static void addStopHandler(Runnable stopHandler) {
        stopHandlers.add(stopHandler);
    }

    public static void removeStopHandler(Runnable stopHandler) {
        stopHandlers.remove(stopHandler);
    }

    public static String getPack() {
        return pack;
    }

    // resolved on use so the pack set in init is part of the file name
    private static Path getCrashLogPath() {
        // With pack "app" this gives app-crash.txt in the home directory; before init the
        // concatenation yields "null-crash.txt".
        return Paths.get(System.getProperty("user.home"), getPack() + "-crash.txt");
    }

    public static ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public static void setResourceBundle(ResourceBundle resourceBundle) {
        Commons.resourceBundle = resourceBundle;
    }

    public static void crash(Thread thread, Throwable e) {
        // hitting this code implies BAD things
        try {
            String detailedReason = null;
            // Only an OutOfMemoryError gets this extra localized message, and it is shown in a
            // dialog before the crash screen.
            if (e instanceof OutOfMemoryError) {
                detailedReason = getResourceBundle().getString("core.outofmemory");
            }
            StringBuilder crashMessage = new StringBuilder();
            // add header
            try {
                // Kept in its own try so that a missing bundle or key still produces a report,
                // with that failure's stack trace in place of the header.
                crashMessage.append(resourceBundle.getString("commons.crashscreen.asciiart") + "\n\n"
                        + resourceBundle.getString("commons.crashscreen.reportheader") + "\n\n");
            } catch (Exception resourceBundleException) {
                Log.bad("Problem while reading resource bundle");
                crashMessage.append("Problem while reading resource bundle: ");
                crashMessage.append(Toolbox.getStackTrace(resourceBundleException));
            }
            // add date
            DateFormat format = new SimpleDateFormat("E yyyy/MMMM/d h:m:s:S z a");
            // The pattern uses unpadded fields and a 12-hour clock with an AM/PM marker.
            crashMessage.append(format.format(Calendar.getInstance().getTime()) + "\n");
            // add stacktrace
            crashMessage.append("\n~~~Stacktrace~~~\n");
            crashMessage.append(Toolbox.getStackTrace(e));
            // add system properties
            crashMessage.append("\n~~~System Properties~~~\n");
            crashMessage.append(Toolbox.getSystemProperties());
            // add variable dump section header (no variables are written yet)
            crashMessage.append("\n~~~Variable Dump~~~\n");
            // add log
            crashMessage.append("\n~~~Log~~~\n");
            crashMessage.append(Log.getLog());
            crashMessage.append("\n~~~End Crash Report~~~");

            // Logging happens before the disk write, so the report survives in the log even if the
            // write fails.
            Log.bad("--Begin Crash Report--\n" + crashMessage + "\n--End Crash Report--");

            // dump crash message to disk
            try {
                // CREATE with TRUNCATE_EXISTING replaces an earlier crash file instead of
                // appending to it; getBytes uses the platform default charset.
                Files.write(getCrashLogPath(), crashMessage.toString().getBytes(),
                        StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException writeException) {
                Log.bad("Error while writing crash report: ", writeException);
            }

            if (detailedReason != null) {
                Toolbox.showErrorMessage(detailedReason, null);
            }
            // This blocks until the user releases the crash window, so the exit in finally waits
            // for the user.
            CrashScreen.showCrashScreen(crashMessage.toString(), e);
        } catch (Throwable exception) {
            System.err.println("Error while showing crash screen:");
            exception.printStackTrace();
            System.err.println("Crash:");
            e.printStackTrace();
        } finally {
            // at this point we just nuke out as fast as possible
            Platform.exit();
            System.exit(1);
        }
    }

    public static MainObject getMainObject() {
        return mainObject;
    }
}
