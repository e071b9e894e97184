/*
 * Document editor for transfer requests: it creates an empty WtqDoc to fill in and, after booking,
 * hands over to WtqBookedDocActivity.
 */
package de.cyletix.wms.ui.wtq;

import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.ui.generic.EditDocActivity;

public class WtqEditDocActivity extends EditDocActivity<WtqDoc, Document, WtqLine> {

    @Override protected WtqDoc createDocument() { return new WtqDoc(); }

    @Override protected Class<?> getBookedDocActivityClass() { return WtqBookedDocActivity.class; }
}
