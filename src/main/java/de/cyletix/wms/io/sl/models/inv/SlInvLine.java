/*
 * Adds nothing to SlInputLine; gives SlInvDoc.WithLines its own line type.
 */
package de.cyletix.wms.io.sl.models.inv;

import de.cyletix.wms.io.sl.models.base.SlInputLine;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class SlInvLine extends SlInputLine {
}
