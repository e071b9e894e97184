/*
 * A draft that pairs a base IttDoc with the RcpLine entries built for it; both fields are public
 * and mutable.
 */
package de.cyletix.wms.models.cheese.rcp;

import de.cyletix.wms.models.itt.IttDoc;
import de.cyletix.wms.util.Model;

import java.util.List;

public class RcpDraft implements Model {
    public IttDoc baseDoc;
    public List<RcpLine> lines;
}
