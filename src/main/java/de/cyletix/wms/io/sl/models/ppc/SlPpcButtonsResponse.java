/*
 * A list response type whose items are button configuration rows of SlPpcButton.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPpcButtonsResponse extends ListResponse<SlPpcButton> {}
