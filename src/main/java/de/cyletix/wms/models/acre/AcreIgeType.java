/*
 * Goods issue kinds, each carrying an English label that toString returns, so lists rendering
 * constants by toString show the labels.
 */
package de.cyletix.wms.models.acre;

public enum AcreIgeType {
    NOT_SELECTED("(please select)"),
    DEPT_ISSUE("Goods issue to department"),
    DISPOSE("Disposal"),
    INTER_TRANSFER("Inter-country transfer"),
    CANCEL_RECEIPT("Cancellation of goods receipt");

    private final String displayText;

    AcreIgeType(String displayText) {
        this.displayText = displayText;
    }

    @Override
    public String toString() {
        return displayText;
    }
}
