/*
 * Immutable bundle of warehouse data that LabelTemplates uses to build a label's HTML and resolve
 * its placeholders. The constructor checks nothing, so any object field may be null. LabelPrinter
 * only insists that line or item is set, and the food-label flows leave document, line and serial
 * empty.
 */
package de.cyletix.wms.print.label;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.util.Model;

public class LabelInput implements Model {
    public final Document document;
    public final Line<?> line;
    public final Item item;
    public final Batch batch;
    public final Serial serial;
    public final Location location;
    public final double quantity;

    public LabelInput(
            final Document document, final Line<?> line, final Item item, final Batch batch,
            final Serial serial, final Location location, final double quantity) {
        super();
        this.document = document;
        this.line = line;
        this.item = item;
        this.batch = batch;
        this.serial = serial;
        this.location = location;
        this.quantity = quantity;
    }
}
