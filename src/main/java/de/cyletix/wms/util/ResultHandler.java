/*
 * Callback that receives one value of type T through run and returns nothing.
 */
package de.cyletix.wms.util;

public interface ResultHandler<T> {
    void run(T t);
}
