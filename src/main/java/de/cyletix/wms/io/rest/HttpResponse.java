/*
 * Pairs an HTTP status code with a body parsed into type T.
 */
package de.cyletix.wms.io.rest;

import de.cyletix.wms.util.Model;

public class HttpResponse<T> implements Model {

    public int statusCode;

    public T body;

}
