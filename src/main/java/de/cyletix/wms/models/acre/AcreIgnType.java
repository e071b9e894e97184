package de.cyletix.wms.models.acre;

/**
 * Goods return kinds whose toString yields the label; NOT_SELECTED is the placeholder shown before
 * a choice is made.
 */
public enum AcreIgnType {
    NOT_SELECTED("(please select)"),
    DEPT_RETURN("Goods return from department"),
    INTER_TRANSFER("Inter-country transfer"),
    CANCEL_ISSUE("Cancellation of goods issue");

    private final String displayText;

    AcreIgnType(String displayText) {
        this.displayText = displayText;
    }

    @Override
    public String toString() {
        return displayText;
    }
}
