package de.cyletix.wms.services;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Logger;

/**
 * Sends one log message to the server per enqueued job.
 */
public class LogTransferService extends JobIntentService {

    //region constants

    private static final int JOB_ID = 1000;
    private static final String MESSAGE = "message";

    private static Thread.UncaughtExceptionHandler previousHandler;
    private static boolean previousHandlerSaved;

    //endregion

    //region send log
    /**
     * Schedules work to send log message
     *
     * @param message log message
     */
    public static void sendLogMessage(String message){
        final Intent intent = new Intent(App.app, LogTransferService.class);
        intent.putExtra(MESSAGE, message);
        // Every enqueue for this class must use the same job id, 1000.
        LogTransferService.enqueueWork(App.app, LogTransferService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent){
        // This replaces the default handler for all threads in the process, not only this job;
        // uncaught exceptions are still passed on to the handler that was set before.
        if (!previousHandlerSaved) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            previousHandlerSaved = true;
        }
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
        // Runtime state is restored before B1IO readiness is checked.
        RuntimeStorage.get().restore();
        final boolean isReady = B1IO.isReady();
        if (isReady){
            final String message = intent.getStringExtra(MESSAGE);
            // Both success and failure end in stopSelf.
            B1IO.out().sendLogMessage(message, this::stopSelf, this::handleException);
        } else
            Logger.error("B1IO not ready to send error logs.", false);
    }

    //endregion

    //region private helpers

    private void handleUncaughtException(Thread thread, Throwable e) {
        handleException(e);
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, e);
    }

    private void handleException(Throwable e) {
        Logger.error(new Exception("Couldn't send log message to server.", e), false);
        stopSelf();
    }

    //endregion
}
