/*
 * Pick list document, numbered by its own id and carrying a status that starts as Blank and is
 * moved on by setStatusFromLines from the quantities of its PklLine entries. The picker is fixed
 * at construction, and maxPlace and maxPallet come from the maxBin and maxPallet arguments.
 */
package de.cyletix.wms.models.pkl;

import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.util.Fn;

import java.util.Date;
import java.util.List;

public class PklDoc extends Document {
    public final String picker;

    public int maxPlace;
    public int maxPallet;

    public enum Status {
        Blank,
        Started,
        Finished
    }

    public Status status = Status.Blank;

    public PklDoc(int docId, Date date, String picker, String comments, int maxBin, int maxPallet) {
        this.docId = docId;
        // docNum is the decimal text of docId, e.g. docId 42 gives "42"; the date argument is
        // stored as the due date.
        this.docNum = Integer.toString(docId);
        dueDate = date;
        this.picker = picker;

        this.comments = comments;
        maxPlace = maxBin;
        this.maxPallet = maxPallet;
    }

    public void setStatusFromLines(List<PklLine> lines) {
        // Finished is checked first and wins when every line has zero released quantity; otherwise
        // any line with picked quantity above zero gives Started, and if neither holds the status
        // is kept, not reset to Blank.
        if (Fn.all(lines, l -> l.releasedQuantity == 0)) {
            status = Status.Finished;
        } else if (Fn.exists(lines, l -> l.systemPickedQuantity > 0)) {
            status = Status.Started;
        }
    }

    @Override
    public int sapObjId() {
        return 156;
    }

    @Override
    public String sapTableName() {
        return "OPKL";
    }

    @Override
    protected String slApiName() { return "PickLists"; }

    @Override
    public String type() {
        return "pkl";
    }
}
