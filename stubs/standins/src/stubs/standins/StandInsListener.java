/*
 * JUnit run listener (registered with Surefire) that starts the back-end stand-ins once before the
 * tests, outside Robolectric's sandbox.
 */
package stubs.standins;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInsListener extends RunListener
{
	@Override
	public void testRunStarted(Description description)
	{
		StandIns.start();
	}
}
