/*
 * Declares the reads a warehouse client needs: master data, stock, open documents of many types,
 * picking, production and planning data. Most reads come as an asynchronous form that returns an
 * AsyncHandle and reports through a ResultHandler or ExceptionHandler, and some also come as a
 * blocking form that throws IOException. The default methods build on the B1Cache from getCache()
 * for warehouses, locations, units and PPC resources. Several document lists are fetched raw, have
 * their warehouses loaded, then are narrowed by the warehouse option. Many PPC reads are handed to
 * B1IO.getSlInputClient(), and many optional reads throw UnsupportedOperationException unless
 * overridden.
 */
package de.cyletix.wms.io;

import android.graphics.drawable.Drawable;

import de.cyletix.wms.io.sl.models.wtr.SlWtrDoc;
import de.cyletix.wms.models.acre.AcreDamageType;
import de.cyletix.wms.models.base.AttachmentsMetadata;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.HasAttachments;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.ItemPrice;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.PackageType;
import de.cyletix.wms.models.base.PriceList;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.ResourceGroup;
import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.cheese.evts.Event;
import de.cyletix.wms.models.cheese.form.FormQuantity;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.models.cheese.plan.PlanQuantity;
import de.cyletix.wms.models.cheese.rcp.RcpDoc;
import de.cyletix.wms.models.cheese.rcp.RcpLine;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.inc.IncCounters;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.inv.InvLine;
import de.cyletix.wms.models.itt.IttDoc;
import de.cyletix.wms.models.itt.IttLine;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.mtpn.MTObject;
import de.cyletix.wms.models.mtpn.Task;
import de.cyletix.wms.models.mtpn.TaskLine;
import de.cyletix.wms.models.mtpn.TaskType;
import de.cyletix.wms.models.pch.PchDoc;
import de.cyletix.wms.models.pch.PchLine;
import de.cyletix.wms.models.pdn.PdnDoc;
import de.cyletix.wms.models.pdn.PdnLine;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.por.AcreShortCode;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.ButtonConfig;
import de.cyletix.wms.models.ppc.NextDocResponse;
import de.cyletix.wms.models.ppc.ParamConfig;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcLine;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StatusUpdate;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.prr.PrrDoc;
import de.cyletix.wms.models.prr.PrrLine;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.rrr.RrrDoc;
import de.cyletix.wms.models.rrr.RrrLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.async.RunnableWithResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The interface for input operations like master data or open documents.
 */
public interface B1InputClient {

	/**
	 * Starts loading the client's data in the background; forceReload is passed by the caller, and
	 * progressCallback and exceptionHandler go to the implementation, which decides when each is
	 * invoked.
	 */
	AsyncHandle<Void> initialize(boolean forceReload, Runnable progressCallback,
	                             ExceptionHandler exceptionHandler);

	/**
	 * Looks up barcode records for a scanned string; the result is a list because one scanned
	 * value may match several records.
	 */
	AsyncHandle<List<Barcode>> getBarcodes(String barcode, ResultHandler<List<Barcode>> handler,
	                                       ExceptionHandler exceptionHandler);

	/**
	 * The cache returned here is the shared state behind the default methods below: warehouses,
	 * locations by code, barcode and warehouse, unit lists and PPC resources. The defaults call
	 * getCache() on each use rather than keeping their own copy, so whatever instance this returns
	 * is the one they read and fill.
	 */
	B1Cache getCache();

	/**
	 * Returns the cache's list field itself, not a copy, so a caller that modifies the list
	 * changes what later calls see.
	 */
	default List<Warehouse> getWarehouses() {
		return getCache().activeWarehouses;
	}

	/**
	 * Delegates the code lookup to the cache; what an unknown code yields is decided there.
	 */
	default Warehouse getWarehouse(String warehouseCode) {
		return getCache().getWarehouse(warehouseCode);
	}

	/**
	 * Fetches one business partner by card code asynchronously; the partner or the failure arrives
	 * through the handlers, not as a return value.
	 */
	AsyncHandle<BusinessPartner> getBusinessPartner(String cardCode, ResultHandler<BusinessPartner> handler,
	                                                ExceptionHandler exceptionHandler);

	AsyncHandle<Item> getItem(String itemCode, ResultHandler<Item> handler, ExceptionHandler exceptionHandler);

	/**
	 * Picks a cache by filter and runs the load through Async.run, passing a lookup and a store
	 * callback for the cache entry alongside the loader. With All, every unit of the item's unit
	 * group is loaded and the entry is keyed by unitGroupId, so items sharing a group share it.
	 * With Purchase or Sales the group's units are narrowed to the item's allowed ids and keyed by
	 * item code, because two items in one group can allow different units.
	 */
	default AsyncHandle<List<Unit>> getUnits(Item item, UnitFilter filter, ResultHandler<List<Unit>> handler,
	                                         ExceptionHandler exceptionHandler) {
		B1Cache cache = getCache();

		// Reference comparison is enough for enum constants; a null filter matches none of the
		// branches and lands in the exception below.
		if (filter == UnitFilter.All) {
			return Async.run(() -> getUnits(item.unitGroupId),
					() -> cache.unitsByGroup.get(item.unitGroupId),
					units -> cache.unitsByGroup.put(item.unitGroupId, units),
					handler, exceptionHandler);
		}

		Map<String, List<Unit>> unitCache;
		if (filter == UnitFilter.Purchase) {
			unitCache = cache.itemPurchaseUnits;
		} else if (filter == UnitFilter.Sales) {
			unitCache = cache.itemSalesUnits;
		} else {
			// Thrown on the caller's thread before any Async.run call, so this failure never
			// reaches exceptionHandler; a null filter gives the message "Unknown unit
			// filter:null".
			throw new IllegalArgumentException("Unknown unit filter:" + filter);
		}

		// Both blocking calls run inside the background lambda, so an IOException from either is
		// raised there rather than in the caller. Example: a group with units 1, 2 and 3 and
		// allowed ids [1, 3] gives units 1 and 3, stored under the item code.
		return Async.run(() -> {
					List<Unit> units = getUnits(item.unitGroupId);
					List<Integer> allowedUnitIds = getItemUnitIds(item, filter);
					// List.contains is a linear scan per unit, so the cost is units times allowed
					// ids; this is small for typical unit groups.
					return Fn.filter(units, u -> allowedUnitIds.contains(u.id));
				}, () -> unitCache.get(item.code),
				units -> unitCache.put(item.code, units),
				handler, exceptionHandler);
	}

	/**
	 * Blocking read used by the default getUnits in both of its branches, always from inside the
	 * background lambda.
	 */
	List<Unit> getUnits(int unitGroupId) throws IOException;

	/**
	 * Reached from the default getUnits only with Purchase or Sales; the returned ids are compared
	 * against Unit.id, so they must use the same id space as getUnits(int).
	 */
	List<Integer> getItemUnitIds(Item item, UnitFilter filter) throws IOException;

	/**
	 * Stock of one item in one warehouse, delivered asynchronously.
	 */
	AsyncHandle<ItemStock> getItemStock(Item item, Warehouse warehouse, ResultHandler<ItemStock> handler,
	                                    ExceptionHandler exceptionHandler);

	/**
	 * The three list overloads differ only in scope: item filter alone, narrowed to a warehouse,
	 * or narrowed to a location.
	 */
	AsyncHandle<List<ItemStock>> getItemStock(ItemFilter itemFilter, ResultHandler<List<ItemStock>> handler,
	                                          ExceptionHandler exceptionHandler);

	AsyncHandle<List<ItemStock>> getItemStock(ItemFilter itemFilter, Warehouse warehouse,
	                                          ResultHandler<List<ItemStock>> handler, ExceptionHandler exceptionHandler);

	AsyncHandle<List<ItemStock>> getItemStock(ItemFilter itemFilter, Location location,
	                                          ResultHandler<List<ItemStock>> handler, ExceptionHandler exceptionHandler);

	/**
	 * Blocking price lookup; documentType is an int code passed through unchanged to the
	 * implementation.
	 */
	ItemPrice getItemPrice(Item item, int documentType) throws IOException;

	/**
	 * The default throws directly from this call, before any AsyncHandle exists, so a caller on a
	 * client that does not override it gets the exception synchronously and exceptionHandler is
	 * never invoked; the same holds for every other default here that throws
	 * UnsupportedOperationException.
	 */
	default AsyncHandle<Drawable> getItemImageThumbnail(String itemCode, ResultHandler<Drawable> handler,
	                                                    ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<File> getItemImageOnDisk(String itemCode, ResultHandler<File> handler,
	                                             ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the cache's own list field, not a copy.
	 */
	default List<Location> getLocations() {
		return getCache().locationList;
	}

	/**
	 * Map.get yields null for a warehouse code with no entry, so callers can receive null here
	 * instead of an empty list; a null warehouse fails on warehouse.code.
	 */
	default List<Location> getLocations(Warehouse warehouse) {
		return getCache().locationsByWarehouse.get(warehouse.code);
	}

	default Location getLocation(String locationCode) {
		// Both maps are looked up before Util.ifNull chooses between the code match and the
		// barcode match. A scanned location barcode can therefore resolve through the second map
		// when it is not also a location code.
		return Util.ifNull(getCache().locationsByCode.get(locationCode), getCache().locationsByBarCode.get(locationCode));
	}

	/**
	 * The first overload gives one item's stock at one location; the next two list every stock
	 * record for a location code, the last narrowed to a warehouse.
	 */
	AsyncHandle<LocationStock> getLocationStock(String itemCode, Location location,
	                                            ResultHandler<LocationStock> handler, ExceptionHandler exceptionHandler);

	AsyncHandle<List<LocationStock>> getLocationStock(String locationCode, ResultHandler<List<LocationStock>> handler,
	                                                  ExceptionHandler exceptionHandler);

	AsyncHandle<List<LocationStock>> getLocationStock(String locationCode, Warehouse warehouse,
	                                                  ResultHandler<List<LocationStock>> handler,
	                                                  ExceptionHandler exceptionHandler);

	/**
	 * Batch stock for a batch number, in three scopes: anywhere, in one warehouse, or at one
	 * location.
	 */
	AsyncHandle<List<BatchStock>> getBatchStock(String batchNumber, ResultHandler<List<BatchStock>> handler,
	                                            ExceptionHandler exceptionHandler);

	AsyncHandle<List<BatchStock>> getBatchStock(String batchNumber, Warehouse warehouse,
	                                            ResultHandler<List<BatchStock>> handler,
	                                            ExceptionHandler exceptionHandler);

	AsyncHandle<List<BatchStock>> getBatchStock(String batchNumber, Location location,
	                                            ResultHandler<List<BatchStock>> handler,
	                                            ExceptionHandler exceptionHandler);

	/**
	 * Optional read that only some clients provide; see the note on getItemImageThumbnail for how
	 * the default fails.
	 */
	default AsyncHandle<BatchStock> getBioLabBatch(Warehouse warehouse, String batchNumber,
	                                               ResultHandler<BatchStock> handler,
	                                               ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<Serial>> getHecSerialGroup(String serialCode, ResultHandler<List<Serial>> handler,
	                                                    ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<AcreDamageType>> getAcreDamageTypes(ResultHandler<List<AcreDamageType>> handler,
	                                                             ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The highest numbers that the serial and batch screens continue from are read by the
	 * company's Service Layer reader, as the PPC configuration below.
	 */
	default AsyncHandle<String> getMaxSerialForItem(String itemCode, ResultHandler<String> handler, ExceptionHandler exceptionHandler) {
		// If an implementation is itself the instance returned by B1IO.getSlInputClient() and does
		// not override this, the call reaches this default again and recurses without end; the
		// same applies to every default here that delegates to that client.
		return B1IO.getSlInputClient().getMaxSerialForItem(itemCode, handler, exceptionHandler);
	}

	/**
	 * Delegates with no item argument; the one-item scope is decided by the delegate.
	 */
	default AsyncHandle<String> getMaxBatchForDiamondMix(ResultHandler<String> handler, ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getMaxBatchForDiamondMix(handler, exceptionHandler);
	}

	default AsyncHandle<String> getMaxSerialForDiamondBlades(ResultHandler<String> handler, ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getMaxSerialForDiamondBlades(handler, exceptionHandler);
	}

	default AsyncHandle<String> getMaxBatchForDiamondWires(ResultHandler<String> handler, ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getMaxBatchForDiamondWires(handler, exceptionHandler);
	}

	/**
	 * Serial lookups by number, either anywhere or within one warehouse; a list because one number
	 * may exist for several items.
	 */
	AsyncHandle<List<Serial>> getSerials(String serialNumber, ResultHandler<List<Serial>> handler,
	                                     ExceptionHandler exceptionHandler);

	AsyncHandle<List<Serial>> getSerials(String serialNumber, Warehouse warehouse, ResultHandler<List<Serial>> handler,
	                                     ExceptionHandler exceptionHandler);

	/**
	 * Returns a single serial without an item code, unlike getSerial, which needs both the item
	 * code and the number.
	 */
	AsyncHandle<Serial> getGlobalSerial(String serialNumber, ResultHandler<Serial> handler,
	                                    ExceptionHandler exceptionHandler);

	AsyncHandle<Serial> getSerial(String itemCode, String serialNumber, ResultHandler<Serial> handler,
	                              ExceptionHandler exceptionHandler);

	/**
	 * Blocking read with no IOException, which suggests it reads data already held;
	 * preCachePackageTypes below loads that data asynchronously.
	 */
	List<PackageType> getPackageTypes();

	AsyncHandle<List<PackageType>> preCachePackageTypes(ResultHandler<List<PackageType>> handler,
	                                                    ExceptionHandler exceptionHandler);

	/**
	 * Blocking attachment reads that only some clients provide; the default throws
	 * UnsupportedOperationException.
	 */
	default List<AttachmentsMetadata> getAttachments(HasAttachments doc) throws IOException {
		throw new UnsupportedOperationException();
	}

	default File getAttachmentOnDisk(AttachmentsMetadata metadata) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Narrows a document list to the warehouse chosen in Options. With no warehouse chosen, the
	 * same list object is returned untouched. Under profile CE01 only documents with that exact
	 * warehouse are kept; under every other profile documents with no warehouse also stay.
	 * Example: warehouses A, null and B with option A give [A] under CE01 and [A, null] otherwise.
	 * The filtered result is a new list from Fn.filter.
	 */
	static <D extends Document> List<D> filterDocumentsByWarehouse(List<D> documents) {
		Warehouse warehouse = Options.opts.getWarehouse();
		if (warehouse == null) {
			return documents;
		}
		if (Profile.prof == Profile.CE01) {
			return Fn.filter(documents, (d) -> d.warehouse != null && d.warehouse.equals(warehouse));
		}
		// Documents without a warehouse are kept
		return Fn.filter(documents, (d) -> d.warehouse == null || d.warehouse.equals(warehouse));
	}

	/**
	 * Raw list read by getWtqDocs, before any warehouse filtering.
	 */
	List<WtqDoc> getWtqDocsInternal() throws IOException;

	/**
	 * Open lines for one document or for several document ids in one call.
	 */
	AsyncHandle<List<WtqLine>> getWtqOpenLines(int docId, ResultHandler<List<WtqLine>> handler,
	                                           ExceptionHandler exceptionHandler);

	AsyncHandle<List<WtqLine>> getWtqOpenLines(List<Integer> docIds, ResultHandler<List<WtqLine>> handler,
                                               ExceptionHandler exceptionHandler);

	/**
	 * Filtering needs both the option flag and a chosen warehouse; if either is missing the raw
	 * list is returned unchanged.
	 */
	default List<WtqDoc> getWtqDocs() throws IOException {
		List<WtqDoc> docs = getWtqDocsInternal();
		if (!Options.opts.filterWtqByWarehouse) {
			return docs;
		}
		Warehouse warehouse = Options.opts.getWarehouse();
		if (warehouse == null) {
			return docs;
		}
		// A transfer request is kept when the chosen warehouse is its source or its destination.
		// Example: option W1 keeps W1→W2 and W2→W1 and drops W2→W3. This compares warehouse fields
		// directly and does not go through filterDocumentsByWarehouse, so the CE01 rule and the
		// keep-null rule do not apply here.
		return Fn.filter(docs, d -> d.warehouse.equals(warehouse) || d.warehouseTo.equals(warehouse));
	}

	List<PchDoc> getPchDocsInternal() throws IOException;

	/**
	 * Fetches the raw list, then loads warehouses and filters only when the option is on.
	 */
	default List<PchDoc> getPchDocs() throws IOException {
		List<PchDoc> docs = getPchDocsInternal();
		if (!Options.opts.filterPorByWarehouse) {
			return docs;
		}
		// Called only when filtering is on, and always before filterDocumentsByWarehouse reads
		// each document's warehouse field.
		getPchDocWarehouses(docs);
		return filterDocumentsByWarehouse(docs);
	}

	/**
	 * Takes the list and returns nothing; its work is done on the passed documents, and getPchDocs
	 * calls it right before filtering.
	 */
	void getPchDocWarehouses(List<PchDoc> docs) throws IOException;

	/**
	 * Lines for one document or for several ids in one request; text lines are read separately.
	 */
	AsyncHandle<List<PchLine>> getPchLines(int docId, ResultHandler<List<PchLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	AsyncHandle<List<PchLine>> getPchLines(List<Integer> docIds, ResultHandler<List<PchLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	AsyncHandle<List<TextLine>> getPchTextLines(int docId, ResultHandler<List<TextLine>> handler,
	                                            ExceptionHandler exceptionHandler);

	List<PorDoc> getPorDocsInternal() throws IOException;

	/**
	 * Optional read that only some clients provide; freightType is passed through unchanged.
	 */
	default AsyncHandle<List<AcreShortCode>> getAcreShortCodes(String freightType, ResultHandler<List<AcreShortCode>> handler,
	                                                           ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Same sequence as getPchDocs: raw list, load warehouses, then filter, the last two only when
	 * the option is on.
	 */
	default List<PorDoc> getPorDocs() throws IOException {
		List<PorDoc> docs = getPorDocsInternal();
		if (!Options.opts.filterPorByWarehouse) {
			return docs;
		}
		getPorDocWarehouses(docs);
		return filterDocumentsByWarehouse(docs);
	}

	void getPorDocWarehouses(List<PorDoc> docs) throws IOException;

	AsyncHandle<List<PorLine>> getPorLines(int docId, ResultHandler<List<PorLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	AsyncHandle<List<PorLine>> getPorLines(List<Integer> docIds, ResultHandler<List<PorLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	/**
	 * Looks up open purchase order lines matching one item and one supplier code, without needing
	 * a document id first.
	 */
	AsyncHandle<List<PorLine>> getMatchingPorLines(String itemCode, String supplierCode, ResultHandler<List<PorLine>> handler,
	                                               ExceptionHandler exceptionHandler);

	AsyncHandle<List<TextLine>> getPorTextLines(int docId, ResultHandler<List<TextLine>> handler,
	                                            ExceptionHandler exceptionHandler);

	List<PrrDoc> getPrrDocsInternal() throws IOException;

	/**
	 * Same sequence as getPchDocs, gated by its own option flag.
	 */
	default List<PrrDoc> getPrrDocs() throws IOException {
		List<PrrDoc> docs = getPrrDocsInternal();
		if (!Options.opts.filterPrrByWarehouse) {
			return docs;
		}
		getPrrDocWarehouses(docs);
		return filterDocumentsByWarehouse(docs);
	}

	void getPrrDocWarehouses(List<PrrDoc> docs) throws IOException;

	AsyncHandle<List<PrrLine>> getPrrLines(int docId, ResultHandler<List<PrrLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	AsyncHandle<List<PrrLine>> getPrrLines(List<Integer> docIds, ResultHandler<List<PrrLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	AsyncHandle<List<TextLine>> getPrrTextLines(int docId, ResultHandler<List<TextLine>> handler,
	                                            ExceptionHandler exceptionHandler);

	List<RdrDoc> getRdrDocsInternal() throws IOException;

	/**
	 * Same sequence: the raw list is returned when the option is off, otherwise warehouses are
	 * loaded before filtering.
	 */
	default List<RdrDoc> getRdrDocs() throws IOException {
		List<RdrDoc> docs = getRdrDocsInternal();
		if (!Options.opts.filterRdrByWarehouse) {
			return docs;
		}
		getRdrDocWarehouses(docs);
		return filterDocumentsByWarehouse(docs);
	}

	List<InvDoc> getInvDocsInternal() throws IOException;

	/**
	 * Same sequence as getRdrDocs, with getInvDocWarehouses loading the warehouses before
	 * filtering.
	 */
	default List<InvDoc> getInvDocs() throws IOException {
		List<InvDoc> docs = getInvDocsInternal();
		if (!Options.opts.filterRdrByWarehouse) {
			return docs;
		}
		getInvDocWarehouses(docs);
		return filterDocumentsByWarehouse(docs);
	}

	/**
	 * Loaders whose work is done on the passed lists; the wrappers above call them only when
	 * filtering is on.
	 */
	void getRdrDocWarehouses(List<RdrDoc> docs) throws IOException;

	void getInvDocWarehouses(List<InvDoc> docs) throws IOException;

	AsyncHandle<List<RdrLine>> getRdrOpenLines(int docId, ResultHandler<List<RdrLine>> handler,
	                                           ExceptionHandler exceptionHandler);

	AsyncHandle<List<RdrLine>> getRdrOpenLines(List<Integer> docIds, ResultHandler<List<RdrLine>> handler,
                                               ExceptionHandler exceptionHandler);

	AsyncHandle<List<TextLine>> getRdrTextLines(int docId, ResultHandler<List<TextLine>> handler,
	                                            ExceptionHandler exceptionHandler);

	AsyncHandle<List<InvLine>> getInvOpenLines(int docId, ResultHandler<List<InvLine>> handler,
	                                           ExceptionHandler exceptionHandler);

	AsyncHandle<List<InvLine>> getInvOpenLines(List<Integer> docIds, ResultHandler<List<InvLine>> handler,
                                               ExceptionHandler exceptionHandler);

	AsyncHandle<List<TextLine>> getInvTextLines(int docId, ResultHandler<List<TextLine>> handler,
	                                            ExceptionHandler exceptionHandler);

	List<RrrDoc> getRrrDocsInternal() throws IOException;

	/**
	 * Same raw, load warehouses, filter sequence, gated by its own option flag.
	 */
	default List<RrrDoc> getRrrDocs() throws IOException {
		List<RrrDoc> docs = getRrrDocsInternal();
		if (!Options.opts.filterRrrByWarehouse) {
			return docs;
		}
		getRrrDocWarehouses(docs);
		return filterDocumentsByWarehouse(docs);
	}

	void getRrrDocWarehouses(List<RrrDoc> docs) throws IOException;

	AsyncHandle<List<RrrLine>> getRrrLines(int docId, ResultHandler<List<RrrLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	AsyncHandle<List<RrrLine>> getRrrLines(List<Integer> docIds, ResultHandler<List<RrrLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	AsyncHandle<List<TextLine>> getRrrTextLines(int docId, ResultHandler<List<TextLine>> handler,
	                                            ExceptionHandler exceptionHandler);

	/**
	 * Blocking list with no *Internal counterpart and no warehouse filtering wrapper in this
	 * interface.
	 */
	List<PdnDoc> getPdnDocs() throws IOException;

	AsyncHandle<List<PdnLine>> getPdnLines(int docId, ResultHandler<List<PdnLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	/**
	 * Document list is asynchronous only; line reads below come in blocking and asynchronous
	 * forms.
	 */
	AsyncHandle<List<IncDoc>> getIncDocs(ResultHandler<List<IncDoc>> handler,
	                                     ExceptionHandler exceptionHandler);

	List<IncLine> getIncLines(int docId) throws IOException;

	/**
	 * Runs the blocking getIncLines(int) in the background; its IOException is raised inside the
	 * lambda given to Async.run rather than in the caller.
	 */
	default AsyncHandle<List<IncLine>> getIncLines(int docId, ResultHandler<List<IncLine>> handler,
	                                               ExceptionHandler exceptionHandler) {
		return Async.run(() -> getIncLines(docId), handler, exceptionHandler);
	}

	/**
	 * Four blocking and asynchronous pairs that take the whole document rather than its id, each
	 * an abstract read of its own.
	 */
	List<IncLine> getIncLinesIndv(IncDoc doc) throws IOException;

	AsyncHandle<List<IncLine>> getIncLinesIndv(IncDoc doc, ResultHandler<List<IncLine>> handler,
	                                           ExceptionHandler exceptionHandler);

	List<IncLine> getIncLinesIndvAll(IncDoc doc) throws IOException;

	AsyncHandle<List<IncLine>> getIncLinesIndvAll(IncDoc doc, ResultHandler<List<IncLine>> handler,
	                                              ExceptionHandler exceptionHandler);

	List<IncLine> getIncLinesTeam(IncDoc doc) throws IOException;

	AsyncHandle<List<IncLine>> getIncLinesTeam(IncDoc doc, ResultHandler<List<IncLine>> handler,
	                                           ExceptionHandler exceptionHandler);

	List<IncLine> getIncLinesTeamAll(IncDoc doc) throws IOException;

	AsyncHandle<List<IncLine>> getIncLinesTeamAll(IncDoc doc, ResultHandler<List<IncLine>> handler,
	                                              ExceptionHandler exceptionHandler);

	/**
	 * Blocking overview of pick list lines; the asynchronous form below wraps it.
	 */
	List<PklLine> getPklLinesOverview() throws IOException;

	default AsyncHandle<List<PklLine>> getPklLinesOverview(ResultHandler<List<PklLine>> handler,
	                                                       ExceptionHandler exceptionHandler) {
		// The cast fixes the target type of the method reference, so it binds to the no-argument
		// getPklLinesOverview rather than its two-argument overload and selects the matching
		// Async.run overload.
		return Async.run((RunnableWithResult<List<PklLine>, Exception>) this::getPklLinesOverview, handler, exceptionHandler);
	}

	List<PklLine> getFullPklLines(int pickId) throws IOException;

	/**
	 * Background wrapper over the blocking getFullPklLines(int).
	 */
	default AsyncHandle<List<PklLine>> getFullPklLines(int pickId, ResultHandler<List<PklLine>> handler,
	                                                   ExceptionHandler exceptionHandler) {
		return Async.run(() -> getFullPklLines(pickId), handler, exceptionHandler);
	}

	/**
	 * Copies the ids into a HashSet first, so a repeated id is fetched once: ids [5, 5, 7] give
	 * one fetch for 5 and one for 7. The lines are appended in the set's iteration order, not the
	 * input order. The fetches run one after another inside a single background task, and an
	 * IOException on any id ends the whole task, discarding lines already collected. An empty
	 * collection yields an empty list.
	 */
	default AsyncHandle<List<PklLine>> getFullPklLines(Collection<Integer> pickIds, ResultHandler<List<PklLine>> handler,
	                                                   ExceptionHandler exceptionHandler) {
		return Async.run(() -> {
			List<PklLine> result = new ArrayList<>();
			for (int pickId : new HashSet<>(pickIds)) {
				result.addAll(getFullPklLines(pickId));
			}
			return result;
		}, handler, exceptionHandler);
	}

	AsyncHandle<List<PklDoc>> getPklDocs(ResultHandler<List<PklDoc>> handler,
	                                     ExceptionHandler exceptionHandler);

	/**
	 * Production orders for issue and for receipt come from separate blocking reads.
	 */
	List<WorDoc> getWorDocsForIge() throws IOException;

	List<WorDoc> getWorDocsForIgn() throws IOException;

	/**
	 * Lines not yet on a pick list, per document type, alongside the invoice and sales order
	 * variants below.
	 */
	List<WorLine> getUnreleasedWorLines() throws IOException;

	default AsyncHandle<List<WorLine>> getWorGroupLines(String itemGroupCode, ResultHandler<List<WorLine>> handler,
	                                                    ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * completed is passed through unchanged to choose which lines of the order are returned.
	 */
	AsyncHandle<List<WorLine>> getWorLines(int docId, boolean completed, ResultHandler<List<WorLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	List<InvLine> getUnreleasedInvLines() throws IOException;

	List<RdrLine> getUnreleasedRdrLines() throws IOException;

	/**
	 * Base document lines of an existing pick list, one blocking read per source document type.
	 */
	List<RdrLine> getPklBaseRdrLines(int pickId) throws IOException;

	List<InvLine> getPklBaseInvLines(int pickId) throws IOException;

	List<WorLine> getPklBaseWorLines(int pickId) throws IOException;

	List<WtqLine> getPklBaseWtqLines(int pickId) throws IOException;

	/**
	 * Builds the list once per cache and returns the stored list afterwards. Changing
	 * ppcDepartment or ppcRouteStage later has no effect until cache.ppcResources is set back to
	 * null. Fn.filter applies the checks below to every resource from getResources().
	 */
	default List<Resource> getPpcResources() throws IOException {
		B1Cache cache = getCache();
		if (cache.ppcResources != null) {
			return cache.ppcResources;
		}
		String ppcDepartment = Options.opts.ppcDepartment;
		String ppcRouteStage = Options.opts.ppcRouteStage;
		// Checks run in order and the first rejection wins. Under profile DIAMOND, outside
		// department "Mischen", codes shorter than three characters are dropped: "R1" goes, "R12"
		// stays. Next, a resource is dropped only when both it and the option name a route stage
		// and they differ. An empty stage on either side passes. Example: option "S1" drops a
		// resource on "S2" but keeps one with no stage. Finally the resource's group name must
		// equal the department.
		cache.ppcResources = Fn.filter(getResources(), resource -> {
			if (Profile.prof == Profile.DIAMOND && !ppcDepartment.equals("Mischen") && resource.code.length() < 3) {
				return false;
			}
			if (Str.nonempty(ppcRouteStage) && Str.nonempty(resource.routeStage)
					&& !resource.routeStage.equals(ppcRouteStage)) {
				return false;
			}
			return resource.group.name.equals(ppcDepartment);
		});
		return cache.ppcResources;
	}

	/**
	 * Full resource list read each time getPpcResources builds its cache; only the first call per
	 * cache reaches it.
	 */
	List<Resource> getResources() throws IOException;

	AsyncHandle<List<ResourceGroup>> getResourceGroups(ResultHandler<List<ResourceGroup>> handler,
	                                                   ExceptionHandler exceptionHandler);

	/**
	 * Route stages; a stage from here is the argument getPpcTasks and getPpcDocs take.
	 */
	List<RouteStage> getPpcRouteStages() throws IOException;

	/**
	 * Flattens documents into one task per resource line, each task holding its document. Example:
	 * documents with 3 and 2 lines give 5 tasks, the first 3 sharing the first document. Documents
	 * with no resource lines contribute nothing. Order follows getPpcDocs and then each document's
	 * line order.
	 */
	default List<PpcTask> getPpcTasks(RouteStage routeStage) throws IOException {
		List<PpcTask> result = new ArrayList<>();
		for (PpcDoc doc : getPpcDocs(routeStage)) {
			for (PpcLine line : doc.resourceLines) {
				result.add(new PpcTask(doc, line));
			}
		}
		return result;
	}

	/**
	 * The PPC configuration lives in the Service Layer's user tables, which the SQL library has no
	 * views of: a SQL client hands these reads to the company's Service Layer reader.
	 */
	default AsyncHandle<List<ButtonConfig>> getPpcButtonConfig(ResultHandler<List<ButtonConfig>> handler,
															   ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getPpcButtonConfig(handler, exceptionHandler);
	}

	/**
	 * Step and parameter configuration, delegated the same way as the button configuration.
	 */
	default AsyncHandle<List<StepConfig>> getPpcStepConfig(ResultHandler<List<StepConfig>> handler,
														   ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getPpcStepConfig(handler, exceptionHandler);
	}

	default AsyncHandle<List<ParamConfig>> getPpcParamConfig(ResultHandler<List<ParamConfig>> handler,
	                                                         ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getPpcParamConfig(handler, exceptionHandler);
	}

	/**
	 * Code and tree type are passed through unchanged to the delegate, which returns a single
	 * string value.
	 */
	default AsyncHandle<String> getPrePressParam(String code, String treeType, ResultHandler<String> handler,
												 ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getPrePressParam(code, treeType, handler, exceptionHandler);
	}

	/**
	 * Delegated reads for a pre-press document; the transfer quantity, suggested batch number and
	 * next document are computed by the delegate.
	 */
	default AsyncHandle<Double> getOpenProdWtrQuantity(PpcDoc prePressDoc,
													   ResultHandler<Double> handler,
													   ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getOpenProdWtrQuantity(prePressDoc, handler, exceptionHandler);
	}
	/**
	 * Related transfer documents for one transfer id, delegated unchanged.
	 */
	default AsyncHandle<List<SlWtrDoc>> getRelatedWtrDocs(int wtrId,
														  ResultHandler<List<SlWtrDoc>> handler,
														  ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getRelatedWtrDocs(wtrId, handler, exceptionHandler);
	}

	default AsyncHandle<String> getSuggestedBatchNumber(PpcDoc prePressDoc,
														ResultHandler<String> handler,
														ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getSuggestedBatchNumber(prePressDoc, handler, exceptionHandler);
	}

	default AsyncHandle<NextDocResponse> getNextPpcDoc(PpcDoc prePressDoc,
	                                                   ResultHandler<NextDocResponse> handler,
	                                                   ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getNextPpcDoc(prePressDoc, handler, exceptionHandler);
	}

	/**
	 * Base quantity of one component item within a pre-press document, delegated with both
	 * arguments.
	 */
	default AsyncHandle<Double> getComponentBaseQuantity(PpcDoc prePressDoc,
																  Item item,
																  ResultHandler<Double> handler,
																  ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getComponentBaseQuantity(prePressDoc, item, handler, exceptionHandler);
	}

	/**
	 * Serials and batches recorded against one production transfer document id, delegated
	 * unchanged.
	 */
	default AsyncHandle<List<Serial>> getSerialsForProdWtr(int docId, ResultHandler<List<Serial>> handler,
														   ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getSerialsForProdWtr(docId, handler, exceptionHandler);
	}

	default AsyncHandle<List<Batch>> getBatchesForProdWtr(int docId, ResultHandler<List<Batch>> handler,
                                                          ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getBatchesForProdWtr(docId, handler, exceptionHandler);
	}

	/**
	 * Three optional attribute configuration reads, blocking, asynchronous and cached; the
	 * defaults throw UnsupportedOperationException.
	 */
	default List<AttrConfig> getPpcAttrConfig(RouteStage stage) throws IOException {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<AttrConfig>> getPpcAttrConfig(RouteStage stage, ResultHandler<List<AttrConfig>> handler,
	                                                       ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default List<AttrConfig> getCachedPpcAttrConfig(RouteStage stage) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Discard and fault reason lists are delegated like the other PPC configuration.
	 */
	default AsyncHandle<List<String>> getPpcDiscardReasons(ResultHandler<List<String>> handler,
	                                                       ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getPpcDiscardReasons(handler, exceptionHandler);
	}

	default AsyncHandle<List<String>> getPpcFaultReasons(ResultHandler<List<String>> handler,
	                                                     ExceptionHandler exceptionHandler) {
		return B1IO.getSlInputClient().getPpcFaultReasons(handler, exceptionHandler);
	}

	/**
	 * Blocking document read for a route stage that getPpcTasks iterates; the resource lines it
	 * fills are what become tasks.
	 */
	List<PpcDoc> getPpcDocs(RouteStage routeStage) throws IOException;

	/**
	 * Single document by id and route stage, delivered asynchronously.
	 */
	AsyncHandle<PpcDoc> getPpcDoc(int docId, RouteStage routeStage, ResultHandler<PpcDoc> handler,
	                              ExceptionHandler exceptionHandler);

	AsyncHandle<List<PpcLine>> getPpcLines(int docId, ResultHandler<List<PpcLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	/**
	 * Status updates for one task asynchronously, or for a resource code as a blocking read.
	 */
	AsyncHandle<List<StatusUpdate>> getPpcStatusUpdates(PpcTask task, ResultHandler<List<StatusUpdate>> handler,
	                                                    ExceptionHandler exceptionHandler);

	List<StatusUpdate> getPpcStatusUpdates(String resourceCode) throws IOException;

	/**
	 * Latest status for one user code, delivered asynchronously.
	 */
	AsyncHandle<StatusUpdate> getPpcUserStatus(String userCode, ResultHandler<StatusUpdate> handler,
	                                           ExceptionHandler exceptionHandler);

	/**
	 * The maintenance reads from here through getMtpnExecutionLines are optional; the defaults
	 * throw before any handle is created.
	 */
	default AsyncHandle<List<Item>> getMtpnItems(ResultHandler<List<Item>> handler,
	                                             ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<Resource>> getMtpnResources(ResultHandler<List<Resource>> handler,
	                                                     ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Resource> getMtpnResource(String code, ResultHandler<Resource> handler,
	                                              ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<Task>> getMtpnTasks(MTObject object, ResultHandler<List<Task>> handler,
	                                             ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<Task>> getMtpnTasks(ResultHandler<List<Task>> handler,
	                                             ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Executions within a date range, either for one object or for every object; the range bounds
	 * are passed through unchanged.
	 */
	default AsyncHandle<List<Execution>> getMtpnExecutions(MTObject object, Date from, Date to,
	                                                       ResultHandler<List<Execution>> handler,
	                                                       ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<Execution>> getMtpnExecutions(Date from, Date to,
	                                                       ResultHandler<List<Execution>> handler,
	                                                       ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<TaskLine>> getMtpnTaskLines(Task task, ResultHandler<List<TaskLine>> handler,
	                                                     ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<String>> getMtpnTaskLineValues(TaskType taskType, ResultHandler<List<String>> handler,
	                                                        ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<TaskLine>> getMtpnExecutionLines(Execution execution, ResultHandler<List<TaskLine>> handler,
	                                                          ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Recipe, event and cheese planning reads below are all optional and throw
	 * UnsupportedOperationException by default.
	 */
	default AsyncHandle<List<IttDoc>> getRcpIttDocs(ResultHandler<List<IttDoc>> handler,
                                                    ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<IttLine>> getRcpIttLines(IttDoc ittDoc, ResultHandler<List<IttLine>> handler,
	                                                  ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<RcpDoc>> getRcpDocsForToday(ResultHandler<List<RcpDoc>> handler,
	                                                     ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<RcpLine>> getRcpLines(int rcpDocId, ResultHandler<List<RcpLine>> handler,
	                                               ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<Event>> getEvents(ResultHandler<List<Event>> handler,
	                                           ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Suggestions, last week and averages return a LinkedHashMap, which keeps the order the
	 * implementation inserts items in.
	 */
	default AsyncHandle<LinkedHashMap<Item, Double>> getCheeseProductionSuggestions(ResultHandler<LinkedHashMap<Item, Double>> handler,
	                                                                                ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<LinkedHashMap<Item, Double>> getCheeseProductionLastWeek(ResultHandler<LinkedHashMap<Item, Double>> handler,
	                                                                             ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * weeks is passed through unchanged to set how many past weeks the averages cover.
	 */
	default AsyncHandle<LinkedHashMap<Item, Double>> getCheeseProductionAverages(int weeks,
	                                                                             ResultHandler<LinkedHashMap<Item, Double>> handler,
	                                                                             ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Three plan overloads select by date range, item group id or day.
	 */
	default AsyncHandle<List<PlanQuantity>> getCheeseProductionPlan(Date from,
																	Date to,
	                                                                ResultHandler<List<PlanQuantity>> handler,
	                                                                ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<PlanQuantity>> getCheeseProductionPlan(int itemGroupId,
	                                                                ResultHandler<List<PlanQuantity>> handler,
	                                                                ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<PlanQuantity>> getCheeseProductionPlan(Day day,
	                                                                ResultHandler<List<PlanQuantity>> handler,
	                                                                ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<FormQuantity>> getCheeseProductions(Date from,
                                                                 Date to,
                                                                 ResultHandler<List<FormQuantity>> handler,
                                                                 ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<Item> getRecipeItemForGroup(int itemGroupId, ResultHandler<Item> handler, ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<PlanQuantity>> getCheesePackagingPlan(Date from,
	                                                               Date to,
	                                                               ResultHandler<List<PlanQuantity>> handler,
	                                                               ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	default AsyncHandle<List<PlanQuantity>> getCheesePackagingProductions(Date from,
	                                                                      Date to,
	                                                                      ResultHandler<List<PlanQuantity>> handler,
	                                                                      ExceptionHandler exceptionHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Counter names for a document type, in a general and an individual form.
	 */
	AsyncHandle<List<IncCounters>> getCounterNames(int docType, ResultHandler<List<IncCounters>> handler, ExceptionHandler exceptionHandler);

	AsyncHandle<List<IncCounters>> getCounterNamesIndv(int docType, ResultHandler<List<IncCounters>> handler, ExceptionHandler exceptionHandler);

	AsyncHandle<List<BusinessPartner>> getSuppliers(ResultHandler<List<BusinessPartner>> handler, ExceptionHandler exceptionHandler);

	AsyncHandle<List<BusinessPartner>> getCustomers(ResultHandler<List<BusinessPartner>> handler, ExceptionHandler exceptionHandler);

	/**
	 * Distribution rules for one department id, as plain strings.
	 */
	AsyncHandle<List<String>> getDistributionRules(int deptId, ResultHandler<List<String>> handler, ExceptionHandler exceptionHandler);

	List<DlnDoc> getDlnDocs() throws IOException;

	AsyncHandle<List<DlnLine>> getDlnLines(int docId, ResultHandler<List<DlnLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	AsyncHandle<List<IttLine>> getIttLines(String code, ResultHandler<List<IttLine>> handler,
	                                       ExceptionHandler exceptionHandler);

	/**
	 * Batches available for issue against one production order, delivered asynchronously.
	 */
	AsyncHandle<List<BatchStock>> getIgeBatchesForWorDoc(WorDoc doc, ResultHandler<List<BatchStock>> handler,
	                                                     ExceptionHandler exceptionHandler);

	/**
	 * Preferred storage location of an item within one warehouse, delivered asynchronously.
	 */
	AsyncHandle<Location> getPreferredItemLocation(String itemCode, Warehouse warehouse,
	                                               ResultHandler<Location> handler,
	                                               ExceptionHandler exceptionHandler);

	/**
	 * One batch of one item in one warehouse, unlike the batch-number-only overloads above that
	 * return lists.
	 */
	AsyncHandle<BatchStock> getBatchStock(String itemCode, String batchNumber, Warehouse warehouse,
	                                      ResultHandler<BatchStock> handler,
	                                      ExceptionHandler exceptionHandler);

	/**
	 * Location stock of one item batch in three scopes: anywhere, one warehouse as a list, or one
	 * location as a single record.
	 */
	AsyncHandle<List<LocationStock>> getBatchLocationStock(String itemCode, String batchNumber,
	                                                       ResultHandler<List<LocationStock>> handler,
	                                                       ExceptionHandler exceptionHandler);

	AsyncHandle<List<LocationStock>> getBatchLocationStock(String itemCode, String batchNumber,
	                                                       Warehouse warehouse,
	                                                       ResultHandler<List<LocationStock>> handler,
	                                                       ExceptionHandler exceptionHandler);

	AsyncHandle<LocationStock> getBatchLocationStock(String itemCode, String batchNumber,
	                                                 Location location,
	                                                 ResultHandler<LocationStock> handler,
	                                                 ExceptionHandler exceptionHandler);

	AsyncHandle<List<PriceList>> getPriceLists(ResultHandler<List<PriceList>> handler,
	                                           ExceptionHandler exceptionHandler);

	/**
	 * Blocking read that returns the next SSCC as a string.
	 */
	String getNextSscc() throws IOException;

	/**
	 * Stock of one item per warehouse, delivered asynchronously.
	 */
	AsyncHandle<List<WarehouseStock>> getWarehouseStock(String itemCode,
	                                                    ResultHandler<List<WarehouseStock>> handler,
	                                                    ExceptionHandler exceptionHandler);

}
