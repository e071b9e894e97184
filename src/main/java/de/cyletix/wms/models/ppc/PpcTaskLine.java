package de.cyletix.wms.models.ppc;

import de.cyletix.wms.models.wor.AbstractWorLine;

/** Production Task View Line */
public class PpcTaskLine extends AbstractWorLine<PpcTask> {
}
