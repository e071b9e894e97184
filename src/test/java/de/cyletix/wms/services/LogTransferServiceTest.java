/*
 * Logs in to company IF, runs the log-transfer work directly in place of the job scheduler, and
 * then polls the log table. It waits until a row with the unique message appears, then checks that
 * the row's user is the worker.
 */
package de.cyletix.wms.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.b1if.IfCompany;
import de.cyletix.wms.io.sql.util.QueryException;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.util.App;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A log message of company IF goes to the Integration Framework stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTransferServiceTest
{
	private static String sender(String message)
	{
		try {
			// The QueryException becomes an AssertionError because the BooleanSupplier passed to
			// Ui.waitFor cannot throw a checked exception.
			return B1IO.getSqlInputClient().query("select \"UserId\" from B1IF_LOG where \"Message\" = ?", message);
		} catch (QueryException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void logMessageIsDelivered() throws Exception
	{
		IfCompany.login();
		// The random suffix ensures that a row left by an earlier run cannot match.
		String message = "Scanner jammed " + UUID.randomUUID();

		// The work that LogTransferService.sendLogMessage(message) enqueues for the job scheduler.
		LogTransferService service = Robolectric.buildService(LogTransferService.class).create().get();
		service.onHandleWork(new Intent(App.app, LogTransferService.class).putExtra("message", message));

		// Delivery is asynchronous, so this polls through Ui.waitFor until the row exists, for up
		// to 30 seconds.
		Ui.waitFor(() -> sender(message) != null);
		assertEquals("worker", sender(message));
	}
}
