/*
 * Sets up the process-wide application object. onCreate stores the instance in the static app
 * field, installs a crash handler in the main process and captures the system locale. It then
 * installs a default cookie manager, copies saved settings into Profile and Options, and restores
 * RuntimeStorage. Static helpers read that state afterwards: getName needs app, and getDebugInfo
 * builds version, device, memory and connection lines from BuildConfig, Settings, B1IO and the
 * stored login.
 */
package de.cyletix.wms.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import de.cyletix.wms.BuildConfig;
import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.sl.SlClient;
import de.cyletix.wms.io.sql.B1SqlInputClient;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.base.CrashScreenActivity;
import de.cyletix.wms.ui.generic.BaseActivity;

import java.io.File;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main singleton, creates environment and serves as Context and convenience-wrapper.
 */
public final class App extends Application {
    /**
     * Assigned at the start of onCreate; static helpers such as getName dereference it, so they
     * cannot be used before the Application has been created.
     */
    public static App app;
    public Locale systemLocale;

    public static BaseActivity<?> currentActivity = null;

    public static String getName() {
        return app.getString(R.string.app_name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup step, so code called from the steps below can already
        // reach the instance.
        app = this;

        // Handle unhandled exceptions
        String processName = processName();
        // A null name means the lookup failed and is treated as the main process; any other
        // process of the app keeps the default handler.
        if (processName == null || processName.equals(getPackageName())) {
            Thread.setDefaultUncaughtExceptionHandler(this::uncaughtException);
        }

        // getLocales exists from API 24 and lists the preferred locale first; older versions only
        // offer the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            systemLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            systemLocale = getResources().getConfiguration().locale;
        }

        // Initialize cookie manager
        CookieManager.setDefault(new CookieManager());

        // Options.opts is filled here, so formatting helpers that read it, such as DF.format, see
        // the saved settings.
        Settings settings = Settings.get();
        Profile.set(settings.currentCompany);
        Options.opts = settings.options;
        RuntimeStorage.get().restore();
    }

    /**
     * Returns null whenever the ActivityManager, its process list or an entry for this pid is
     * missing, and onCreate treats that like the main process.
     */
    private String processName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        // Fallback for older Android versions: look up the running process by its pid.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return null;

        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) return null;

        ActivityManager.RunningAppProcessInfo process = Fn.find(processes, x -> x.pid == pid);
        return process != null ? process.processName : null;
    }

    /**
     * Handles uncaught exceptions on any thread. It logs the throwable, opens CrashScreenActivity
     * with the throwable as a serializable extra, and then ends the process with exit code 1, so
     * the failed state does not keep running.
     */
    private void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("StockDesk", "Uncaught exception.", throwable); // log it
        Intent intent = new Intent(this, CrashScreenActivity.class);
        intent.putExtra("throwable", throwable);
        // NEW_TASK is required to start an activity from a non-activity context such as the
        // Application, and CLEAR_TASK drops the existing activity stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        System.exit(1);
    }

    /**
     * The authority is the package name plus ".file-provider". FileProvider throws
     * IllegalArgumentException if no provider is declared under that authority or if the file lies
     * outside its configured paths.
     */
    public Uri sharedFileUri(File file) {
        return FileProvider.getUriForFile(this, getPackageName() + ".file-provider", file);
    }

    /**
     * Builds a short display version from the components of the fixed version string. The first
     * two components are joined by a dot. A numeric third component is added as " PL" plus the
     * number unless it is zero, and a non-numeric one is added after a space. For example,
     * components 2, 40 and 1 give "2.40 PL1", and 2, 40 and 0 give "2.40".
     */
    public static String getFriendlyVersion() {
        List<?> comps = new Version("2.40.1-241015_1243").getComponents();
        StringBuilder str = new StringBuilder();
        str.append(comps.get(0));
        str.append('.');
        str.append(comps.get(1));

        if (comps.size() > 2) {
            Object c = comps.get(2);

            if (c instanceof Number) {
                if (!c.equals(0)) {
                    str.append(" PL");
                    str.append(c);
                }

                // A fourth component is only appended when the third one is numeric.
                if (comps.size() > 3) {
                    str.append(" ");
                    str.append(comps.get(3));
                }
            } else {
                str.append(" ");
                str.append(c);
            }
        }

        if (BuildConfig.IS_BETA) str.append(" (beta)");
        return str.toString();
    }

    /**
     * Holds the same literal that getFriendlyVersion parses, so both have to change together.
     */
    public static String getVersion() {
        return "2.40.1-241015_1243";
    }

    public static Date getBuildDate() {
        return new Date(BuildConfig.BUILD_TIME);
    }

    public static boolean isBeta() {
        return BuildConfig.IS_BETA;
    }

    /**
     * True under the UI exerciser monkey or, from API 29, when running in a user test harness.
     */
    public static boolean isTestEnvironment() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ActivityManager.isUserAMonkey() || ActivityManager.isRunningInUserTestHarness();
        } else {
            return ActivityManager.isUserAMonkey();
        }
    }

    /**
     * Puts one section on each line, with an empty line before the connection block; the result
     * ends with a newline.
     */
    public static String getDebugInfo() {
        return debugInfoAppVersion() +
                '\n' +
                debugInfoSystemVersion() +
                '\n' +
                debugInfoMemory() +
                "\n\n" +
                debugInfoConnection() +
                '\n';
    }

    private static String debugInfoAppVersion() {
        // The profile name is shown in brackets only when the profile is not the default.
        String profile = Profile.prof == Profile.DEFAULT ? null : Profile.prof.name();
        return new StringBuilder()
                .append("StockDesk ")
                .append(getFriendlyVersion())
                .append(profile == null ? "" : " [" + profile + "]")
                .append(" on SBO ")
                .append(RuntimeStorage.get().getSboVersion())
                .toString();
    }

    private static String debugInfoSystemVersion() {
        return "Android " + Build.VERSION.RELEASE +
                " (SDK " + Build.VERSION.SDK_INT + ") on " +
                Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static String debugInfoMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Shows this runtime's free, total and maximum heap, in that order.
        return "Memory: " + Integer.toString(bytesToMiBs(runtime.freeMemory())) + " / " +
                Integer.toString(bytesToMiBs(runtime.totalMemory())) + " / " +
                Integer.toString(bytesToMiBs(runtime.maxMemory())) +
                " MiB";
    }

    /**
     * Demo mode returns a single marker line. The management database line appears whenever one is
     * configured, while the SQL, Service Layer or interface and user lines appear only once B1IO
     * is ready.
     */
    private static String debugInfoConnection() {
        Settings settings = Settings.get();
        if (settings.useDemoSystem) return "DEMO CONNECTION";

        List<String> lines = new ArrayList<>();

        Database mgmtDatabase = settings.getMasterDb();
        if (mgmtDatabase != null) {
            lines.add("Mgmt: " + mgmtDatabase.description() + " (Dev " + settings.deviceId + ")");
        }

        if (B1IO.isReady()) {
            B1SqlInputClient sqlClient = B1IO.getSqlInputClient();
            SlClient slClient = B1IO.getSlInputClient();

            if (sqlClient != null) {
                lines.add("SQL: " + sqlClient.describeConnection());
            }

            // Without a Service Layer client, the company's configured API is described instead.
            if (slClient != null) {
                lines.add("SL: " + slClient.describeConnection());
            } else {
                lines.add("IF: " + settings.currentCompany.api.description());
            }

            Login login = RuntimeStorage.get().getLogin();
            // Adds a user line only for a non-device login whose user id differs from the API
            // user.
            if (!login.isDevice() && !login.userId.equals(login.apiUser)) {
                lines.add("StockDesk User: " + login.userId);
            }
        }

        return Str.join("\n", lines);
    }

    /**
     * Truncates toward zero: 3,670,016 bytes is 3.5 MiB and yields 3.
     */
    private static int bytesToMiBs(long bytes) {
        return (int) (bytes / 1024.0 / 1024.0);
    }
}
