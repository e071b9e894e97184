/*
 * Kinds of stock transaction; isEntry is true only for Entry and InternalEntry.
 */
package de.cyletix.wms.models.base;

public enum TransactionType {
    Any, Entry, Exit, InternalEntry, InternalExit;

    public boolean isEntry() {
        return this == Entry || this == InternalEntry;
    }
}
