/*
 * Declares the write side of an ERP back end: booking documents with their lines, text lines and
 * attachments, updating counting documents and pick lists, closing production orders, and the
 * production control, batch, serial and cheese planning updates. Apart from sendLogMessage, which
 * returns nothing, and setItemActive and updateCheeseAlloc, which block and throw IOException,
 * each operation takes a success and an error callback and returns an AsyncHandle for the work.
 * Operations that only one back end offers are default methods that throw on the calling thread
 * before any callback runs, so a caller must know the back end first; B1IO hands out the instance
 * for the current company.
 */
package de.cyletix.wms.io;

import de.cyletix.wms.io.sl.SlOutputClient;
import de.cyletix.wms.io.sl.models.base.Attachments2;
import de.cyletix.wms.io.util.B1Attachment;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.HasAttachments;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.cheese.form.FormQuantity;
import de.cyletix.wms.models.cheese.form.FormWeighting;
import de.cyletix.wms.models.cheese.plan.PlanQuantity;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StatusUpdate;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.async.AsyncHandle;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The interface for output operations: booking documents and changing data in the ERP. It is
 * implemented by SlOutputClient (Service Layer) and B1IFOutputClient (Integration Framework).
 * Operations that only one back end offers default to throwing UnsupportedOperationException on
 * the calling thread.
 */
public interface B1OutputClient {

	/**
	 * True for the Service Layer client and any subclass of it, since instanceof is used; callers
	 * can test it before calling an operation that only that back end overrides.
	 */
	default boolean isSl() {
		return this instanceof SlOutputClient;
	}

	/**
	 * No handle is returned, so the outcome is known only through the two callbacks.
	 */
	void sendLogMessage(String message, Runnable onSuccess, ExceptionHandler onError);

	/**
	 * Adds files to an object that already exists in the ERP; source is the object they are
	 * attached to.
	 */
	AsyncHandle<Void> addAttachments(HasAttachments source, Collection<? extends B1Attachment> attachments,
	                                 Runnable onSuccess, ExceptionHandler onError);

	/**
	 * Only a back end that overrides this can upload files ahead of a booking; its result has the
	 * type that createDocument takes for its attachments, so files can be uploaded first and then
	 * passed with the new document.
	 */
	default AsyncHandle<Attachments2> createAttachments(Collection<? extends B1Attachment> attachments,
	                                                    ResultHandler<Attachments2> onSuccess, ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	<D extends Document, L extends Line<D>> AsyncHandle<Void> createDocument(D doc, Collection<? extends L> lines,
	                                                                      Collection<TextLine> textLines, Attachments2 attachments,
	                                                                      Runnable onSuccess, ExceptionHandler onError);

	/**
	 * Books a document without text lines and attachments.
	 */
	default <D extends Document, L extends Line<D>> AsyncHandle<Void> createDocument(D doc, Collection<? extends L> lines,
	                                                                              Runnable onSuccess, ExceptionHandler onError) {
		// Passes null for both text lines and attachments, so every implementation of the full
		// createDocument has to accept null for those two arguments.
		return createDocument(doc, lines, null, null, onSuccess, onError);
	}

	AsyncHandle<Void> closeWorDoc(WorDoc doc, Runnable onSuccess, ExceptionHandler onError);

	/**
	 * Synchronous, unlike the callback operations: the result or the IOException comes back on the
	 * calling thread, so a caller on the main thread would block on the network.
	 */
	default void setItemActive(Item item) throws IOException {
		throw new UnsupportedOperationException();
	}

	AsyncHandle<Void> updateIncDoc(IncDoc doc, Collection<IncLine> lines, Runnable onSuccess, ExceptionHandler onError);

	/**
	 * Takes the counted lines and, in a separate collection, the base lines, besides the document
	 * itself.
	 */
	AsyncHandle<Void> updateIncDocWithTeams(IncDoc doc, Collection<IncLine> lines, Collection<IncLine> baseLines,
	                                        Runnable onSuccess, ExceptionHandler onError);

	AsyncHandle<Void> updatePklDoc(PklDoc doc, Collection<PklLine> lines, Runnable onSuccess, ExceptionHandler onError);

	/**
	 * The one pick list operation that reports a value: the Boolean goes to the ResultHandler,
	 * while the Void operations report success through a Runnable.
	 */
	AsyncHandle<Boolean> updateReleasedAllocation(PklDoc doc, Collection<PklLine> lines,
	                                              ResultHandler<Boolean> onSuccess, ExceptionHandler onError);

	/**
	 * From here on, each default throws UnsupportedOperationException at once, so neither
	 * onSuccess nor onError is called and the exception reaches the caller directly; only a back
	 * end that overrides a method supports it.
	 */
	default AsyncHandle<Void> updatePpcDocStatus(StatusUpdate update, Runnable onSuccess, ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> addPpcTaskResource(PpcTask task, Resource resource, Runnable onSuccess,
	                                             ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> changeOrAddPpcTaskResource(PpcTask task, Resource resource, Runnable onSuccess,
	                                                     ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> changePpcDocQuantity(PpcDoc ppcDoc, double qty, Runnable onSuccess,
	                                               ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> changePpcLineQuantity(PpcDoc ppcDoc, int lineId, double qty, Runnable onSuccess,
	                                                ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Every argument is passed as a plain value; an implementation gets no PpcTask or PpcDoc here,
	 * only the ids and texts.
	 */
	default AsyncHandle<Void> sendPpcParam(int employeeId, String userInfo, String resource, int worDocEntry,
	                                       int rdrDocEntry, String paramId, String paramValue,
	                                       Runnable onSuccess, ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> updatePpcStageCompletedQty(PpcTask task, int stageId, double completedQty,
	                                                     double discardedQty, String employeeInfo, String discardInfo,
	                                                     Runnable onSuccess, ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> closePpcTask(PpcTask task, boolean lastTaskInDoc, Runnable onSuccess,
	                                       ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	/**
	 * All texts besides the serial number are passed each time, so an implementation receives the
	 * full set of detail fields in one call.
	 */
	default AsyncHandle<Void> changeSerialNumber(int serialEntry, String serialNumber, String mfrNumber,
	                                             String lotNumber, String details, String filmWidth,
	                                             String filmLength, String filmHeight,
	                                             Runnable onSuccess, ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> changeBatchNumber(int batchEntry, String details, Runnable onSuccess,
	                                            ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Like the other defaults, throws before any asynchronous work starts, so the returned handle
	 * is never made.
	 */
	default AsyncHandle<Void> sendMtpnExecution(Execution execution, Runnable onSuccess, ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> updateCheeseRdrDeliveryDate(int rdrDocId, Date deliveryDate, Runnable onSuccess,
	                                                      ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> updateCheeseProductionPlan(Collection<PlanQuantity> plan, Runnable onSuccess,
	                                                     ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> closeCheesePackagingPlan(Collection<PlanQuantity> plan, Runnable onSuccess,
	                                                   ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> updateCheeseProduction(Collection<FormQuantity> quantities, Runnable onSuccess,
	                                                 ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Void> submitCheeseFormProductionWeight(FormWeighting weighting, Runnable onSuccess,
	                                                           ExceptionHandler onError) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Blocks like setItemActive; lines are the sales order lines whose allocation is to be
	 * changed.
	 */
	default void updateCheeseAlloc(RdrDoc doc, List<RdrLine> lines) throws IOException {
		throw new UnsupportedOperationException();
	}
}
