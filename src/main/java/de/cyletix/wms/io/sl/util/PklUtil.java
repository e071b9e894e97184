/*
 * Turns pick-list lines into service-layer payloads: an update for the pick list itself, and
 * per-base-document patches that restate the batch and serial quantities on the lines the picks
 * draw from. For the patches, baseDocUpdates loads through B1IO the pick lists that share a base
 * line and the stored lines of each base document. It then builds one blank patch line per stored
 * line and fills the lines picked from using batchPatches and serialPatches. pklDocUpdate works on
 * the given lines alone, except that it fetches serial bin locations when any are missing.
 */
package de.cyletix.wms.io.sl.util;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.sl.models.base.SlLineBatch;
import de.cyletix.wms.io.sl.models.base.SlLineLocation;
import de.cyletix.wms.io.sl.models.base.SlLineSerial;
import de.cyletix.wms.io.sl.models.base.SlOutputDoc;
import de.cyletix.wms.io.sl.models.base.SlOutputLine;
import de.cyletix.wms.io.sl.models.pkl.SlPklDoc;
import de.cyletix.wms.io.sl.models.pkl.SlPklLine;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wtq.WtqDoc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static de.cyletix.wms.util.Fn.all;
import static de.cyletix.wms.util.Fn.exists;
import static de.cyletix.wms.util.Fn.filter;
import static de.cyletix.wms.util.Fn.find;
import static de.cyletix.wms.util.Fn.map;
import static de.cyletix.wms.util.Fn.sum;

public class PklUtil {

	// doesn't send the document itself, but only the patches of its linked docs regarding lot availability
	public static Map<Document, SlOutputDoc> baseDocUpdates(PklDoc pkl, Collection<PklLine> pklLines) throws IOException {
		// When no line uses batches or serials, nothing is loaded and an empty map is returned.
		if (!exists(pklLines, line -> line.useBatches() || line.useSerials())) return Collections.emptyMap();

		Map<PklDoc, List<PklLine>> relatedLines = getRelatedLines(pklLines);
		Map<Document, List<? extends Line<?>>> baseLines = getOriginalBaseLines(pklLines);
		Map<Document, SlOutputDoc> patches = makeEmptyBaseDocPatches(baseLines);

		// Indexes every related pick line by the base line it picks from. Grouping relies on the
		// equals and hashCode of Line.
		Map<Line<?>, List<PklLine>> relatedPklLines = new HashMap<>();
		for (List<PklLine> lines : relatedLines.values()) for (PklLine line : lines) {
			List<PklLine> relatedLine = relatedPklLines.get(line.baseLine);
			if (relatedLine == null) {
				relatedLine = new ArrayList<>();
				relatedPklLines.put(line.baseLine, relatedLine);
			}
			relatedLine.add(line);
		}

		for (PklLine pklLine : pklLines) {
			Document baseDoc = pklLine.baseLine.document;
			int baseLineNum = pklLine.baseLine.lineId;

			List<? extends Line<?>> srcOriginalLines = baseLines.get(baseDoc);
			SlOutputDoc patch = patches.get(baseDoc);

			// Both lookups must succeed. A base line missing from the stored lines or from the
			// patch gives null, and a NullPointerException follows below.
			Line<?> baseLine = find(srcOriginalLines, line -> line.lineId == baseLineNum);
			SlOutputLine baseLinePatch = find(patch.getLines(), line -> line.getLineNum() == baseLineNum);

			List<PklLine> linesPickingFromBaseLine = relatedPklLines.get(pklLine.baseLine);
			List<PklLine> linesPickingFromBaseLine2;
			if (linesPickingFromBaseLine == null) linesPickingFromBaseLine2 = Collections.emptyList();
			else {
				// The list is copied before the removal so the shared index stays whole for later
				// lines on the same base line. remove drops the current line by equals, so its
				// picks are counted only once, through currentlyPickedLine.
				linesPickingFromBaseLine2 = new ArrayList<>(linesPickingFromBaseLine);
				linesPickingFromBaseLine2.remove(pklLine);
			}

			// If two given lines share a base line, the later one's lists replace the earlier
			// one's on the same patch line.
			baseLinePatch.BatchNumbers = batchPatches(baseLine, linesPickingFromBaseLine2, pklLine);
			baseLinePatch.SerialNumbers = serialPatches(baseLine, linesPickingFromBaseLine2, pklLine);
		}

		return patches;
	}

	/**
	 * Creates one blank patch line per stored line, with only the line number set. The patch
	 * therefore lists every line of the base document, and lines not picked here get no batches or
	 * serials.
	 */
	private static Map<Document, SlOutputDoc> makeEmptyBaseDocPatches(Map<Document, List<? extends Line<?>>> baseLines) {
		Map<Document, SlOutputDoc> result = new HashMap<>();

		for (Map.Entry<Document, List<? extends Line<?>>> baseLinesEntry : baseLines.entrySet()) {
			Document baseDoc = baseLinesEntry.getKey();
			List<? extends Line<?>> originalLines = baseLinesEntry.getValue();

			List<SlOutputLine> lines = map(originalLines, line -> {
				SlOutputLine baseLinePatch = new SlOutputLine();
				baseLinePatch.setLineNum(line);
				return baseLinePatch;
			});

			SlOutputDoc patch = new SlOutputDoc();
			patch.setLines(baseDoc, lines);
			result.put(baseDoc, patch);
		}

		return result;
	}

	/**
	 * Only lines are filled; the document header is left unset.
	 */
	public static SlPklDoc.WithLines pklDocUpdate(Collection<PklLine> pklLines) throws IOException {
		SlPklDoc.WithLines slDoc = new SlPklDoc.WithLines();

		slDoc.PickListsLines = map(pklLines, line -> {
			SlPklLine slLine = new SlPklLine();
			slLine.LineNumber = line.lineId;
			slLine.PickedQuantity = line.getQuantity();
			// All batches are sent with their picked quantity, while serials are filtered down to
			// the picked ones.
			slLine.BatchNumbers = map(line.batches, batch -> {
				SlLineBatch slBatch = new SlLineBatch();
				slBatch.BaseLineNumber = slLine.LineNumber;
				slBatch.BatchNumber = batch.batchNumber;
				slBatch.Quantity = batch.getPickedStockQuantity();
				return slBatch;
			});
			List<Serial> pickedSerials = filter(line.serials, serial -> serial.isPicked);
			slLine.SerialNumbers = map(pickedSerials, serial -> {
				SlLineSerial slSerial = new SlLineSerial();
				slSerial.BaseLineNumber = slLine.LineNumber;
				slSerial.InternalSerialNumber = serial.serialNumber;
				slSerial.Quantity = 1.0;
				return slSerial;
			});
			if (line.useLocations()) {
				slLine.DocumentLinesBinAllocations = new ArrayList<>();
				// SerialAndBatchNumbersBaseLine is the batch's position in line.batches, the same
				// list that BatchNumbers was built from.
				if (line.useBatches()) for (int baseBatchNum = 0; baseBatchNum < line.batches.size(); baseBatchNum++) {
					Batch batch = line.batches.get(baseBatchNum);
					int finalBaseBatchNum = baseBatchNum;
					slLine.DocumentLinesBinAllocations.addAll(map(batch.locations, location -> {
						SlLineLocation slLocation = new SlLineLocation();
						slLocation.BaseLineNumber = slLine.LineNumber;
						slLocation.BinAbsEntry = location.id;
						slLocation.Quantity = location.getPickedStockQuantity();
						slLocation.SerialAndBatchNumbersBaseLine = finalBaseBatchNum;
						return slLocation;
					}));
				}
				else if (line.useSerials()) {
					// The index is the position among picked serials, the same filtered list that
					// SerialNumbers was built from, so unpicked serials do not shift it.
					fetchSerialLocations(line, pickedSerials);
					for (int baseSerialNum = 0; baseSerialNum < pickedSerials.size(); baseSerialNum++) {
						Serial serial = pickedSerials.get(baseSerialNum);
						Location location = serial.location;

						SlLineLocation slLocation = new SlLineLocation();
						slLocation.BaseLineNumber = slLine.LineNumber;
						slLocation.BinAbsEntry = location.id;
						slLocation.Quantity = 1.0;
						slLocation.SerialAndBatchNumbersBaseLine = baseSerialNum;
						slLine.DocumentLinesBinAllocations.add(slLocation);
					}
				}
				else slLine.DocumentLinesBinAllocations.addAll(map(line.locations, location -> {
					SlLineLocation slLocation = new SlLineLocation();
					slLocation.BaseLineNumber = slLine.LineNumber;
					slLocation.BinAbsEntry = location.id;
					slLocation.Quantity = location.getPickedStockQuantity();
					// Lines without batches or serials use -1 as the index because they have no
					// entry to refer to.
					slLocation.SerialAndBatchNumbersBaseLine = -1;
					return slLocation;
				}));
			}
			return slLine;
		});

		return slDoc;
	}

	private static void fetchSerialLocations(Line<?> line, List<Serial> serials) throws IOException {
		// The lookup is skipped when every serial already has a location. Otherwise the item's
		// serial locations in the warehouse are fetched once and each serial's location is
		// overwritten by system number. A number missing from the map gives null, which then
		// throws at location.id in the caller.
		if (all(serials, serial -> serial.location != null)) return;

		Map<Integer, Location> serialLocations = B1IO.getSlInputClient().getSerialLocations(line.item, line.warehouse);
		for (Serial serial : serials) serial.location = serialLocations.get(serial.systemNumber);
	}

	/**
	 * Walks the pick-list line overview and, for each pick list with a line sharing a base line
	 * with the given lines, loads its full lines once. containsKey only skips pick lists already
	 * loaded, so a pick list that did not match is tested again on its next overview line.
	 */
	public static Map<PklDoc, List<PklLine>> getRelatedLines(Collection<PklLine> lines) throws IOException {
		Map<PklDoc, List<PklLine>> related = new HashMap<>();
		for (PklLine line : B1IO.in().getPklLinesOverview()) {
			PklDoc doc = line.document;
			if (related.containsKey(doc)) continue;
			if (exists(lines, l -> l.baseLine.equals(line.baseLine)))
				related.put(doc, B1IO.in().getFullPklLines(doc.docId));
		}
		return related;
	}

	public static Map<Document, List<? extends Line<?>>> getOriginalBaseLines(Collection<PklLine> lines) throws IOException {
		Map<Document, List<? extends Line<?>>> originalLines = new HashMap<>();
		for (PklLine line : lines) {
			Document doc = line.baseLine.document;
			if (!originalLines.containsKey(doc)) {
				// Stored lines are loaded once per base document according to its type; any other
				// document type throws RuntimeException.
				if (doc instanceof InvDoc)
					originalLines.put(doc, B1IO.in().getPklBaseInvLines(doc.docId));
				else if (doc instanceof RdrDoc)
					originalLines.put(doc, B1IO.in().getPklBaseRdrLines(doc.docId));
				else if (doc instanceof WtqDoc)
					originalLines.put(doc, B1IO.in().getPklBaseWtqLines(doc.docId));
				else if (doc instanceof WorDoc)
					originalLines.put(doc, B1IO.in().getPklBaseWorLines(doc.docId));
				else
					throw new RuntimeException("Unknown PKL base doc type: " + doc.getClass());
			}
		}

		return originalLines;
	}

	/**
	 * Computes, for each batch known to the base line or the current pick line, the quantity to
	 * keep assigned on the base line. Example: base assigned 10, current pick assigns 6, picked 2
	 * elsewhere plus 3 here gives 5. Since 5 does not exceed 10 and 6 is below 10, the result is
	 * max(6, 5) = 6. With 12 picked in total, the first branch gives 12.
	 */
	public static List<SlLineBatch> batchPatches(Line<?> baseLine, List<PklLine> previouslyPickedLines, PklLine currentlyPickedLine) {
		Set<String> relevantBatches = new HashSet<>();
		for (Batch batch : baseLine.batches) relevantBatches.add(batch.batchNumber);
		for (Batch batch : currentlyPickedLine.batches) relevantBatches.add(batch.batchNumber);

		List<SlLineBatch> patches = new ArrayList<>(relevantBatches.size());
		for (String batchNumber : relevantBatches) {
			SlLineBatch patch = new SlLineBatch();
			patch.BatchNumber = batchNumber;

			Batch srcBaseBatch = find(baseLine.batches, batch -> batch.batchNumber.equals(batchNumber));
			Batch resBaseBatch = find(currentlyPickedLine.batches, batch -> batch.batchNumber.equals(batchNumber));

			double resultAssigned = 0;
			if (srcBaseBatch != null)
				resultAssigned = srcBaseBatch.getAssignedStockQuantity();
			double potentialAssigned = 0;
			if (resBaseBatch != null)
				potentialAssigned = resBaseBatch.getAssignedStockQuantity();

			double resultPicked = 0;
			if (resBaseBatch != null)
				resultPicked = resBaseBatch.getPickedStockQuantity();

			double potentialPickedReal = totalPickedQty(previouslyPickedLines, batchNumber) + resultPicked;

			// Picking more than the base assigned raises the quantity to the picked total. A
			// smaller new assignment lowers it, but never below what is picked. Otherwise the
			// stored assignment stays.
			if (potentialPickedReal > resultAssigned)
				patch.Quantity = potentialPickedReal;
			else if (potentialAssigned < resultAssigned)
				patch.Quantity = Math.max(potentialAssigned, potentialPickedReal);
			else
				patch.Quantity = resultAssigned;

			patches.add(patch);
		}

		return patches;
	}

	private static double totalPickedQty(List<PklLine> pklLines, String batchNumber) {
		// Takes the first batch with this number on each line; lines without it add 0.
		return sum(pklLines, line -> {
			Batch batch = find(line.batches, b -> b.batchNumber.equals(batchNumber));
			return batch == null ? 0 : batch.getPickedStockQuantity();
		});
	}

	/**
	 * A serial stays at 1 when the current line lists it at all, picked or not, or when another
	 * pick line has it picked. Every other serial of the base line gets 0.
	 */
	public static List<SlLineSerial> serialPatches(Line<?> baseLine, List<PklLine> previouslyPickedLines, PklLine currentlyPickedLine) {
		Set<String> relevantSerials = new HashSet<>();
		for (Serial serial : baseLine.serials) relevantSerials.add(serial.serialNumber);
		for (Serial serial : currentlyPickedLine.serials) relevantSerials.add(serial.serialNumber);

		List<SlLineSerial> patches = new ArrayList<>(relevantSerials.size());
		for (String serialNumber : relevantSerials) {
			SlLineSerial patch = new SlLineSerial();
			patch.InternalSerialNumber = serialNumber;
			patch.Quantity = isAllocated(currentlyPickedLine, serialNumber) || isPicked(previouslyPickedLines, serialNumber) ? 1.0 : 0.0;
			patches.add(patch);
		}

		return patches;
	}

	private static boolean isAllocated(PklLine line, String serialNumber) {
		return exists(line.serials, s -> s.serialNumber.equals(serialNumber));
	}

	private static boolean isPicked(List<PklLine> pklLines, String serialNumber) {
		return exists(pklLines, line -> {
			Serial serial = find(line.serials, s -> s.serialNumber.equals(serialNumber));
			return serial != null && serial.isPicked;
		});
	}
}
