/*
 * Callback that takes no argument and answers a yes-or-no question through query.
 */
package de.cyletix.wms.util;

public interface Predicate {
    boolean query();
}
