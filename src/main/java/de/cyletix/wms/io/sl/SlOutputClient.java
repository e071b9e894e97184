/*
 * Books warehouse and production transactions against a REST backend by turning the app's
 * document, line, serial and production models into request bodies and sending them through the
 * inherited get, post and patchRequest helpers. Most public methods wrap synchronous private work
 * in Async.run and pass the error callback through timeoutHandler, which turns socket timeouts
 * into a localized booking-timeout error. createDocument builds the whole body through slDocument
 * and slLine, posts it, writes the returned DocEntry and DocNum back onto the document, and then
 * runs follow-up requests that depend on the document type. Attachments are uploaded as multipart
 * form data and are either linked to their source or added to its existing attachment record.
 * Small nested classes at the end define the patch bodies.
 */
package de.cyletix.wms.io.sl;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1OutputClient;
import de.cyletix.wms.io.sl.models.base.AttachmentEntryPatch;
import de.cyletix.wms.io.sl.models.base.AttachmentEntryResponse;
import de.cyletix.wms.io.sl.models.base.Attachments2;
import de.cyletix.wms.io.sl.models.base.ListResponse;
import de.cyletix.wms.io.sl.models.base.RequestBody;
import de.cyletix.wms.io.sl.models.base.SlDocAdditionalExpense;
import de.cyletix.wms.io.sl.models.base.SlLineAdditionalExpense;
import de.cyletix.wms.io.sl.models.base.SlLineBatch;
import de.cyletix.wms.io.sl.models.base.SlLineLocation;
import de.cyletix.wms.io.sl.models.base.SlLineSerial;
import de.cyletix.wms.io.sl.models.base.SlOutputDoc;
import de.cyletix.wms.io.sl.models.base.SlOutputLine;
import de.cyletix.wms.io.sl.models.base.SlSerial;
import de.cyletix.wms.io.sl.models.base.SlSpecialLine;
import de.cyletix.wms.io.sl.models.base.SlWorTransType;
import de.cyletix.wms.io.sl.models.dln.SlDlnPackage;
import de.cyletix.wms.io.sl.models.dln.SlDlnPackageBsn;
import de.cyletix.wms.io.sl.models.dln.SlDlnPackageGroup;
import de.cyletix.wms.io.sl.models.inc.SlIncDoc;
import de.cyletix.wms.io.sl.models.pkl.SlPklDoc;
import de.cyletix.wms.io.sl.models.pkl.SlPklDocs;
import de.cyletix.wms.io.sl.models.pkl.SlPklLine;
import de.cyletix.wms.io.sl.models.ppc.SlPpcParamInput;
import de.cyletix.wms.io.sl.models.ppc.SlPpcWorStatus;
import de.cyletix.wms.io.sl.util.AttachmentsWriter;
import de.cyletix.wms.io.sl.util.ErrorResponseException;
import de.cyletix.wms.io.sl.util.IncUtil;
import de.cyletix.wms.io.sl.util.PklUtil;
import de.cyletix.wms.io.util.B1Attachment;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchOrSerialMethod;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.HasAttachments;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Login;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnPackage;
import de.cyletix.wms.models.dln.DlnPackageGroup;
import de.cyletix.wms.models.dln.DlnPackingSlip;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StatusUpdate;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.models.wtr.WtrDoc;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SlOutputClient extends SlClient implements B1OutputClient {
    /**
     * One shared instance of the item-activation body; its fields are final constants, so reusing
     * it for every setItemActive call sends the same content each time.
     */
    private static final ItemActivePatch ItemActivePatch = new ItemActivePatch();

    /**
     * Formats timestamps as twelve digits (two-digit year down to seconds). SimpleDateFormat keeps
     * mutable state, so sendPpcParam synchronizes on this instance before formatting.
     */
    private static final DateFormat PPCTsFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

    /**
     * The parameter order differs from the super call: username and password come first here but
     * are passed after gateway and db.
     */
    public SlOutputClient(String username, String password, String gateway, String db) {
        super(gateway, db, username, password);
    }

    @Override
    public void sendLogMessage(String message, Runnable onSuccess, ExceptionHandler onError) {
        Util.run(onSuccess);
    }

    @Override
    public AsyncHandle<Void> addAttachments(HasAttachments source, Collection<? extends B1Attachment> attachments, Runnable onSuccess, ExceptionHandler onError) {
        // Looks up the source's attachment entry first. When it has none, a new record is uploaded
        // and then linked to the source; this order is needed because the link uses the new
        // record's AbsoluteEntry. Otherwise the files are added to the existing record.
        return Async.run(() -> {
            // A null mapped value means the source has no attachment entry yet.
            Integer attEntry = get(source::attachmentsApiPath, AttachmentEntryResponse.class, it -> it.value);
            if(attEntry==null) {
                Attachments2 responseBody = newAttachments2(attachments);
                setAttachments2(source, responseBody);
            } else {
                patchAttachments2(attEntry, attachments);
            }
        }, onSuccess, timeoutHandler(onError));
    }

    @Override
    public AsyncHandle <Attachments2> createAttachments(Collection<? extends B1Attachment> attachments, ResultHandler<Attachments2> onSuccess, ExceptionHandler onError) {
        // Only uploads and does not link anything; the caller can pass the result to
        // createDocument as att, which puts its AbsoluteEntry into the document body.
        return Async.run(()-> newAttachments2(attachments), onSuccess, timeoutHandler(onError));
    }

    private Attachments2 newAttachments2(Collection<? extends B1Attachment> attachments) throws IOException {
        // Posts the files as one multipart body; the same boundary literal is used in
        // patchAttachments2. checkStatus is called on the response before its body is returned.
        return post("Attachments2", "multipart/form-data; boundary=COBIWMSFormBoundary739027563739",
                new AttachmentsWriter(attachments),
                Attachments2.class,
                res -> {
                    checkStatus(res);
                    return res.body;
                });
    }

    private void setAttachments2(HasAttachments obj, Attachments2 responseBody) throws IOException {
        // Links an uploaded record to the object by patching only its AttachmentEntry with the
        // record's AbsoluteEntry.
        AttachmentEntryPatch body = new AttachmentEntryPatch();
        body.AttachmentEntry = responseBody.AbsoluteEntry;
        patchRequest(obj.attachmentsApiPath(), body, false);
    }

    private void patchAttachments2(int identifier, Collection<? extends B1Attachment> attachments) throws IOException {
        // Adds files to an existing record addressed by its entry, e.g. identifier 42 gives the
        // path "Attachments2(42)".
        patchRequest("Attachments2(" + identifier + ")",
                "multipart/form-data; boundary=COBIWMSFormBoundary739027563739",
                new AttachmentsWriter(attachments),
                false);
    }

    @Override
    public <D extends Document, L extends Line<D>> AsyncHandle<Void> createDocument(final D doc, final Collection<? extends L> lines, final Collection<TextLine> spLines, Attachments2 att, Runnable onSuccess, ExceptionHandler exceptionHandler) {
        // Drafts always go to "Drafts" whatever the document type. The returned DocEntry and
        // DocNum are stored on doc before any follow-up step, because addPackageGroups and
        // addPackageBatchAssignment read doc.docId. The success callback ignores the callback's
        // result.
        return Async.run(() -> post(
                    doc.draft? "Drafts" : doc.slApiPath(),
                    slDocument(doc, lines, spLines, att),
                    SlOutputDoc.class,
                    res -> {
                        checkStatus(res);

                        doc.docId = res.body.DocEntry;
                        doc.docNum = res.body.DocNum;

                        if(doc instanceof IgnDoc) {
                            // The unchecked cast relies on an IgnDoc always being booked with
                            // IgnLine lines.
                            Collection<WorDoc> worDocs = getWorDocsToClose((List<IgnLine>)lines);
                            // The try wraps the whole loop, so the first failing close skips the
                            // remaining orders, but the booked document still reports success.
                            try {
                                for(WorDoc worDoc : worDocs) {
                                    closeWorDoc(worDoc);
                                }
                            } catch(Exception e) {
                                // errors while closing the production orders are ignored
                            }
                        } else if(doc instanceof WtrDoc && Profile.prof == Profile.FILM) { //special treat for film serial details update
                            // Runs only under the FILM profile; it sends one patch per serial of
                            // every transfer line.
                            updateFilmSerialDetails((Collection<WtrLine>)lines);
                        } else if (doc instanceof DlnDoc) {
                            DlnPackingSlip packingSlip = ((DlnDoc) doc).packingSlip;
                            // With packaging disabled or no packages, the packages in the response
                            // are not read and no group or batch rows are written.
                            if (!Options.opts.dlnPackaging || packingSlip.packages.isEmpty()) {
                                return null;
                            }
                            // take over the measured package weights
                            List<SlDlnPackage> packages = res.body.DocumentPackages;
                            for (SlDlnPackage package_ : packages) {
                                // Response packages are matched to local packages by number; a
                                // response package without a local match is skipped. Example: a
                                // response package with Number 2 and TotalWeight 12.5 sets
                                // measuredWeight to 12.5 on the local package numbered 2.
                                DlnPackage package1 = Fn.find(packingSlip.packages, p -> p.number == package_.Number);

                                if (package1 != null) {
                                    package1.measuredWeight = package_.TotalWeight;
                                }
                            }

                            // Package groups are written only under the SRV profile; the batch
                            // assignment below depends only on its own option and can run with or
                            // without groups.
                            if (Profile.prof == Profile.SRV && !packingSlip.packageGroups.isEmpty()) {
                                addPackageGroups((DlnDoc) doc);
                            }

                            if (Options.opts.dlnPackagingBatches) {
                                addPackageBatchAssignment((DlnDoc) doc);
                            }
                        }

                        return null;
                    }), ignore -> Util.run(onSuccess), timeoutHandler(exceptionHandler));
    }

    @Override
    public AsyncHandle<Void> closeWorDoc(WorDoc doc, Runnable onSuccess, ExceptionHandler exceptionHandler) {
        // Unlike most wrappers here, the error callback is passed as is, so timeouts are not
        // converted into the booking-timeout message.
        return Async.run(() ->closeWorDoc(doc), onSuccess, exceptionHandler);
    }

    private void closeWorDoc(WorDoc doc) throws IOException {
        // Sets the production order status to closed through CloseWorDocPatch.
        patchRequest(doc.slApiPath(), new CloseWorDocPatch(), false);
    }

    @Override
    public void setItemActive(Item item) throws IOException {
        // The item code is placed in quotes in the path, e.g. code A1 gives "Items('A1')".
        patchRequest("Items('" + item.code + "')", ItemActivePatch, false);
    }

    private void updateFilmSerialDetails(Collection<WtrLine> c) throws IOException {
        // One request per serial, addressed by the serial's id; the first failure stops the
        // remaining patches.
        for(WtrLine l : c) {
            for(Serial s : l.serials) {
                FilmSerialPatch patchBody = new FilmSerialPatch();
                patchBody.Details = s.details;
                patchBody.U_tr_Breite = s.filmWidth;
                patchBody.U_tr_Laenge = s.filmLength;
                patchBody.U_tr_Hoehe = s.filmHeight;
                patchRequest("SerialNumberDetails("+s.id+")", patchBody, false);
            }
        }
    }

    /**
     * Runs after the delivery is already booked, which is why a failure is rethrown with a message
     * saying the document was booked but the groups were not stored.
     */
    private void addPackageGroups(DlnDoc doc) throws IOException {
        DlnPackingSlip ps = doc.packingSlip;
        // Only groups that at least one package refers to are posted. Example: groups 1 and 2 with
        // every package in group 1 gives a single post for group 1.
        List<DlnPackageGroup> nestedGroups = Fn.filter(
                ps.packageGroups,
                packageGroup -> Fn.exists(ps.packages, p -> p.group == packageGroup.number));
        for (DlnPackageGroup group : nestedGroups) {
            SlDlnPackageGroup patchBody = new SlDlnPackageGroup();
            patchBody.U_DocEntry = doc.docId;
            patchBody.U_GroupNum = group.number;
            patchBody.U_MasterSSCC = group.sscc;
            patchBody.U_Length = group.length;
            patchBody.U_Width = group.width;
            patchBody.U_Height = group.height;

            try {
                post("U_CWMS_PACK_GROUPS", patchBody, null,
                        res -> {
                            checkStatus(res);
                            return null;
                        });
            } catch (IOException e) {
                // The original exception is kept as the cause.
                throw new IOException(App.app.getString(R.string.error_dln_booked_but_not_pack_groups), e);
            }
        }
    }

    private void addPackageBatchAssignment(de.cyletix.wms.models.dln.DlnDoc doc) throws IOException {
        // All rows are built first, one per line of every package, and posted afterwards one
        // request each.
        List<SlDlnPackageBsn> bsns = new ArrayList<>();
        for (de.cyletix.wms.models.dln.DlnPackage package_ : doc.packingSlip.packages) {

            for (de.cyletix.wms.models.dln.DlnPackageLine line : package_.lines) {
                SlDlnPackageBsn patchBody = new SlDlnPackageBsn();
                patchBody.U_DocEntry = doc.docId;
                // A dlnLineIndex of -1 leaves U_LineNum unset.
                if (line.dlnLineIndex != -1){
                    patchBody.U_LineNum = line.dlnLineIndex;
                }
                patchBody.U_PackageNum = package_.number;
                patchBody.U_ItemCode = line.item.code;
                // A line without a unit is sent with -1 as its unit entry.
                patchBody.U_UomEntry = line.unit==null? -1 : line.unit.id;
                patchBody.U_BatchNumber = line.batchNumber;
                patchBody.U_SerialNumber = line.serialNumber;
                patchBody.U_Quantity = line.quantity;
                bsns.add(patchBody);
            }
        }
        for (SlDlnPackageBsn patchBody : bsns) {
            // The first failing post stops the rest; rows already posted stay stored, and the
            // error message states that the delivery was booked but the assignments were not.
            try {
                post("U_CWMS_PACK_BSN", patchBody, null,
                        res -> {
                            checkStatus(res);
                            return null;
                        });
            } catch (IOException e) {
                throw new IOException(App.app.getString(R.string.error_dln_booked_but_not_pack_bsn), e);
            }
        }
    }

    private Collection<WorDoc> getWorDocsToClose(Collection<IgnLine> lines) {
        // The set removes duplicates when several lines point to the same production order, so
        // each order is closed once; this depends on WorDoc's equality.
        Set<WorDoc> hs = new HashSet<>();
        for(IgnLine line : lines) {
            // Only lines that have a base line and are flagged closeBaseDoc take part; the base
            // document is cast to WorDoc.
            if (line.baseLine != null && line.closeBaseDoc) {
                hs.add((WorDoc)line.baseLine.document);
            }
        }
        return new ArrayList<>(hs);
    }

    private SlOutputDoc slDocument(Document doc, Collection<? extends Line<?>> lines, Collection<TextLine> spLines, Attachments2 att) throws IOException {
        // Maps the document header to the request body; due and required dates are set only when
        // present.
        SlOutputDoc body = new SlOutputDoc();
        body.DocObjectCode = doc.sapObjId();
        body.DocNum = doc.docNum;
        body.DocDate = doc.date;
        if(doc.dueDate!=null) body.DocDueDate = doc.dueDate;
        if(doc.requiredDate!=null) body.RequriedDate = doc.requiredDate;
        body.PaymentGroupCode = doc.priceList;

        // Only the CARBON profile sends the linked order entry, and only for IgnDoc.
        if(Profile.prof == Profile.CARBON && doc instanceof IgnDoc) {
            body.U_CMP_RDRDocEntry = ((IgnDoc)doc).carbonRdrDocId;
        }

        // IgnDoc and IgeDoc never get a CardCode; other documents get null when no business
        // partner is set.
        if(!(doc instanceof IgnDoc) && !(doc instanceof IgeDoc)) {
            BusinessPartner bp = doc.businessPartner;
            body.CardCode = bp == null ? null : bp.code;
        }

        // Under WOOL the foreign document number goes into a user field instead of NumAtCard; in
        // both cases it passes through Str.ifEmpty with null as the fallback.
        if(Profile.prof==Profile.WOOL) {
            body.U_ANG_LSNR = Str.ifEmpty(doc.foreignDocNum, null);
        } else {
            body.NumAtCard = Str.ifEmpty(doc.foreignDocNum, null);
        }

        body.Reference2 = Str.ifEmpty(doc.reference, null);
        body.Comments = Str.ifEmpty(doc.comments, null);
        // WTRs don't set the document owner
        if(!(doc instanceof WtrDoc) && doc.employeeId != -1) {
            body.DocumentsOwner = doc.employeeId;
        }

        if(Profile.prof==Profile.ACRE) {
            body.U_Request_ID = doc.acreBopRequestNumber;
            body.U_TruckID = doc.acreTruckPlateNumber;
            body.U_WHR = doc.acreWhsReceiptNo;
            body.U_DNNO = doc.acreDeliveryNo;
            body.U_MINUS_TYPE = doc.acreIgeType;
            body.U_PLUS_TYPE = doc.acreIgnType;
            // Without a stored login the user field is sent as "(unknown)".
            Login login = RuntimeStorage.get().getLogin();
            body.U_CWMS_User = login ==null? "(unknown)" : login.userId;
        }

        // A zero total weight is not sent.
        if (Profile.prof==Profile.POOL && doc.poolTotalWeight != 0) {
            body.U_WL_Versandgewicht = doc.poolTotalWeight;
        }

        if (Str.nonempty(doc.ppcUser)) {
            body.U_PPC_User = doc.ppcUser;
        }


        // Each line goes through slLine, which may also create serial records in the backend for
        // release-only items before the document is posted.
        body.setLines(doc, Fn.map(lines, this::slLine));

        // allow negative quantities in BIN location when the option is enabled
        if(Options.opts.negativeBinLocationAllowed) {
            if(body.DocumentLines != null) {
                for (SlOutputLine l : body.DocumentLines) {
                    if(l.DocumentLinesBinAllocations != null) {
                        for (SlLineLocation ll : l.DocumentLinesBinAllocations) {
                            ll.AllowNegativeQuantity = "tYES";
                        }
                    }
                }
            }
        }

        if(doc instanceof WtrDoc) {
            body.U_PPC_WORDocId = ((WtrDoc)doc).ppcDocId;
        }

        // Null when no attachment record was uploaded beforehand.
        body.AttachmentEntry = att != null ? att.AbsoluteEntry : null;

        // Special lines are set only when the collection is non-null and non-empty.
        if (spLines != null && !spLines.isEmpty()) {
            body.DocumentSpecialLines = Fn.map(spLines, SlSpecialLine::new);
        }

        if(doc instanceof DlnDoc) {
            DlnDoc dlnDoc = (DlnDoc) doc;
            // Every delivery sends its packages; createDocument later reads the measured weights
            // from the returned DocumentPackages.
            body.DocumentPackages = Fn.map(dlnDoc.packingSlip.packages, SlDlnPackage::new);
        }

        // Document-level expenses are set only when the list is non-empty.
        if(!doc.additionalExpenses.isEmpty()) {
            body.DocumentAdditionalExpenses = Fn.map(doc.additionalExpenses, SlDocAdditionalExpense::new);
        }

        return body;
    }

    private SlOutputLine slLine(Line<?> line) throws IOException {
        // With a base line, the line refers to the base document and line instead of naming an
        // item; without one, the item code and name are sent.
        Line<?> baseLine = line.baseLine;
        SlOutputLine sl = new SlOutputLine();

        if(baseLine != null) {
            Document baseDoc = baseLine.document;
            sl.BaseType = baseDoc.sapObjId();
            sl.BaseEntry = baseDoc.docId;
            // A base lineId of -1 leaves BaseLine unset.
            if(baseLine.lineId!=-1) sl.BaseLine = baseLine.lineId;
        } else {
            sl.ItemCode = line.item.code;
            sl.ItemDescription = line.itemName;
        }

        // Without a unit the quantity is sent as is. With a unit the backend supports, the
        // quantity is converted into the base line's unit when the two units differ, so the unit
        // entry matches the referenced line; otherwise the line's own quantity and unit entry are
        // sent. When units are not supported, the stock quantity is sent and no unit entry is set.
        if(line.unit == null) {
            sl.Quantity = line.getQuantity();
        } else {
            if (line.supportsUnitsInSbo()) {
                if(baseLine != null && !line.unit.equals(baseLine.unit)) {
                    // the line's unit differs from the base line's unit: send the quantity in the base line's unit
                    sl.Quantity = Unit.convert(line.getQuantity(), line.unit, baseLine.unit);
                    sl.UoMEntry = baseLine.unit.id;
                } else {
                    // send quantity and unit id of the line as they are
                    sl.Quantity = line.getQuantity();
                    sl.UoMEntry = line.unit.id;
                }
            } else { // When unit doesn't support units in SBO we have to send quantity in the base unit.
                sl.Quantity = line.getStockQuantity();
            }
        }

        // Transfers send the destination as WarehouseCode and the source as FromWarehouseCode.
        // Example: warehouse A with warehouseTo B gives FromWarehouseCode A and WarehouseCode B;
        // without warehouseTo, A is WarehouseCode and FromWarehouseCode stays null.
        sl.WarehouseCode = line.warehouseTo != null ? line.warehouseTo.code : line.warehouse.code;
        sl.FromWarehouseCode = line.warehouseTo != null ? line.warehouse.code : null ;

        if(Profile.prof == Profile.BIOSEC)
            sl.setBioSecLineFields(line);
        if(Profile.prof == Profile.ACRE)
            sl.setAcreLineFields(line);
        // HSB sends the label check as "Y" or "N" only when it was set.
        if (Profile.prof == Profile.HSB && line.hsbLabelCheck != null) {
            sl.U_CMP_labelCheck = line.hsbLabelCheck ? "Y" : "N";
        }

        // Discarded lines are sent as reject transactions together with their discard reason.
        if(line.discarded) {
            sl.TransactionType = SlWorTransType.botrntReject;
            sl.U_PPC_DiscardReason = line.discardReason;
        }
        if (line instanceof IgeLine) {
            IgeLine igeLine = (IgeLine) line;
            if (igeLine.timeType != null) {
                sl.U_PPC_TimeType = igeLine.timeType.name();
            }
        }

        boolean isWtr = line instanceof WtrLine;

        // The list is attached to the line before it is filled, so every allocation added later
        // ends up in the line. Transfer lines use StockTransferLinesBinAllocations, other lines
        // DocumentLinesBinAllocations.
        List<SlLineLocation> binAllocations = new ArrayList<>();
        if(line.useLocations() || line.useLocationsTo()) {
            if(isWtr) {
                sl.StockTransferLinesBinAllocations = binAllocations;
            } else {
                sl.DocumentLinesBinAllocations = binAllocations;
            }
        }

        // A line without an item returns here with the empty allocation list and no batches,
        // serials or expenses.
        if(line.item == null) {
            return sl;
        }

        if(line.useBatches()) {
            sl.BatchNumbers = new ArrayList<>(line.batches.size());
            // batchLine counts only the batches actually added, so allocation indexes match
            // positions in BatchNumbers. Example: batches with assigned quantities 0, 5 and 3 give
            // BatchNumbers of two entries, with allocations for the 5 at index 0 and for the 3 at
            // index 1.
            int batchLine = 0;
            for(Batch batch : line.batches) {
                if(batch.getAssignedQuantity() == 0) continue;
                sl.BatchNumbers.add(new SlLineBatch(batch));

                if(batch.locations.size()>0) {
                    // Source allocations get false on transfer lines and null elsewhere;
                    // destination allocations always get true.
                    Boolean restocking = isWtr ? false : null;
                    final int idx = batchLine;
                    binAllocations.addAll(Fn.map(batch.locations, it -> new SlLineLocation(it, idx, restocking)));
                }
                if(batch.locationsTo.size()>0) {
                    final int idx = batchLine;
                    binAllocations.addAll(Fn.map(batch.locationsTo, it -> new SlLineLocation(it, idx, true)));
                }
                batchLine++;
            }
        } else if(line.useSerials()) {
            // Release-only items first get their serial numbers written into blank serial records.
            if(needsSerialGeneration(line))
                generateSerialNumbers(line);

            sl.SerialNumbers = new ArrayList<>(line.serials.size());
            int serialLine = 0;
            for(Serial serial : line.serials) {
                // With serial picking, unpicked serials are skipped without advancing serialLine,
                // which keeps the allocation index aligned with SerialNumbers.
                if (line.useSerialPicking() && !serial.isPicked) {
                    continue;
                }
                sl.SerialNumbers.add(new SlLineSerial(serial));
                if(serial.location!=null) {
                    Boolean restocking = isWtr ? false : null;
                    SlLineLocation bin = new SlLineLocation(serial.location, serialLine, restocking);
                    // Each serial allocation moves exactly one unit.
                    bin.Quantity = 1.0;
                    binAllocations.add(bin);
                }
                if(serial.locationTo!=null) {
                    SlLineLocation bin = new SlLineLocation(serial.locationTo, serialLine, true);
                    bin.Quantity = 1.0;
                    binAllocations.add(bin);
                }
                serialLine++;
            }
        } else if(line.generateEmptySerials()) {
            // generate one anonymous serial number per unit of the assigned quantity
            // and put each of them into its bin location
            sl.SerialNumbers = new ArrayList<>((int)line.getStockQuantity());
            int idx = 0;
            for(Location l : line.locations) {
                double qty = l.getAssignedStockQuantity();
                for(int i = 0; i < qty; i++) {
                    SlLineSerial sn = new SlLineSerial();
                    sl.SerialNumbers.add(sn);
                    sn.Quantity = 1.0;
                    SlLineLocation sll = new SlLineLocation();
                    binAllocations.add(sll);
                    sll.BinAbsEntry = l.id;
                    sll.SerialAndBatchNumbersBaseLine = idx;
                    sll.Quantity = 1.0;
                    idx++;
                }
            }
        } else {
            // Plain lines send their source and destination allocations without any batch or
            // serial index.
            Boolean restocking = isWtr ? false : null;
            binAllocations.addAll(Fn.map(line.locations, it -> new SlLineLocation(it, null, restocking)));
            binAllocations.addAll(Fn.map(line.locationsTo, it -> new SlLineLocation(it, null, true)));
        }

        if(!line.additionalExpenses.isEmpty()) {
            sl.DocumentLineAdditionalExpenses = Fn.map(line.additionalExpenses, SlLineAdditionalExpense::new);
        }

        return sl;
    }

    private boolean needsSerialGeneration(Line<?> line) {
        // Generation is needed only when the item is managed release-only and the line is a
        // release transaction.
        return line.item.bsnMethod() == BatchOrSerialMethod.ReleaseOnly &&
                line.isReleaseTransaction();
    }

    private void generateSerialNumbers(Line<?> line) throws IOException {
        // Collects the line's serial numbers that do not yet exist for the item; each check is one
        // request.
        List<String> nonExisting = Fn.mapAndFilter(line.serials, it ->
                serialExists(line.item.code, it.serialNumber) ?
                        null : it.serialNumber);

        if(nonExisting.isEmpty()) return;

        List<SlSerial> blanks = getBlankSerials(line.item.code);
        // The count is checked before any update, so a shortage changes nothing. Example: three
        // new numbers but only two blank entries gives an IOException and no patch.
        if(blanks.size() < nonExisting.size()) {
            throw new IOException("Not enough blank serial number entries.");
        }

        // put the new numbers in the blank entries
        for(String nr : nonExisting) {
            // Blanks are used in the order the query returned them, each one only once.
            SlSerial serial = blanks.get(0);
            blanks.remove(0);
            serial.SerialNumber = nr;
            updateSerial(serial);
        }
    }

    private boolean serialExists(String itemCode, String serialCode) throws IOException {
        // True when at least one record matches both the item code and the serial number.
        return get(
                req("SerialNumberDetails", SlSerial.class, and(eq("ItemCode", itemCode), eq("SerialNumber", serialCode))),
                ListResponse.Serials.class,
                it-> !it.value.isEmpty());
    }

    private List<SlSerial> getBlankSerials(String itemCode) throws IOException {
        // Blank entries are the item's serial records whose SerialNumber is null.
        return get(
                req("SerialNumberDetails", SlSerial.class, and(eq("ItemCode", itemCode), eq("SerialNumber", null))),
                ListResponse.Serials.class,
                it -> it.value);
    }

    private void updateSerial(SlSerial sn) throws IOException {
        // Patches only the number of the record addressed by its DocEntry.
        SerialPatch body = new SerialPatch();
        body.SerialNumber = sn.SerialNumber;
        patchRequest("SerialNumberDetails("+sn.DocEntry+")", body, false);
    }

    @Override
    public AsyncHandle<Void> updateIncDoc(final IncDoc doc, final Collection<IncLine> lines, Runnable onSuccess, ExceptionHandler exceptionHandler) {
        return Async.run(()-> {
            // The FOX profile builds the update body differently; both variants patch the same
            // document path.
            SlIncDoc req = Profile.prof == Profile.FOX ?
                    IncUtil.foxUpdate(doc, lines) :
                    IncUtil.regularUpdate(doc, lines);

            patchRequest(
                    doc.slApiPath(),
                    req,
                    true);
        }, onSuccess, timeoutHandler(exceptionHandler));
    }

    @Override
    public AsyncHandle<Void> updateIncDocWithTeams(IncDoc doc, Collection<IncLine> lines, Collection<IncLine> baseIncLines, Runnable onSuccess, ExceptionHandler exceptionHandler) {
        return Async.run(()-> {
            // Like updateIncDoc but builds the body from both the lines and the base lines.
            SlIncDoc req = IncUtil.regularUpdateWithTeams(doc, lines, baseIncLines);
            patchRequest(
                    doc.slApiPath(),
                    req,
                    true);
        }, onSuccess, timeoutHandler(exceptionHandler));
    }

    @Override
    public AsyncHandle<Void> updatePklDoc(final PklDoc doc, final Collection<PklLine> lines, Runnable onSuccess, ExceptionHandler exceptionHandler) {
        return Async.run(()-> {
            // The base documents are patched first and the pick list last, so a failing base patch
            // leaves the pick list unchanged. The base documents are patched in the map's key
            // order.
            Map<Document, SlOutputDoc> baseDocUpdatePatches = PklUtil.baseDocUpdates(doc, lines);
            SlPklDoc.WithLines patch = PklUtil.pklDocUpdate(lines);
            for(Document d : baseDocUpdatePatches.keySet()) {
                SlOutputDoc patchBody = baseDocUpdatePatches.get(d);
                patchRequest(
                        d.slApiPath(),
                        patchBody,
                        true);
            }
            patchRequest(
                    doc.slApiPath(),
                    patch,
                    true);
        }, onSuccess, timeoutHandler(exceptionHandler));
    }

    @Override
    public AsyncHandle<Boolean> updateReleasedAllocation(PklDoc doc, Collection<PklLine> lines, ResultHandler<Boolean> onSuccess, ExceptionHandler onError) {
        // The error callback is passed as is, without the timeout conversion.
        return Async.run(
                ()-> updateReleasedAllocation(doc, lines),
                onSuccess,
                onError);
    }

    /**
     * Returns null in every case; the success callback receives no value.
     */
    private Boolean updateReleasedAllocation(PklDoc doc, Collection<PklLine> lines) throws IOException {
        SlPklDoc.WithLines pklUpdate = new SlPklDoc.WithLines();
        pklUpdate.Absoluteentry = doc.docId;
        pklUpdate.PickListsLines = new ArrayList<>();

        for (PklLine line : lines) {
            // Only location-managed lines without batches or serials whose open quantity exceeds
            // the current quantity are sent. Example: open 10 and quantity 6 is sent; open 6 and
            // quantity 6 is not.
            if (line.openQuantity > line.getQuantity() &&
                    line.useLocations() &&
                    !line.useBatches() &&
                    !line.useSerials()) {
                SlPklLine patch = new SlPklLine();
                patch.AbsoluteEntry = doc.docId;
                patch.OrderRowID = line.baseLine.lineId;
                patch.OrderEntry = line.baseLine.document.docId;
                patch.LineNumber = line.lineId;
                patch.ReleasedQuantity = line.releasedQuantity;
                patch.PickStatus = "ps_Released";
                // The base object type is chosen first from the base document's type, then from
                // the base line's type, with a fixed value for everything else.
                if (line.baseLine.document instanceof InvDoc) {
                    patch.BaseObjectType = 13;
                } else if (line.baseLine instanceof WtqLine) {
                    patch.BaseObjectType = 1250000001;
                } else {
                    patch.BaseObjectType = 17;
                }

                // The allocation, serial and batch lists are sent empty rather than left unset.
                patch.DocumentLinesBinAllocations = new ArrayList<>();
                patch.SerialNumbers = new ArrayList<>();
                patch.BatchNumbers = new ArrayList<>();

                pklUpdate.PickListsLines.add(patch);
            }
        }

        SlPklDocs updateReleasedAllocationRequest = new SlPklDocs();
        updateReleasedAllocationRequest.PickList = pklUpdate;

        // When no line qualifies, no request is made.
        if (updateReleasedAllocationRequest.PickList.PickListsLines.isEmpty()) {
            return null;
        }
        post("PickListsService_UpdateReleasedAllocation", updateReleasedAllocationRequest, SlPklDoc.WithLines.class, res -> {
            checkStatus(res);
            return null;
        });

        return null;
    }

    @Override
    public AsyncHandle<Void> updatePpcDocStatus(
            StatusUpdate u,
            Runnable onSuccess,
            ExceptionHandler exceptionHandler) {
        // Uses the asynchronous post overload directly; a null onSuccess stays null instead of
        // being wrapped.
        return post(
                "U_PPC_WORSTATUS",
                new SlPpcWorStatus(u),
                null,
                res -> {
                    checkStatus(res);
                    return null;
                },
                onSuccess == null ? null : v -> onSuccess.run(),
                timeoutHandler(exceptionHandler));
    }

    @Override
    public AsyncHandle<Void> addPpcTaskResource(PpcTask task, Resource resource, Runnable onSuccess, ExceptionHandler exceptionHandler) {
        return Async.run(()->addPpcTaskResource(task, resource), onSuccess, exceptionHandler);
    }

    @Override
    public AsyncHandle<Void> changeOrAddPpcTaskResource(PpcTask task, Resource resource, Runnable onSuccess, ExceptionHandler exceptionHandler) {
        // First tries to change the existing resource line; only an error response with code
        // "-5002" falls back to adding a resource line, and any other error is rethrown.
        return Async.run(()-> {
                    try {
                        changePpcTaskResource(task, resource);
                    } catch(ErrorResponseException e) {
                        if(!e.getCode().equals("-5002")) throw  e;
                        addPpcTaskResource(task, resource);
                    }
        }, onSuccess, timeoutHandler(exceptionHandler));
    }

    private void changePpcTaskResource(PpcTask task, Resource resource) throws IOException {
        // Patches only the task's resource line, replacing its item number with the resource code.
        WorDocResourcePatch.Line line = new WorDocResourcePatch.Line();
        line.LineNumber = task.resourceLine.lineId;
        line.ItemNo = resource.code;
        WorDocResourcePatch body = new WorDocResourcePatch();
        body.ProductionOrderLines = Collections.singletonList(line);
        patchRequest(task.slApiPath(), body, false);
    }

    public void addPpcTaskResource(PpcTask task, Resource resource) throws IOException {
        WorDocResourcePatch body = new WorDocResourcePatch();
        // Lists every existing task line by number only, then adds one new resource line with a
        // planned quantity of 0.1, linked to the task's stage when there is one.
        body.ProductionOrderLines = Fn.map(
                task.lines,
                t -> {
                    WorDocResourcePatch.Line l = new WorDocResourcePatch.Line();
                    l.LineNumber= t.lineId;
                    return l;
                });
        WorDocResourcePatch.Line line = new WorDocResourcePatch.Line();
        line.ItemType = "pit_Resource";
        line.ItemNo = resource.code;
        line.PlannedQuantity= 0.1;
        if(task.stage != null)
            line.StageID = task.stage.localId;
        body.ProductionOrderLines.add(line);
        patchRequest(task.slApiPath(), body, false);
    }

    @Override
    public AsyncHandle<Void> changePpcDocQuantity(
            PpcDoc ppcDoc,
            double qty,
            Runnable onSuccess,
            ExceptionHandler exceptionHandler) {
        WorDocQuantityPatch body = new WorDocQuantityPatch();
        body.PlannedQuantity = qty;
        // Patches the planned quantity of the whole production document.
        return patchRequest(ppcDoc.slApiPath(), body, false, onSuccess, timeoutHandler(exceptionHandler));
    }

    @Override
    public AsyncHandle<Void> changePpcLineQuantity(
            PpcDoc ppcDoc,
            int lineId,
            double qty,
            Runnable onSuccess,
            ExceptionHandler exceptionHandler) {
        WorLineQuantityPatch body = new WorLineQuantityPatch();
        // Patches the planned quantity of one production line, given by its line number.
        WorLineQuantityPatch.Line line = new WorLineQuantityPatch.Line();
        line.LineNumber = lineId;
        line.PlannedQuantity = qty;
        body.ProductionOrderLines = Collections.singletonList(line);
        return patchRequest(ppcDoc.slApiPath(), body, false, onSuccess, timeoutHandler(exceptionHandler));
    }

    @Override
    public AsyncHandle<Void> sendPpcParam(
            int employeeId,
            String userInfo,
            String resource,
            int worDocEntry,
            int rdrDocEntry,
            String paramId,
            String paramValue,
            Runnable onSuccess,
            ExceptionHandler exceptionHandler) {
        SlPpcParamInput i = new SlPpcParamInput();
        // The timestamp is taken when the request is built, not when it is sent.
        synchronized (PPCTsFormat) {
            i.U_Timestamp = PPCTsFormat.format(new Date());
        }
        i.U_EmployeeId = employeeId;
        i.U_UserInfo =  userInfo;
        i.U_Resource = resource;
        i.U_WORDocEntry = worDocEntry;
        i.U_RDRDocEntry = rdrDocEntry;
        i.U_ParamId = paramId;
        i.U_ParamValue = paramValue;

        return post(
                "U_PPC_PARAM_INPUTS",
                i,
                null,
                res -> {
                    checkStatus(res);
                    return null;
                },
                onSuccess == null ? null : v -> onSuccess.run(),
                timeoutHandler(exceptionHandler));
    }

    @Override
    public AsyncHandle<Void> updatePpcStageCompletedQty(
            PpcTask task,
            int stageId,
            double completedQty,
            double discardedQty,
            String employeeInfo,
            String discardInfo,
            Runnable onSuccess,
            ExceptionHandler exceptionHandler) {
        // Merges the new user and discard info into the stage's stored values before patching; the
        // error callback is passed without the timeout conversion.
        String ui = getUpdatedPpcUserInfo(task.stage.userInfo, employeeInfo);
        String di = getUpdatedPpcDiscardInfo(task.stage.discardInfo, discardInfo);
        return patchRequest(
                task.slApiPath(),
                new PpcStageQuantityPatch(stageId, completedQty, discardedQty, ui, di),
                false,
                onSuccess,
                exceptionHandler);
    }

    /**
     * Entries are separated by exactly ", ". Example: existing "A, B" with new "B" is returned
     * unchanged, while new "C" gives "A, B, C". An empty new value keeps the existing one.
     */
    private static String getUpdatedPpcUserInfo(String existing, String newInfo) {
        if(Str.empty(newInfo)) return existing;
        if(Str.empty(existing)) return newInfo;
        List<String> names = List.of(existing.split(", "));
        if(names.contains(newInfo)) return existing;
        return existing + ", " + newInfo;
    }

    private static String getUpdatedPpcDiscardInfo(String existing, String newInfo) {
        // Returns null for every profile but DOPA. Entries are appended without removing
        // duplicates, so existing "x" with new "x" gives "x, x".
        if(Profile.prof != Profile.DOPA) return null;
        if(Str.empty(newInfo)) return existing;
        if(Str.empty(existing)) return newInfo;
        return existing + ", " + newInfo;
    }

    @Override
    public AsyncHandle<Void> closePpcTask(
            PpcTask task,
            boolean lastTaskInDoc,
            Runnable onSuccess,
            ExceptionHandler exceptionHandler) {
        return Async.run(
                ()-> {
                    // Without a stage the task itself is closed as a production order. With a
                    // stage, the stage is closed, and the order is closed too only when this is
                    // both the last task in the document and the last stage.
                    if(task.stage == null) {
                        // if no stage exists, we close the WOR Doc itself instead
                        closeWorDoc(task);
                    } else {
                        closePpcDocStage(task, task.stage.localId);
                        if(!lastTaskInDoc || !task.isLastStage) return;
                        closeWorDoc(task);
                    }
                },
                onSuccess,
                timeoutHandler(exceptionHandler));
    }

    private void closePpcDocStage(PpcDoc ppcDoc, int stageId) throws IOException {
        // Closes one stage by setting its closed flag, addressed by stage ID inside the document's
        // path.
        patchRequest(ppcDoc.slApiPath(), new ClosePpcDocStagePatch(stageId), false);
    }

    @Override
    public AsyncHandle<Void> changeSerialNumber(
            int serialEntry,
            String serialNumber,
            String mfrNumber,
            String lotNumber,
            String details,
            String filmWidth,
            String filmLength,
            String filmHeight,
            Runnable onSuccess,
            ExceptionHandler exceptionHandler) {
        // Patches the serial record given by its entry with the numbers, details and the three
        // film fields.
        ChangeSerialPatch body = new ChangeSerialPatch();
        body.SerialNumber = serialNumber;
        body.MfrSerialNo = mfrNumber;
        body.LotNumber = lotNumber;
        body.Details = details;
        body.U_tr_Breite = filmWidth;
        body.U_tr_Laenge = filmLength;
        body.U_tr_Hoehe = filmHeight;
        return patchRequest("SerialNumberDetails("+serialEntry+")", body, false, onSuccess, timeoutHandler(exceptionHandler));
    }

    @Override
    public AsyncHandle<Void> changeBatchNumber(
            int batchEntry,
            String details,
            Runnable onSuccess,
            ExceptionHandler exceptionHandler) {
        // Patches only the details of the batch record given by its entry.
        ChangeBatchPatch body = new ChangeBatchPatch();
        body.Details = details;
        return patchRequest("BatchNumberDetails("+batchEntry+")", body, false, onSuccess, timeoutHandler(exceptionHandler));
    }

    private static ExceptionHandler timeoutHandler(ExceptionHandler handler) {
        // A null handler stays null. A SocketTimeoutException is wrapped in an IOException with
        // the booking-timeout message, keeping the original as its cause; all other errors pass
        // through unchanged.
        if(handler == null) return null;
        return e-> {
            if(e instanceof SocketTimeoutException) {
                handler.run(new IOException(App.app.getString(R.string.error_booking_timeout), e));
            } else {
                handler.run(e);
            }
        };
    }

    /**
     * Constant body for setItemActive: not frozen, valid, with both validity dates left null.
     */
    private static class ItemActivePatch implements RequestBody {
        private final String Frozen = "N";
        private final String Valid = "Y";
        private final String ValidFrom = null;
        private final String ValidTo = null;
    }

    private static class SerialPatch implements RequestBody {
        String SerialNumber;
    }

    private static class ChangeSerialPatch implements RequestBody {
        public String Details;
        public String LotNumber;
        public String SerialNumber;
        public String MfrSerialNo;
        public String U_tr_Breite;
        public String U_tr_Laenge;
        public String U_tr_Hoehe;
    }

    private static class ChangeBatchPatch implements RequestBody {
        String Details;
    }

    private static class FilmSerialPatch implements RequestBody {
        String Details;
        String U_tr_Breite;
        String U_tr_Laenge;
        String U_tr_Hoehe;
    }

    private static class WorDocQuantityPatch implements RequestBody {
        Double PlannedQuantity;
    }

    /**
     * Patch body for one production line's planned quantity; createDocument's callers do not use
     * it, only changePpcLineQuantity.
     */
    private static class WorLineQuantityPatch implements RequestBody {
        List<Line> ProductionOrderLines;

        private static class Line implements Model {
            Integer LineNumber;
            Double PlannedQuantity;
        }
    }

    /**
     * Serves both the change path, which sets only LineNumber and ItemNo, and the add path, which
     * also sets ItemType, PlannedQuantity and StageID on the new line.
     */
    private static class WorDocResourcePatch implements RequestBody {
        List<Line> ProductionOrderLines;

        private static class Line implements Model {
            String ItemNo;
            String ItemType;
            Integer LineNumber;
            Double PlannedQuantity;
            Integer StageID;
        }
    }

    /**
     * Patch body for one stage's completed and discarded quantities and its user and discard info;
     * discardInfo is null outside the DOPA profile.
     */
    private static class PpcStageQuantityPatch implements RequestBody {
        List<Stage> ProductionOrdersStages;

        PpcStageQuantityPatch(int stageId, double completedQuantity, double discardedQty, String userInfo, String discardInfo) {
            Stage s = new Stage();
            s.StageID = stageId;
            s.U_PPC_CompletedQty = completedQuantity;
            s.U_PPC_DiscardedQty = discardedQty;
            s.U_PPC_User = userInfo;
            s.U_PPC_DiscardInfo = discardInfo;
            ProductionOrdersStages = Collections.singletonList(s);
        }

        private static class Stage implements Model {
            int StageID;
            double U_PPC_CompletedQty;
            Double U_PPC_DiscardedQty;
            String U_PPC_User;
            String U_PPC_DiscardInfo;
        }
    }

    /**
     * Closes one stage by setting its U_PPC_Closed user field to "Y".
     */
    private static class ClosePpcDocStagePatch implements RequestBody {
        List<Stage> ProductionOrdersStages;

        ClosePpcDocStagePatch(int stageId) {
            Stage s = new Stage();
            s.StageID = stageId;
            s.U_PPC_Closed = "Y";
            ProductionOrdersStages = Collections.singletonList(s);
        }

        private static class Stage implements Model {
            int StageID;
            String U_PPC_Closed;
        }
    }

    /**
     * Constant body that sets a production order's status to closed.
     */
    private static class CloseWorDocPatch implements RequestBody {
        private final String ProductionOrderStatus = "boposClosed";
    }
}
