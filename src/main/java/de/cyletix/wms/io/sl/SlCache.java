/*
 * Holds data fetched for one Service Layer site in package-visible fields, which clients in this
 * package read and fill directly. Plain maps and lists keep their contents until they are
 * replaced, while some values are kept in VolatileObject and VolatileCache wrappers.
 */
package de.cyletix.wms.io.sl;

import android.util.Pair;

import de.cyletix.wms.io.B1Cache;
import de.cyletix.wms.io.sl.models.base.ItemBpCatalogEntry;
import de.cyletix.wms.io.sl.models.base.SlAdminInfo;
import de.cyletix.wms.io.sl.models.base.SlItem;
import de.cyletix.wms.io.sl.models.base.SlItemPrices;
import de.cyletix.wms.io.sl.models.base.SlItemQuantities;
import de.cyletix.wms.io.sl.models.ppc.SlPpcAttr;
import de.cyletix.wms.io.sl.models.rdr.SlRdrDoc;
import de.cyletix.wms.io.sl.models.wor.SlWorDoc;
import de.cyletix.wms.io.util.VolatileCache;
import de.cyletix.wms.io.util.VolatileObject;
import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.models.ppc.ButtonConfig;
import de.cyletix.wms.models.ppc.ParamConfig;
import de.cyletix.wms.models.ppc.StepConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlCache extends B1Cache {

    public SlAdminInfo slAdminInfo;

    Map<ItemBpCatalogEntry, String> bpCatalog = new HashMap<>();
    /**
     * These lists have no initializer and stay null until something assigns them.
     */
    List<SlPpcAttr> ppcAttrs;
    List<String> ppcDiscardReasons;
    List<String> ppcFaultReasons;
    List<ParamConfig> ppcParams;
    List<ButtonConfig> ppcButtonConfig;
    List<StepConfig> ppcStepConfig;
    public List<RouteStage> ppcRouteStages;

    /*
     * Caches for models based only on this specific SL site.
     */
    VolatileObject<Map<String, SlItemQuantities>> slItemQuantitiesMap = new VolatileObject<>(null);

    final VolatileCache<Integer, SlRdrDoc.WithLines> rdrDocs = new VolatileCache<>();

    // Maps domain IDs to SL objects
    final Map<Integer, List<SlWorDoc>> worDocRelatedDocs = new HashMap<>();

    // Maps itemcode to SlItem.
    Map<String, SlItem> slItemMap = new HashMap<>();

    /**
     * itemCode -> SlItemPrices
     */
    final Map<String, SlItemPrices> slItemPricesMap = new HashMap<>();

    /**
     * Key: store code and item code.
     */
    final Map<Pair<String, String>, String> diaVPParams = new HashMap<>();
}
