/*
 * A ResultHandler fixed to Exception, with no members of its own.
 */
package de.cyletix.wms.util;

public interface ExceptionHandler extends ResultHandler<Exception> {

}
