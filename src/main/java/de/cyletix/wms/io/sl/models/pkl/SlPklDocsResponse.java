package de.cyletix.wms.io.sl.models.pkl;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import lombok.NoArgsConstructor;

/**
 * List response whose entries carry no lines.
 */
@NoArgsConstructor
public class SlPklDocsResponse extends ListResponse<SlPklDoc> {
}
