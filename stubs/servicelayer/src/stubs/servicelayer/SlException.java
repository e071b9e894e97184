/*
 * Part of the Service Layer stand-in (see ServiceLayer): an error answered as the Service Layer's
 * error JSON {"error":{"code":..,"message":{"lang":"en-us","value":..}}} with its HTTP status.
 */
package stubs.servicelayer;

public final class SlException extends RuntimeException
{
	final int status;
	final String code;

	SlException(int status, String code, String message)
	{
		super(message);
		this.status = status;
		this.code = code;
	}
}
