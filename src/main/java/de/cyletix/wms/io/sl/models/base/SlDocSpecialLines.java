package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.List;

/// Special lines of a document, received from SAP.
public class SlDocSpecialLines implements Model
{
    /**
     * Wrapper per document; the special lines are read from this nested list.
     */
    public List<SlSpecialLine> DocumentSpecialLines;
}
