package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.models.ppc.PpcItemType;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.Model;

import java.util.Date;

/// Object to receive ItemMaster Information from SAP ServiceLayer.
public class SlItem implements Model
{
    /// Item code
    public String ItemCode; // ItemCode

    /// Item name
    public String ItemName; // ItemName

    /// Item group ID to which the inventory item belongs
    public int ItemsGroupCode; // ItmsGrpCode

    /// Item 'Code Bars' - Barcode/EAN value
    public String BarCode; // CodeBars

    /// Unit for sale
    public String SalesUnit; // SalUnitMsr

    /**
     * Primitive, so it reads 0 when the item has no default sales unit entry.
     */
    public int DefaultSalesUoMEntry;

    /// Amount of sales units contained in one pack unit (optional)
    public double SalesQtyPerPackUnit; // NumInSale

    /// Unit for purchase (optional)
    public String PurchaseUnit; // BuyUnitMsr

    /**
     * Primitive, so it reads 0 when the item has no default purchasing unit entry.
     */
    public int DefaultPurchasingUoMEntry;

    /// Amount of purchase units contained in one pack unit (optional)
    public double PurchaseQtyPerPackUnit; // NumInBuy

    /// Alternative item description that can print instead of the standard item description on an outgoing document
    public String ForeignName;

    /// Main supplier CardCode for purchasing
    public String Mainsupplier; // CardCode

    public String SupplierCatalogNo;

    /// If tYES - Stock transaction are allowed for this item.
    public SlBoolean InventoryItem; // InvntItem

    /// Serial and batch management method
    public String SRIAndBatchManageMethod; // MngMethod (BatchManageMetod)

    /// If tYES - Inventory transaction in this item must have a reference to the serial number
    public SlBoolean ManageSerialNumbers; // ManSerNum

    /// If tYES - Stock transaction for this item must have a reference to the batch number
    public SlBoolean ManageBatchNumbers; // ManBtchNum

    /// Default warehouse for an inventory item. If specified, the code is taken as the default warehouse in which inventory postings with the current item will be directed.
    public String DefaultWarehouse; // DftWH

    /// Unit of measure group code
    public int UoMGroupEntry; // UgpEntry

    /// Item properties
    public SlBoolean Properties1;
    /**
     * Properties2 to Properties4 use the same tYES/tNO form as Properties1.
     */
    public SlBoolean Properties2;
    public SlBoolean Properties3;
    public SlBoolean Properties4;


    /// Picture of the item
    public String Picture;

    /// Inventory unit
    public String InventoryUOM; // InvntryUoM

    /**
     * Primitive, so it reads 0 when no inventory unit entry is given.
     */
    public int InventoryUoMEntry;

    public String User_Text; // UserText

    public String TreeType;

    public String SWW;

    public SlBoolean PurchaseItem;

    /// The height of the item in the unit of measure
    public Double PurchaseUnitHeight;

    /// Purchase Unit Height in units of measure (UOM) = entry of units measurement
    public Integer PurchaseHeightUnit;

    public SlBoolean SalesItem;

    /**
     * Sales dimensions mirror the purchase ones, with each value paired with the unit entry beside
     * it; all are boxed and may be null.
     */
    public Double SalesUnitHeight;

    public Integer SalesHeightUnit;

    /// Purchase unit length
    public Double PurchaseUnitLength;

    /// The unit of measurement for the length of the item
    public Integer PurchaseLengthUnit;

    public Double SalesUnitLength;

    public Integer SalesLengthUnit;

    /// Purchase unit width
    public Double PurchaseUnitWidth;

    /// Purchase pick up width unit of measure Entry
    public Integer PurchaseWidthUnit;

    public Double SalesUnitWidth;

    public Integer SalesWidthUnit;

    /// Purchase Pick Weight
    public Double PurchaseUnitWeight;

    /// Purchase pick up weight unit of measure Entry field
    public Integer PurchaseWeightUnit;

    public Double SalesUnitWeight;

    public Integer SalesWeightUnit;

    public String IssuePrimarilyBy;

    /**
     * The validity and freeze fields are read by isActive only under the kettner profile.
     */
    @ForProfile("kettner")
    public String Frozen; // FrozenFor
    @ForProfile("kettner")
    public String Valid; // ValidFor
    @ForProfile("kettner")
    public Date FrozenTo; // FrozenTo
    @ForProfile("kettner")
    public Date FrozenFrom;
    @ForProfile("kettner")
    public Date ValidFrom; // ValidFrom
    @ForProfile("kettner")
    public Date ValidTo;
    /**
     * Primitives below read 0 when absent.
     */
    public int LeadTime;
    public double SalesItemsPerUnit;
    public double PurchaseItemsPerUnit;

        /**
     * Checks whether item is currently active or frozen
     */
    public boolean isActive(long now)
    {
        // Validity and freezing are only evaluated for this profile
        if (Profile.prof != Profile.KETTNER)
        {
            // Other profiles never read Valid or Frozen, so those may be null there.
            return true;
        }

        // now is compared with Date.getTime(), so it must be epoch milliseconds. Valid and Frozen
        // are compared as raw strings and must be non-null here. Validity is checked first, so an
        // item outside its validity window is inactive whatever its freeze state.
        if (this.Valid.equals("tYES"))
        {
            // ValidFrom is inclusive: the item becomes valid at exactly that instant.
            if (this.ValidFrom != null && this.ValidFrom.getTime() > now)
            {
                return false;
            }

            // Adding 86400000 ms (one day) keeps the whole ValidTo day valid. With ValidTo at
            // 00:00 on the 10th, the item is still active at 00:00 on the 11th and inactive only
            // after it.
            if (this.ValidTo != null && this.ValidTo.getTime() + 86400000L < now)
            {
                return false;
            }
        }

        // Reached when Valid is not tYES as well as when the validity window passed.
        if (this.Frozen.equals("tYES"))
        {
            // When Freezing, the database still seems to allow values for the
            // FrozenTo- and FrozenFrom date, altough they should not even be
            // visible. If no FrozenFrom is set, be frozen since creation. If no
            // FrozenTo is set, freeze endlessly.
            if (this.FrozenFrom != null && this.FrozenFrom.getTime() >= now)
            {
                // Not yet freezing
                return true;
            }
            // Same one-day extension as ValidTo, but with <=. With FrozenTo at 00:00 on the 10th,
            // the item is active again at exactly 00:00 on the 11th.
            if (this.FrozenTo != null && this.FrozenTo.getTime() + 86400000L <= now)
            {
                // Done freezing
                return true;
            }
            // Frozen, and no bound releases it at this time.
            return false;
        }

        // Neither validity nor freezing ruled the item out.
        return true;
    }

    // Profile-specific user fields

    @ForProfile("diamond")
    public String U_AbrichtArt;

    @ForProfile("diamond")
    public String U_AbrichKat;

    @ForProfile("diamond")
    public String U_AbrichEinsatz;

    @ForProfile("diamond")
    public String U_internBem;

    @ForProfile("diamond")
    public String U_WLaenge;

    @ForProfile("diamond")
    public String U_WDia;

    @ForProfile("diamond")
    public String U_WArt;

    @ForProfile("diamond")
    public String U_WKZ;

    @ForProfile("diamond")
    public String U_WNeuWiederb;

    @ForProfile("diamond")
    public String U_Zeichnungsnr;

    @ForProfile("diamond")
    public String U_DiaArt;

    @ForProfile("diamond")
    public String U_DiaMaschenw;

    @ForProfile("diamond")
    public String U_SegAbmessungB;

    @ForProfile("diamond")
    public String U_SegAbmessungH;

    @ForProfile("diamond")
    public String U_SegAbmessungL;

    @ForProfile("diamond")
    public String U_SegAnwendungM;

    @ForProfile("diamond")
    public String U_SegAnwendungN;

    @ForProfile("diamond")
    public String U_SegAnwendungS;

    @ForProfile("diamond")
    public String U_SegDia;

    @ForProfile("diamond")
    public String U_SegHaerte;

    @ForProfile("diamond")
    public String U_MiSegTeil;

    @ForProfile("diamond")
    public String U_SegForm;

    @ForProfile("diamond")
    public String U_SegDichte;

    @ForProfile("diamond")
    public String U_SegProfil;

    @ForProfile("diamond")
    public String U_SegVPGewicht;

    @ForProfile("diamond")
    public String U_SegVerschleissbereich;

    @ForProfile("diamond")
    public String U_FSHoehe;

    @ForProfile("diamond")
    public String U_FSArt;

    @ForProfile("diamond")
    public String U_FSAnzahlSek;

    @ForProfile("diamond")
    public String U_FSSegmente;

    @ForProfile("diamond")
    public String U_TSSegmente;

    @ForProfile("diamond")
    public String U_Qualitaet;

    @ForProfile("diamond")
    public String U_KaltpressWKat;

    @ForProfile("diamond")
    public String U_TSVerbindung;

    @ForProfile("diamond")
    public String U_TSSegmentstaerke;

    @ForProfile("diamond")
    public String U_PerlenL;

    @ForProfile("diamond")
    public String U_PerlenStufenL;

    @ForProfile("diamond")
    public String U_PerlenD;

    @ForProfile("diamond")
    public String U_PerlenStufe;

    @ForProfile("diamond")
    public String U_GraphKat;

    @ForProfile("diamond")
    public String U_GraphZeichnungsnr;

    @ForProfile("diamond")
    public String U_Layer;

    @ForProfile("diamond")
    public String U_SeilDichte;

    @ForProfile("diamond")
    public String U_SeilUmmantelung;

    @ForProfile("diamond")
    public String U_SeilFedern;

    @ForProfile("diamond")
    public String U_SeilTeilung;

    @ForProfile("diamond")
    public String U_SeilTraeger;

    @ForProfile("diamond")
    public String U_SeilAnwendung;

    @ForProfile("diamond")
    public String U_SeilEinsatz;

    @ForProfile("diamond")
    public String U_SeilMikrostruktur;

    @ForProfile("diamond")
    public String U_SeilHaerte;

    @ForProfile("diamond")
    public String U_SeilKSArt;

    @ForProfile("diamond")
    public String U_SeilVerschluss;

    @ForProfile("diamond")
    public String U_SeilVerschleiss;

    @ForProfile("diamond")
    public String U_SeilName;

    @ForProfile("diamond")
    public String U_KSpannung;

    @ForProfile("diamond")
    public String U_KZaehne;

    @ForProfile("diamond")
    public String U_KVerzahnung;

    @ForProfile("diamond")
    public String U_KArt;

    @ForProfile("diamond")
    public String U_KVerwendung;

    @ForProfile("diamond")
    public String U_KSchlitzbr;

    @ForProfile("diamond")
    public String U_KSchlitztiefe;

    @ForProfile("diamond")
    public String U_KTeilkreisD;

    @ForProfile("diamond")
    public String U_KFlansch;

    @ForProfile("diamond")
    public String U_KProjekt;

    @ForProfile("diamond")
    public String U_KKernstaerke;

    @ForProfile("diamond")
    public String U_KPWMaschine;

    @ForProfile("diamond")
    public String U_KNebenloecher;

    @ForProfile("diamond")
    public String U_KNebenloecherD;

    @ForProfile("diamond")
    public String U_KPWDInnen;

    @ForProfile("diamond")
    public String U_KPWDAussen;

    @ForProfile("diamond")
    public String U_KToleranz;

    @ForProfile("diamond")
    public String U_KPWZeichnungsnr;

    @ForProfile("diamond")
    public String U_KOwner;

    @ForProfile("diamond")
    public String U_SilberlotKat;

    @ForProfile("diamond")
    public String U_Hoehe;

    @ForProfile("diamond")
    public String U_SintV;

    @ForProfile("diamond")
    public String U_BohrerAufnahme;

    @ForProfile("diamond")
    public String U_BohrerDurchA;

    @ForProfile("diamond")
    public String U_BohrerDurchI;

    @ForProfile("diamond")
    public String U_BohrerKrone;

    @ForProfile("diamond")
    public String U_BohrerNutzl;

    @ForProfile("diamond")
    public String U_BohrerSegAnzahl;

    @ForProfile("diamond")
    public String U_BohrerWS;

    /// Manufacturing details
    @ForProfile("boxen")
    public String U_CMP_Fertigungshinweis;

    /// Production text
    @ForProfile("hsb")
    public String U_PPC_productionText;

    @ForProfile("gsvt")
    public String U_Typ;

    @ForProfile("ppc")
    public PpcItemType U_PPC_ItemType;

}
