/*
 * Lists the main menu's modules, each with its start activity and two getters that give the title
 * and icon resource only when called, so the titles follow Profile.prof as it is at that moment.
 * modulesForLicenses turns a list of licences into the modules the device may show, in the order
 * the constants are declared here. It asks isWarehouseModuleOf whether a module belongs to the
 * current profile. hasPpc and hasPpcOnly do not look at licences: they read whatever module list
 * was last stored in RuntimeStorage, for example the result of modulesForLicenses.
 */
package de.cyletix.wms.models.settings;

import android.app.Activity;

import de.cyletix.wms.R;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.carbon.ign.CarbonIgnBaseDocsActivity;
import de.cyletix.wms.ui.cheese.alloc.CheeseAllocDocsActivity;
import de.cyletix.wms.ui.cheese.cnb.CnbDocActivity;
import de.cyletix.wms.ui.cheese.evts.EvtsEventsActivity;
import de.cyletix.wms.ui.cheese.form.FormDaysActivity;
import de.cyletix.wms.ui.cheese.pack.PackagingDaysActivity;
import de.cyletix.wms.ui.cheese.plan.PlanningDaysActivity;
import de.cyletix.wms.ui.cheese.rcp.RcpMenuActivity;
import de.cyletix.wms.ui.dln.DlnBaseDocsActivity;
import de.cyletix.wms.ui.ige.IgeLinesActivity;
import de.cyletix.wms.ui.ign.IgnLinesActivity;
import de.cyletix.wms.ui.inc.IncDocsActivity;
import de.cyletix.wms.ui.ipe.IpeBaseDocsActivity;
import de.cyletix.wms.ui.ipn.IpnBaseDocsActivity;
import de.cyletix.wms.ui.itm.WarehousesActivity;
import de.cyletix.wms.ui.mtpn.MtpnCalendarActivity;
import de.cyletix.wms.ui.pdn.PdnBaseDocsActivity;
import de.cyletix.wms.ui.pkl.PklOverviewActivity;
import de.cyletix.wms.ui.por.PorSuppliersActivity;
import de.cyletix.wms.ui.ppc.PpcOverviewActivity;
import de.cyletix.wms.ui.print.LabelPrintActivity;
import de.cyletix.wms.ui.prq.PrqLinesActivity;
import de.cyletix.wms.ui.rdn.RdnBaseDocsActivity;
import de.cyletix.wms.ui.rpd.RpdBaseDocsActivity;
import de.cyletix.wms.ui.wtq.WtqLinesActivity;
import de.cyletix.wms.ui.wtr.WtrBaseDocsActivity;
import de.cyletix.wms.util.Predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu's modules: each opens its start activity. Titles that differ per profile are read
 * when the tile is made. Where no icon of its own exists, a module shows the nearest one.
 */
public enum Module {
	/**
	 * The order of these constants is the order of the list that modulesForLicenses returns,
	 * because it walks values().
	 */
	DLN(DlnBaseDocsActivity.class, () -> R.string.module_dln, () -> R.drawable.module_dln),
	PKL(PklOverviewActivity.class, () -> R.string.module_pkl, () -> R.drawable.module_pkl),
	/**
	 * The title is chosen on each call, so a profile set after the enum was loaded still counts:
	 * CHEESE gives module_pdn_cheese, and every other profile gives module_pdn.
	 */
	PDN(PdnBaseDocsActivity.class,
		() -> Profile.prof == Profile.CHEESE ? R.string.module_pdn_cheese : R.string.module_pdn,
		() -> R.drawable.module_pdn),
	POR(PorSuppliersActivity.class, () -> R.string.module_por, () -> R.drawable.module_pdn),
	PRQ(PrqLinesActivity.class, () -> R.string.module_prq, () -> R.drawable.module_pdn),
	RPD(RpdBaseDocsActivity.class, () -> R.string.module_rpd, () -> R.drawable.module_rpd),
	RDN(RdnBaseDocsActivity.class, () -> R.string.module_rdn, () -> R.drawable.module_rdn),
	WTR(WtrBaseDocsActivity.class, () -> R.string.module_wtr, () -> R.drawable.module_wtr),
	WTQ(WtqLinesActivity.class, () -> R.string.module_wtq, () -> R.drawable.module_wtr),
	/**
	 * CHEESE is tested before CARBON, and any other profile falls through to module_ige. IGN below
	 * follows the same pattern.
	 */
	IGE(IgeLinesActivity.class,
		() -> Profile.prof == Profile.CHEESE ? R.string.module_ige_cheese :
			Profile.prof == Profile.CARBON ? R.string.module_ige_carbon : R.string.module_ige,
		() -> R.drawable.module_ige),
	IGN(IgnLinesActivity.class,
		() -> Profile.prof == Profile.CHEESE ? R.string.module_ign_cheese :
			Profile.prof == Profile.CARBON ? R.string.module_ign_carbon : R.string.module_ign,
		() -> R.drawable.module_ign),
	/**
	 * Kept out of every profile but CARBON by the first test in isWarehouseModuleOf, whatever the
	 * profiles' specialModules hold.
	 */
	CARBON_IGN(CarbonIgnBaseDocsActivity.class, () -> R.string.module_carbon_ign, () -> R.drawable.module_ign),
	IPE(IpeBaseDocsActivity.class,
		() -> Profile.prof == Profile.COATING ? R.string.module_ipe_coating : R.string.module_ipe,
		() -> R.drawable.module_ipe),
	IPN(IpnBaseDocsActivity.class,
		() -> Profile.prof == Profile.COATING ? R.string.module_ipn_coating : R.string.module_ipn,
		() -> R.drawable.module_ipn),
	INC(IncDocsActivity.class, () -> R.string.module_inc, () -> R.drawable.module_inc),
	ITM(WarehousesActivity.class, () -> R.string.module_itm, () -> R.drawable.module_itm),
	PRINT(LabelPrintActivity.class, () -> R.string.module_print, () -> R.drawable.module_print),
	/**
	 * PPC is decided by the ppc flag alone in modulesForLicenses and is never checked with
	 * isWarehouseModuleOf.
	 */
	PPC(PpcOverviewActivity.class, () -> R.string.module_ppc, () -> R.drawable.module_ipn),
	CHEESE_RCP(RcpMenuActivity.class, () -> R.string.module_cheese_rcp, () -> R.drawable.module_cheese_rcp),
	CHEESE_CNB(CnbDocActivity.class, () -> R.string.module_cheese_cnb, () -> R.drawable.module_cheese_cnb),
	CHEESE_MTPN(MtpnCalendarActivity.class, () -> R.string.module_cheese_mtpn, () -> R.drawable.module_mtpn),
	CHEESE_EVTS(EvtsEventsActivity.class, () -> R.string.module_cheese_evts, () -> R.drawable.module_evts),
	CHEESE_PLAN(PlanningDaysActivity.class, () -> R.string.module_cheese_plan, () -> R.drawable.module_mtpn),
	CHEESE_FORM(FormDaysActivity.class, () -> R.string.module_cheese_form, () -> R.drawable.module_cheese_rcp),
	CHEESE_PACK(PackagingDaysActivity.class, () -> R.string.module_cheese_pack, () -> R.drawable.module_dln),
	CHEESE_ALLOC(CheeseAllocDocsActivity.class, () -> R.string.module_cheese_alloc, () -> R.drawable.module_pkl);

	/**
	 * Gives a resource id.
	 */
	public interface ResourceGetter {
		int get();
	}

	public final Class<? extends Activity> activityClass;
	public final ResourceGetter titleGetter;
	public final ResourceGetter iconGetter;
	/**
	 * Whether the tile shows its badge. No module has notifications to show there.
	 */
	public final Predicate notificationPredicate;

	Module(Class<? extends Activity> activityClass, ResourceGetter titleGetter, ResourceGetter iconGetter) {
		this.activityClass = activityClass;
		this.titleGetter = titleGetter;
		this.iconGetter = iconGetter;
		this.notificationPredicate = () -> false;
	}

	public static boolean hasPpc() {
		// Gives true once the stored list holds PPC anywhere, whether or not warehouse modules are
		// there too.
		return RuntimeStorage.get().getModules().contains(PPC);
	}

	public static boolean hasPpcOnly() {
		List<Module> modules = RuntimeStorage.get().getModules();
		// Only a list of exactly one element, PPC, passes. An empty list gives false, and so does
		// PPC stored together with any warehouse module.
		return modules.size() == 1 && modules.get(0) == PPC;
	}

	/**
	 * A WMS licence grants the warehouse modules of the current profile, a PPC licence grants
	 * PPC, WMS_AND_PPC both. Licences without a type grant nothing. The list can be changed.
	 */
	public static List<Module> modulesForLicenses(List<License> licenses) {
		// Both flags start false, so an empty licence list, or one whose licences all lack a type,
		// gives an empty module list.
		boolean wms = false;
		boolean ppc = false;
		for (License license : licenses) {
			// Because of the |=, a flag stays set once any licence sets it, so duplicate licences
			// change nothing. For example, [WMS, PPC] sets both flags, just as one WMS_AND_PPC
			// does. A null type matches neither comparison.
			wms |= license.type == LicenseType.WMS || license.type == LicenseType.WMS_AND_PPC;
			ppc |= license.type == LicenseType.PPC || license.type == LicenseType.WMS_AND_PPC;
		}

		List<Module> modules = new ArrayList<>();
		for (Module module : values()) {
			// This parses as module == PPC ? ppc : (wms && …). With only a PPC licence, wms is
			// false, the && stops early, and PPC is the one module added.
			if (module == PPC ? ppc : wms && module.isWarehouseModuleOf(Profile.prof))
				modules.add(module);
		}
		return modules;
	}

	/**
	 * A profile's special modules (e.g. the cheese modules of CHEESE) belong to that profile
	 * alone, and so does the carbon goods receipt to CARBON; all other modules but PPC belong to
	 * every profile.
	 */
	private boolean isWarehouseModuleOf(Profile profile) {
		// The carbon goods receipt is tied to CARBON before any special list is consulted.
		if (this == CARBON_IGN)
			return profile == Profile.CARBON;
		// A module named in this profile's own special list belongs to it.
		if (profile.specialModules.contains(this))
			return true;
		// A module named in any other profile's special list is excluded here. A module named in
		// no special list reaches the final true and so belongs to every profile.
		for (Profile p : Profile.values()) {
			if (p.specialModules.contains(this))
				return false;
		}
		return true;
	}

}
