/*
 * Lists the company profiles the app can run under and attaches per-profile settings: whether PPC
 * is enabled, which testing licenses apply and which special modules exist. The static block
 * overrides field defaults once all constants exist. The active profile lives in the static prof,
 * assigned by set from a company, while parse maps text to a constant; both fall back to DEFAULT.
 */
package de.cyletix.wms.models.settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// Individual, company-specific configurations
public enum Profile {
	DEFAULT,
	PPC,
	CHEESE,
	COATING,
	GSVT,
	DIAMOND,
	CARBON,
	FOOD,
	FILM,
	EURO,
	ACRE,
	FOX,
	WOOD,
	BOXEN,
	SRV,
	IZW,
	MATW,
	BIOSEC,
	CERA,
	ICE,
	HSB,
	NUTRI,
	BIOLAB,
	WOOL,
	HEUSS,
	DOPA,
	WP01,
	CE01,
	KLEIN,
	HEC,
	MMT,
	POOL,
	KETTNER,
	ALFA;

	public List<Module> specialModules = Collections.emptyList();
	/**
	 * Each constant starts with one WMS testing license; the static block replaces this for some
	 * profiles.
	 */
	public List<License> testingLicenses = testingLicenses(LicenseType.WMS);
	public boolean hasPpc;

	/**
	 * Global mutable state read elsewhere; stays DEFAULT until set is called.
	 */
	public static Profile prof = DEFAULT;

	private static List<License> testingLicenses(LicenseType type) {
		return Collections.singletonList(new License(type, null));
	}

	static {
		{
			PPC.hasPpc = true;
			DIAMOND.hasPpc = true;
			BOXEN.hasPpc = true;
			IZW.hasPpc = true;
			HSB.hasPpc = true;
			DOPA.hasPpc = true;
			HEUSS.hasPpc = true;
			MMT.hasPpc = true;
		}
		{
			PPC.testingLicenses = testingLicenses(LicenseType.PPC);
			DIAMOND.testingLicenses = testingLicenses(LicenseType.PPC);
			BOXEN.testingLicenses = testingLicenses(LicenseType.WMS_AND_PPC);
			IZW.testingLicenses = testingLicenses(LicenseType.PPC);
			HSB.testingLicenses = testingLicenses(LicenseType.WMS_AND_PPC);
			DOPA.testingLicenses = testingLicenses(LicenseType.WMS_AND_PPC);
			HEUSS.testingLicenses = testingLicenses(LicenseType.WMS_AND_PPC);
		}

		// Only CHEESE gets special modules; every other profile keeps the empty list.
		CHEESE.specialModules = Arrays.asList(
			Module.CHEESE_RCP,
			Module.CHEESE_CNB,
			Module.CHEESE_MTPN,
			Module.CHEESE_EVTS,
			Module.CHEESE_PLAN,
			Module.CHEESE_FORM,
			Module.CHEESE_PACK,
			Module.CHEESE_ALLOC
		);
	}

	public static Profile parse(String value) {
		if (value == null)
			return DEFAULT;

		try {
			// Trims and upper-cases with Locale.ROOT so that locale-specific case rules cannot
			// change the name, e.g. " cheese " becomes CHEESE; unknown names fall back to DEFAULT.
			return Profile.valueOf(value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return DEFAULT;
		}
	}

	public static void set(Company company) {
		// A null company or a company without a profile resets the active profile to DEFAULT.
		prof = company != null && company.profile != null ? company.profile : DEFAULT;
	}

}
