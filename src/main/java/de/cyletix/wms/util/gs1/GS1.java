/*
 * Splits a raw GS1 barcode string into pairs of application identifier and data, and offers typed
 * getters for the values a scan needs. parse walks the string once, matches codes from the AI
 * table and appends each pair in scan order to elements. Every getter then searches that list by
 * code. Fields that are too short or unknown set hadParsingErrors instead of throwing, so callers
 * should check it after parsing.
 */
package de.cyletix.wms.util.gs1;

import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.NF;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GS1 implements Model {
	/**
	 * Group separator character that ends a variable-length field.
	 */
	public final static char FNC1 = 0x1D;
	
	private final static DateFormat yymmdd = new SimpleDateFormat("yyMMdd", Locale.US); // US locale for parsing

	private boolean hadParsingErrors;
	
	/**
	 * rawData must not be null. Example: "01" plus 14 digits, then "10ABC", FNC1 and "21X" gives
	 * 01 with the 14 digits, 10=ABC with the FNC1 consumed, and 21=X running to the end.
	 */
	public static GS1 parse(String rawData) {
		GS1 barcode = new GS1();
		
		loop: while (!rawData.isEmpty()) {
			for (AI ai : AI.all()) {
				if (rawData.startsWith(ai.code)) {
					String tmpData = rawData.substring(ai.code.length());

					// fixed length
					if (ai.minLength == ai.maxLength) {
						int dataLength = tmpData.length();
						// A short remainder is stored whole and flagged, which also empties
						// rawData and ends the loop.
						if (dataLength < ai.minLength) {
							barcode.hadParsingErrors = true;
						}
						else {
							dataLength = ai.minLength;
						}
						
						barcode.putValue(ai.code, tmpData.substring(0, dataLength));
						rawData = tmpData.substring(dataLength);

						// skip an optional FNC1 after a fixed length code
						if (!rawData.isEmpty() && rawData.charAt(0) == FNC1) {
							rawData = rawData.substring(1);
						}
					}
					// variable length
					else {
						// next FNC1 ends code
						int fnc1idx = tmpData.indexOf(FNC1);
						int skip;
						if (fnc1idx == -1) {
							// Without an FNC1 the field runs to the end or is cut at maxLength,
							// whichever comes first, and the rest is parsed as the next code.
							fnc1idx = Math.min(tmpData.length(), ai.maxLength);
							skip = fnc1idx;
						}
						else if (fnc1idx <= ai.maxLength) {
							skip = fnc1idx + 1;
						}
						else {
							// An FNC1 beyond maxLength: take exactly maxLength characters and
							// leave the FNC1 in rawData.
							fnc1idx = skip = ai.maxLength;
						}
						
						// not in ai's range
						if (fnc1idx < ai.minLength) {
							barcode.hadParsingErrors = true;
						}

						barcode.putValue(ai.code, tmpData.substring(0, fnc1idx));
						rawData = tmpData.substring(skip);
					}

					continue loop;
				}
			}

			// No known code matches the remaining text, so it is flagged and the rest is
			// discarded.
			barcode.hadParsingErrors = true;
			break;
		}
		
		return barcode;
	}

	private void putValue(String code, String value) {
		elements.add(new Element(code, value));
	}
	
	private String getValue(String code) {
		Element element = Fn.find(elements, e -> e.ai.equals(code));
		return element != null ? element.data : null;
	}
	
	private List<String> getValues(String code) {
		return Fn.mapAndFilter(elements, e -> e.ai.equals(code) ? e.data : null);
	}
		
	/**
	 * Maps each keyCode value to the run of valueCode values directly after it; any other code
	 * ends the run, and i-- lets the outer loop check that element again. A later duplicate key
	 * replaces the earlier list.
	 */
	private Map<String, List<String>> getMappedValues(String keyCode, String valueCode) {
		Map<String, List<String>> map = new HashMap<>();

		for (int i = 0, n = elements.size(); i < n; i++) {
			Element e = elements.get(i);
			if (e.ai.equals(keyCode)) {
				List<String> subValues = new ArrayList<>();
				map.put(e.data, subValues);

				for (i++; i < n; i++) {
					Element sub = elements.get(i);
					if (sub.ai.equals(valueCode)) {
						subValues.add(sub.data);
					}
					else {
						i--;
						break;
					}
				}
			}
		}
		
		return map;
	}
	
	public String getSscc() {
		return getValue("00");
	}
	
	public String getItemBarcode() {
		String itemBarcode = null;
		// The first code present in this order wins; the SSCC is only a fallback.
		for (String code : Arrays.asList("01", "02", "240", "90", "412", "00")) {
			itemBarcode = getValue(code);
			if (itemBarcode != null) {
				break;
			}
		}
		return itemBarcode;
	}
	
	public String getBatchNumber() {
		return getValue("10");
	}

	public String getSerialNumber() {
		return getValue("21");
	}
	
	/**
	 * @return date parsed from two digit year, two digit month, and two digit day;
	 * if day is equal to "00" day will be set to the last day of month
	 */
	public Date getProductionDate() {
		return parseGS1Date(getValue("11"));
	}

	/**
	 * @return date parsed from two digit year, two digit month, and two digit day;
	 * if day is equal to "00" day will be set to the last day of month
	 */
	public Date getExpiryDate() {
		String expiryCode = getValue("15");
		if (expiryCode == null) {
			expiryCode = getValue("17");
		}
		return parseGS1Date(expiryCode);
	}
	
	private Date parseGS1Date(String gs1DateCode) {
		// Returns null unless the value has exactly six characters; an unparseable value also
		// gives null.
		if (gs1DateCode != null && gs1DateCode.length() == 6) {
			boolean lastDay = false;
			// Day 00 is parsed as day 01, then one month is added and one day subtracted to reach
			// the last day of that month.
			if (gs1DateCode.endsWith("00")) {
				gs1DateCode = gs1DateCode.substring(0, 4) + "01";
				lastDay = true;
			}
			Date date;
			try {
				date = yymmdd.parse(gs1DateCode);
			}
			catch (ParseException e) {
				date = null;
			}
			if (date != null && lastDay) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.MONTH, 1);
				cal.add(Calendar.DATE, -1);
				date = cal.getTime();
			}
			return date;
		}
		return null;
	}

	public double getQuantity() {
		String quantity1Code = getValue("30");
		String quantity2Code = getValue("37");
		String kg1Code = getValue("310");
		String kg2Code = getValue("330");
		
		double result;
		// Counts (30, then 37) take priority over weights (310, then 330); -1 means no quantity
		// code was found.
		if (quantity1Code != null) {
			result = NF.parseDouble(quantity1Code);
		}
		else if (quantity2Code != null) {
			result = NF.parseDouble(quantity2Code);
		}
		else if (kg1Code != null) {
			result = parseKgWithDecimalIndicator(kg1Code);
		}
		else if (kg2Code != null) {
			result = parseKgWithDecimalIndicator(kg2Code);
		}
		else {
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * The first digit gives the number of decimal places for the rest, e.g. "2001250" becomes 1250
	 * / 10^2 = 12.5.
	 */
	private double parseKgWithDecimalIndicator(String kgCode) {
		int decimalPlaces = NF.parseInt(kgCode.substring(0, 1));
		int kg = NF.parseInt(kgCode.substring(1));
		return kg / Math.pow(10.0, decimalPlaces);
	}
	
	public String getLocationCode() {
		String result = getValue("91");

		// Only in the FOOD profile does a value starting with "90" lose its last character.
		if (result != null && Profile.prof == Profile.FOOD && result.startsWith("90")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	public String getSerialFilmMnfNumber() {
		return getValue("99");
	}

	public String getSerialFilmWidth() {
		return getValue("98");
	}

	public String getSerialFilmLength() {
		return getValue("97");
	}
	
	public String getSerialFilmHeight() {
		return getValue("96");
	}
	
	public String getSerialFilmDetails() {
		return getValue("95");
	}

	/**
	 * Reads the same code 99 as getSerialFilmMnfNumber, parsed as an int through NF.
	 */
	public int getCoatingRdrDocId() {
		return NF.parseInt(getValue("99"));
	}
	
	public boolean hadParsingErrors() {
		return hadParsingErrors;
	}

	private static class Element implements Model {
		public final String ai;
		public final String data;

		public Element(String ai, String data) {
			this.ai = ai;
			this.data = data;
		}
	}
	
	/**
	 * Pairs in scan order; duplicate codes are kept.
	 */
	private final List<Element> elements = new ArrayList<>();
}
