/*
 * A list response type whose items are step configuration rows of SlPpcStep.
 */
package de.cyletix.wms.io.sl.models.ppc;

import de.cyletix.wms.io.sl.models.base.ListResponse;

public class SlPpcStepsResponse extends ListResponse<SlPpcStep> {}
