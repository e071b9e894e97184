/*
 * A raw-typed Line that holds one counter's total quantity for a document line, as entry, line
 * number, counter number and total; it reports no release transaction.
 */
package de.cyletix.wms.models.inc;

import de.cyletix.wms.models.base.Line;

public class IncLineTeam extends Line {
    public int DocumentEntry;
    public int LineNum;
    public int CounterNumber;
    public double TotalQty;

    public IncLineTeam(int docEntry, int lineNum, int counterNum, double totalQty) {
        this.DocumentEntry = docEntry;
        this.LineNum = lineNum;
        this.CounterNumber = counterNum;
        this.TotalQty = totalQty;
    }

    @Override
    public boolean isReleaseTransaction() {
        return false;
    }

}
