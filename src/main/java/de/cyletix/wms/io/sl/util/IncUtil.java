/*
 * Converts an inventory counting document and its lines into service-layer counting payloads, made
 * of SlIncDoc, SlIncLine and their batch and serial entries. Each builder copies the document
 * entry and number, then turns lines one by one into payload lines carrying item, warehouse, bin,
 * unit and counted quantity. The team variant also puts counter data on batch and serial entries
 * and appends lines that were already counted. foxUpdate instead reloads the stored document lines
 * through B1IO, merges worker counts into them by item, and appends new lines for items the
 * document does not hold.
 */
package de.cyletix.wms.io.sl.util;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.sl.models.base.SlBoolean;
import de.cyletix.wms.io.sl.models.inc.SlIncDoc;
import de.cyletix.wms.io.sl.models.inc.SlIncLine;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.settings.Profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static de.cyletix.wms.util.Fn.find;
import static de.cyletix.wms.util.Fn.map;

public class IncUtil {

	/**
	 * Builds a payload from the given lines only, one payload line per input line. Of the header,
	 * only entry and number are set.
	 */
	public static SlIncDoc regularUpdate(IncDoc doc, Collection<IncLine> uncountedLines) throws IOException {
		SlIncDoc slDoc = new SlIncDoc();
		slDoc.DocumentEntry = doc.docId;
		slDoc.DocumentNumber = doc.docNum;

		slDoc.InventoryCountingLines = map(uncountedLines, line -> {
			SlIncLine slLine = new SlIncLine();
			slLine.LineNumber = line.lineId;
			// Counter fields are set only for the multiple-counter count type, numeric or named
			// form. For any other type they stay unset on the line.
			if (Objects.equals(doc.countType, "2") || Objects.equals(doc.countType, "ctMultipleCounters")) {
				slLine.CounterID = line.counterId;
				slLine.CounterType = line.counterType;
				if (doc.teamCount > 0)
					slLine.MultipleCounterRole = "mcrTeamCounter";
				else
					slLine.MultipleCounterRole = "mcrIndividualCounter";
			}

			slLine.ItemCode = line.item.code;
			slLine.ItemDescription = line.itemName;
			// The warehouse comes from the bin when one is set, otherwise from the line. BinEntry
			// stays null without a bin, so a line with neither a location nor a warehouse throws
			// NullPointerException here.
			slLine.WarehouseCode = line.location != null ? line.location.warehouse.code : line.warehouse.code;
			slLine.BinEntry = line.location == null ? null : line.location.id;
			slLine.UoMCode = line.getUnitCode();

			double qty = line.getCountedQuantity();
			// A line counts as counted when it is flagged or holds a positive quantity. For
			// example, flag false with qty 3 gives true, while flag false with qty 0 gives false.
			slLine.Counted = SlBoolean.of(line.isCounted || qty > 0);
			// Exactly one of the two quantity fields is set: the plain one without a unit code,
			// the unit one with it.
			if (slLine.UoMCode == null)
				slLine.CountedQuantity = qty;
			else
				slLine.UoMCountedQuantity = qty;

			if (line.useBatches()) {
				// Batches are merged by batch number, so repeated entries of one batch add into a
				// single entry. For example, two batches "A" with 2 and 3 become one entry of 5.
				slLine.InventoryCountingBatchNumbers = new ArrayList<>(line.batches.size());
				for (Batch batch : line.batches) {
					SlIncLine.Batch slBatch = find(slLine.InventoryCountingBatchNumbers, b -> b.BatchNumber.equals(batch.batchNumber));
					if (slBatch == null) {
						slBatch = new SlIncLine.Batch();
						slBatch.BaseLineNumber = slLine.LineNumber;
						slBatch.BatchNumber = batch.batchNumber;
						slBatch.ManufactureDate = batch.productionDate;
						slBatch.ExpiryDate = batch.expiryDate;
						// Starting at zero lets the addition below work the same for the first
						// batch with a given number and for every later one.
						slBatch.Quantity = 0.0;
						slLine.InventoryCountingBatchNumbers.add(slBatch);
					}

					slBatch.Quantity += batch.getCountedStockQuantity();
				}
			}

			if (line.useSerials()) {
				// Each serial becomes its own entry with quantity 1. Serials are not merged the
				// way batches are.
				slLine.InventoryCountingSerialNumbers = map(line.serials, serial -> {
					SlIncLine.Serial slSerial = new SlIncLine.Serial();
					slSerial.BaseLineNumber = slLine.LineNumber;
					slSerial.InternalSerialNumber = serial.serialNumber;
					slSerial.ManufacturerSerialNumber = serial.manufacturerNumber;
					slSerial.BatchID = serial.lotNumber;
					slSerial.Quantity = 1.0;

					// The width, length and height user fields are filled only under the FILM
					// profile; other profiles leave them unset.
					if (Profile.prof == Profile.FILM) {
						slSerial.U_tr_Breite = serial.filmWidth;
						slSerial.U_tr_Laenge = serial.filmLength;
						slSerial.U_tr_Hoehe = serial.filmHeight;
					}

					return slSerial;
				});
			}

			return slLine;
		});

		return slDoc;
	}

	/**
	 * Maps the first collection like regularUpdate, except that every such line is marked counted.
	 * Under the multiple-counter type it also copies counter data onto each new batch entry and
	 * each serial. The second collection is then appended with no batches or serials.
	 */
	public static SlIncDoc regularUpdateWithTeams(IncDoc doc, Collection<IncLine> uncountedLines, Collection<IncLine> countedLines) throws IOException {
		SlIncDoc slDoc = new SlIncDoc();
		slDoc.DocumentEntry = doc.docId;
		slDoc.DocumentNumber = doc.docNum;

		slDoc.InventoryCountingLines = map(uncountedLines, line -> {
			SlIncLine slLine = new SlIncLine();
			slLine.LineNumber = line.lineId;
			if (Objects.equals(doc.countType, "2") || Objects.equals(doc.countType, "ctMultipleCounters")) {
				slLine.CounterID = line.counterId;
				slLine.CounterType = line.counterType;
				if (doc.teamCount > 0)
					slLine.MultipleCounterRole = "mcrTeamCounter";
				else
					slLine.MultipleCounterRole = "mcrIndividualCounter";
			}

			slLine.ItemCode = line.item.code;
			slLine.ItemDescription = line.itemName;
			slLine.WarehouseCode = line.location != null ? line.location.warehouse.code : line.warehouse.code;
			slLine.BinEntry = line.location == null ? null : line.location.id;
			slLine.UoMCode = line.getUnitCode();

			double qty = line.getCountedQuantity();
			// Unlike regularUpdate, counted is forced to yes even when the quantity is zero.
			slLine.Counted = SlBoolean.tYES;
			if (slLine.UoMCode == null)
				slLine.CountedQuantity = qty;
			else
				slLine.UoMCountedQuantity = qty;

			if (line.useBatches()) {
				slLine.InventoryCountingBatchNumbers = new ArrayList<>(line.batches.size());
				for (Batch batch : line.batches) {
					SlIncLine.Batch slBatch = find(slLine.InventoryCountingBatchNumbers, b -> b.BatchNumber.equals(batch.batchNumber));
					if (slBatch == null) {
						slBatch = new SlIncLine.Batch();
						slBatch.BaseLineNumber = slLine.LineNumber;
						slBatch.BatchNumber = batch.batchNumber;
						slBatch.ManufactureDate = batch.productionDate;
						slBatch.ExpiryDate = batch.expiryDate;
						slBatch.Quantity = 0.0;
						// Counter data is set only when a batch entry is first created. Batches
						// merged into it later come from the same line, so they would carry the
						// same counter.
						if (Objects.equals(doc.countType, "2") || Objects.equals(doc.countType, "ctMultipleCounters")) {
							slBatch.CounterID = line.counterId;
							slBatch.CounterType = line.counterType;
							if (doc.teamCount > 0)
								slBatch.MultipleCounterRole = "mcrTeamCounter";
							else
								slBatch.MultipleCounterRole = "mcrIndividualCounter";
						}
						slLine.InventoryCountingBatchNumbers.add(slBatch);
					}

					slBatch.Quantity += batch.getCountedStockQuantity();
				}
			}

			if (line.useSerials()) {
				slLine.InventoryCountingSerialNumbers = map(line.serials, serial -> {
					SlIncLine.Serial slSerial = new SlIncLine.Serial();
					slSerial.BaseLineNumber = slLine.LineNumber;
					slSerial.InternalSerialNumber = serial.serialNumber;
					slSerial.ManufacturerSerialNumber = serial.manufacturerNumber;
					slSerial.BatchID = serial.lotNumber;
					slSerial.Quantity = 1.0;

					if (Profile.prof == Profile.FILM) {
						slSerial.U_tr_Breite = serial.filmWidth;
						slSerial.U_tr_Laenge = serial.filmLength;
						slSerial.U_tr_Hoehe = serial.filmHeight;
					}

					if (Objects.equals(doc.countType, "2") || Objects.equals(doc.countType, "ctMultipleCounters")) {
						slSerial.CounterID = line.counterId;
						slSerial.CounterType = line.counterType;
						if (doc.teamCount > 0)
							slSerial.MultipleCounterRole = "mcrTeamCounter";
						else
							slSerial.MultipleCounterRole = "mcrIndividualCounter";
					}

					return slSerial;
				});
			}

			return slLine;
		});

		// Already-counted lines are appended after the others and carry only line-level fields,
		// without batch or serial entries.
		slDoc.InventoryCountingLines.addAll(map(countedLines, line -> {
			SlIncLine slLine = new SlIncLine();
			slLine.LineNumber = line.lineId;
			if (Objects.equals(doc.countType, "2") || Objects.equals(doc.countType, "ctMultipleCounters")) {
				slLine.CounterID = line.counterId;
				slLine.CounterType = line.counterType;
				if (doc.teamCount > 0)
					slLine.MultipleCounterRole = "mcrTeamCounter";
				else
					slLine.MultipleCounterRole = "mcrIndividualCounter";
			}

			slLine.ItemCode = line.item.code;
			slLine.ItemDescription = line.itemName;
			slLine.WarehouseCode = line.location != null ? line.location.warehouse.code : line.warehouse.code;
			slLine.BinEntry = line.location == null ? null : line.location.id;
			slLine.UoMCode = line.getUnitCode();

			double qty = line.getCountedQuantity();
			slLine.Counted = SlBoolean.tYES;
			if (slLine.UoMCode == null)
				slLine.CountedQuantity = qty;
			else
				slLine.UoMCountedQuantity = qty;

			return slLine;
		}));

		// lines without a valid counter take the counter of the first line
		SlIncLine countLine = slDoc.InventoryCountingLines.get(0);
		for (SlIncLine line : slDoc.InventoryCountingLines) {
			if(line.CounterID == -1 || line.CounterType == null) {
				line.CounterID = countLine.CounterID;
				line.CounterType = countLine.CounterType;
			}
		}

		return slDoc;
	}

	/**
	 * Sends the stored document lines with worker counts merged in, rather than only the worker
	 * lines.
	 */
	public static SlIncDoc foxUpdate(IncDoc doc, Collection<IncLine> uncountedLines) throws IOException {
		SlIncDoc slDoc = new SlIncDoc();
		slDoc.DocumentEntry = doc.docId;
		slDoc.DocumentNumber = doc.docNum;

		// get original lines
		List<IncLine> lines = B1IO.in().getIncLines(doc.docId);

		// Keyed by the item object, so a later worker line for the same item overwrites an earlier
		// one and only the last is merged.
		Map<Object, IncLine> itemToFieldWorkerLine = new HashMap<>(uncountedLines.size());
		for (IncLine line : uncountedLines) itemToFieldWorkerLine.put(line.item, line);

		Set<Object> mixedItems = new HashSet<>(lines.size());
		slDoc.InventoryCountingLines = new ArrayList<>(lines.size() + uncountedLines.size());
		for (IncLine line : lines) {
			SlIncLine slLine = new SlIncLine();
			slDoc.InventoryCountingLines.add(slLine);

			slLine.LineNumber = line.lineId;
			slLine.ItemCode = line.item.code;
			slLine.ItemDescription = line.itemName;
			// Unlike the other builders, the warehouse here always comes from the line, never from
			// its bin.
			slLine.WarehouseCode = line.warehouse.code;
			slLine.BinEntry = line.location == null ? null : line.location.id;

			IncLine uncountedLine = itemToFieldWorkerLine.get(line.item);
			// Stored lines without a worker count resend their stored quantity and flag unchanged.
			if (uncountedLine == null) {
				slLine.CountedQuantity = line.originalCountedQuantity;
				slLine.Counted = SlBoolean.of(line.isCounted);
			} else {
				// Recording the item keeps the worker line from also being appended as a new line
				// below. If several stored lines share the item, each of them gets the same delta.
				mixedItems.add(line.item);
				// The worker's change since its own starting quantity is added to the stored
				// count. For example, stored 10, worker original 4 and worker now 7 give 10 + 7 -
				// 4 = 13.
				double qty = line.originalCountedQuantity + uncountedLine.getCountedQuantity() - uncountedLine.originalCountedQuantity;
				slLine.CountedQuantity = qty;
				slLine.Counted = SlBoolean.of(uncountedLine.isCounted || qty > 0);
			}
			slLine.UoMCode = line.getUnitCode();
		}

		// New line numbers continue after the last listed stored line, so last id 7 gives 8, 9 and
		// so on. An empty stored list makes get throw.
		int lineNum = lines.get(lines.size() - 1).lineId;
		for (IncLine line : uncountedLines) {
			// Items already merged into a stored line are not added again.
			if (mixedItems.contains(line.item)) continue;

			SlIncLine slLine = new SlIncLine();
			slDoc.InventoryCountingLines.add(slLine);

			slLine.LineNumber = ++lineNum;
			slLine.ItemCode = line.item.code;
			slLine.ItemDescription = line.itemName;
			slLine.WarehouseCode = line.warehouse.code;
			slLine.BinEntry = line.location == null ? null : line.location.id;
			slLine.CountedQuantity = line.getCountedQuantity();
			slLine.Counted = SlBoolean.of(line.isCounted);
			slLine.UoMCode = line.getUnitCode();
		}

		return slDoc;
	}
}
