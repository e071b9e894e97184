/*
 * Part of the app's host here (Robolectric on the JVM): Android's HttpURLConnection takes the
 * method PATCH, with which io/rest/RestClient changes Service-Layer entities; the JVM's refuses it.
 * allowPatch() adds PATCH to the methods that the JVM's takes (a static final array, so it is
 * replaced through sun.misc.Unsafe, which the JDK leaves open).
 */
package stubs.standins;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

import sun.misc.Unsafe;

final class AndroidHttp
{
	@SuppressWarnings({"deprecation", "removal"})
	static synchronized void allowPatch()
	{
		try
		{
			Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			Unsafe unsafe = (Unsafe) theUnsafe.get(null);
			HttpURLConnection.getFollowRedirects(); // initializes the class and its methods
			Field methods = HttpURLConnection.class.getDeclaredField("methods");
			Object base = unsafe.staticFieldBase(methods);
			long offset = unsafe.staticFieldOffset(methods);
			String[] known = (String[]) unsafe.getObjectVolatile(base, offset);
			if (Arrays.asList(known).contains("PATCH"))
				return;
			String[] more = Arrays.copyOf(known, known.length + 1);
			more[known.length] = "PATCH";
			unsafe.putObjectVolatile(base, offset, more);
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			throw new IllegalStateException("The JVM's HttpURLConnection can't be given PATCH: " + e, e);
		}
	}
}
