/*
 * Shows a Prq document once it is booked and prints it through DocPrinter, but only when a Prq
 * layout id is set in the print settings. This document type has no line fetching and no base
 * document.
 */
package de.cyletix.wms.ui.prq;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.prq.PrqDoc;
import de.cyletix.wms.models.prq.PrqLine;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.print.doc.DocPrinter;
import de.cyletix.wms.ui.generic.BookedDocActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;

import java.io.IOException;
import java.util.List;

public class PrqBookedDocActivity extends BookedDocActivity<PrqDoc, PrqLine> {

	@Override
	protected boolean shouldPrintDoc() {
		// An empty or missing layout id turns printing off.
		return Str.nonempty(PrintSettings.get().prqLayoutId);
	}

	@Override
	protected void printDoc(PrqDoc eDoc, Document doc, List<PrqLine> lines) throws IOException {
		// Prints from the Prq document alone; doc and lines are not used.
		DocPrinter.printPrqDoc(eDoc);
	}

	@Override
	protected void fetchLines(int prId, ResultHandler<List<PrqLine>> resultHandler, ExceptionHandler exceptionHandler) {
		// Lines are never loaded here; any call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	protected String getDocNumText(Document doc) {
		return getString(R.string.prq_text_doc_num, doc.docNum);
	}

	@Override
	protected String getBaseDocNumText(Document baseDoc) {
		throw new UnsupportedOperationException();
	}
}
