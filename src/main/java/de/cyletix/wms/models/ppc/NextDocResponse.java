/*
 * Result holding a PpcDoc and a PpcLine as public fields.
 */
package de.cyletix.wms.models.ppc;

public class NextDocResponse {
    public PpcDoc ppcDoc;

    public PpcLine componentLine;
}
