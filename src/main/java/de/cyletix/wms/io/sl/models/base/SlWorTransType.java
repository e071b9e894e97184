/*
 * Lists the two values a line's TransactionType can take: complete or reject.
 */
package de.cyletix.wms.io.sl.models.base;

public enum SlWorTransType {
    botrntComplete,
    botrntReject
}
