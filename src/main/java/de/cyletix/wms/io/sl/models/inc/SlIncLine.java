package de.cyletix.wms.io.sl.models.inc;

import de.cyletix.wms.io.sl.models.base.SlBoolean;
import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.util.Model;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

/**
 * Counting line; all fields are boxed, so any value not sent stays null.
 */
@NoArgsConstructor
public class SlIncLine implements Model {

	/**
	 * Constants are named exactly as the service sends them.
	 */
	public enum Status {
		clsOpen, clsClosed
	}

	public String ItemCode;
	public String ItemDescription;
	public String WarehouseCode;
	public Integer BinEntry;
	public String UoMCode;
	public Double UoMCountedQuantity;
	public Double CountedQuantity;
	public Integer LineNumber;
	public Status LineStatus;
	/**
	 * CounterType, CounterID and MultipleCounterRole are repeated on each serial and batch entry
	 * for team counting.
	 */
	public String CounterType; //if Team, individual (x), or Counter_x required after counting.
	public Integer CounterID;
	public String MultipleCounterRole;  // must be used in team counting
	public SlBoolean Counted;

	/**
	 * Each serial or batch entry refers to its line through BaseLineNumber.
	 */
	public List<Serial> InventoryCountingSerialNumbers;
	public List<Batch> InventoryCountingBatchNumbers;


	@NoArgsConstructor
	public static class Serial implements Model {

		public Integer SystemSerialNumber;
		public String InternalSerialNumber;
		public String ManufacturerSerialNumber;
		public String MultipleCounterRole;  // must be used in team counting
		public String BatchID;
		public Integer BaseLineNumber;
		public String CounterType;
		public Double Quantity;
		public Integer CounterID;

		/**
		 * These three fields are tagged for the film profile only and kept as strings.
		 */
		@ForProfile("film")  public String U_tr_Laenge;
		@ForProfile("film")  public String U_tr_Breite;
		@ForProfile("film")  public String U_tr_Hoehe;
	}

	@NoArgsConstructor
	public static class Batch implements Model {

		public String BatchNumber;
		public Date ManufactureDate;
		public Date ExpiryDate; /*belongs together with BatchNumber (count the same with same date)*/
		public Double           Quantity;
		public Integer BaseLineNumber;
		public String CounterType; //if Team, give individual (x), or Counter_x required after counting.
		public Integer CounterID;
		public String MultipleCounterRole;  // must be used in team counting
	}

	/**
	 * A null LineStatus counts as not closed.
	 */
	public boolean isClosed() {
		return this.LineStatus == Status.clsClosed;
	}
}
