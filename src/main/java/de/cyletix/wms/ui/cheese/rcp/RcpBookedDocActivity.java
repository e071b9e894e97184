/*
 * Supplies the RCP-specific parts of the generic booked-document screen: header texts built from
 * string resources, printing turned off, and a line fetch that throws
 * UnsupportedOperationException instead of loading lines.
 */
package de.cyletix.wms.ui.cheese.rcp;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.cheese.rcp.RcpDoc;
import de.cyletix.wms.models.cheese.rcp.RcpLine;
import de.cyletix.wms.models.itt.IttDoc;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;

import java.util.List;

public class RcpBookedDocActivity extends BookedDocActivity<RcpDoc, RcpLine> {

	@Override
	protected String getDocNumText(Document doc) {
		return getString(R.string.rcp_text_doc_num, doc.docNum);
	}

	@Override
	protected String getBaseDocNumText(Document doc) {
		// The document is cast to IttDoc, so any other Document type raises a ClassCastException;
		// the text is filled with the IttDoc's name rather than a number.
		return getString(R.string.rcp_text_base_doc_num, ((IttDoc) doc).name);
	}

	@Override
	protected void fetchLines(int lineOffset, ResultHandler<List<RcpLine>> resultHandler, ExceptionHandler errorHandler) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean shouldPrintDoc() {
		return false;
	}

}
