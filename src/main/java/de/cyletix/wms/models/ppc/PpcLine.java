/*
 * Line of a PpcDoc tied to the PpcDocStage it belongs to, built for an item, a resource or a named
 * entry through three constructors that each pass on to AbstractWorLine and then store the stage.
 */
package de.cyletix.wms.models.ppc;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.wor.AbstractWorLine;
import de.cyletix.wms.models.wor.IssueMethod;

public class PpcLine extends AbstractWorLine<PpcDoc> {
    public final PpcDocStage stage;

    public PpcLine(PpcDoc doc, int lineId, Item item, double requiredQty, Unit unit, Warehouse warehouse, double quantity, IssueMethod issueMethod, PpcDocStage stage) {
        super(doc, lineId, item, requiredQty, unit, warehouse, quantity, issueMethod);
        this.stage = stage;
    }

    public PpcLine(PpcDoc doc, int lineId, Resource resource, double requiredQty, Warehouse warehouse, double quantity, IssueMethod issueMethod, PpcDocStage stage) {
        super(doc, lineId, resource, requiredQty, warehouse, quantity, issueMethod);
        this.stage = stage;
    }

    public PpcLine(PpcDoc doc, int lineId, String name, PpcDocStage stage) {
        super(doc, lineId, name);
        this.stage = stage;
    }

    @Override
    public boolean isManualIssue() {
        // Manual issue depends only on the issue method being Manual.
        return issueMethod == IssueMethod.Manual;
    }

    public boolean isToolLine() {
        // A tool line needs an item whose ppcItemType is Tool and manual issue; lines with no item
        // give false.
        return this.item != null && this.item.ppcItemType == PpcItemType.Tool && issueMethod == IssueMethod.Manual;
    }
}
