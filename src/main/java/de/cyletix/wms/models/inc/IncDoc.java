/*
 * Header of an inventory counting document with its count type, team and individual count numbers,
 * and an optional assigned counter. Three constructors cover a full header, a minimal header, and
 * a copy of an existing header with a counter attached. It maps to table OINC and entity
 * InventoryCountings, but it has no object id.
 */
package de.cyletix.wms.models.inc;

import de.cyletix.wms.models.base.Document;

import java.util.Date;

public class IncDoc extends Document {
    public String countType;
    public int teamCount;
    public int indvCount;
    public String counterName;
    public String counterNum;

    public int counterID;

    public String fullSaveName;

    /**
     * Marks the document as unassigned by setting counterName to null and counterID to -1;
     * counterNum is left null.
     */
    public IncDoc(int docId, String docNum, Date date, String reference, String comments, String countType, int teamCount, int indvCount) {
        this.docId = docId;
        this.docNum = docNum;
        this.date = date;
        this.reference = reference;
        this.comments = comments;
        this.countType = countType;
        this.teamCount = teamCount;
        this.indvCount = indvCount;
        counterName = null;
        counterID = -1;
    }

    /**
     * Leaves countType, the team and individual counts and all counter fields at Java defaults, so
     * counterID is 0 here, not -1.
     */
    public IncDoc(int docId, String docNum, Date date, String reference, String comments) {
        this.docId = docId;
        this.docNum = docNum;
        this.date = date;
        this.reference = reference;
        this.comments = comments;
    }

    /**
     * Copies every header field from doc and then replaces the counter fields, which gives one
     * instance per counter assignment.
     */
    public IncDoc(IncDoc doc, int counterID, String counterName, String counterNumber){
        this.docId = doc.docId;
        this.docNum = doc.docNum;
        this.date = doc.date;
        this.reference = doc.reference;
        this.comments = doc.comments;
        this.countType = doc.countType;
        this.teamCount = doc.teamCount;
        this.indvCount = doc.indvCount;
        this.counterName = counterName;
        this.counterNum = counterNumber;
        this.counterID = counterID;
    }

    @Override
    public int sapObjId() {
        // No object id exists for this type, so any caller that asks for one gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String sapTableName() {
        return "OINC";
    }

    @Override
    protected String slApiName() { return "InventoryCountings"; }

    @Override
    public String type() {
        return "inc";
    }
}
