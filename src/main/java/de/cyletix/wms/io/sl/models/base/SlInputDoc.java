package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.util.Model;

import java.util.Date;
import java.util.List;

/// Document header exchanged with SAP Service Layer.
public class SlInputDoc implements Model
{
    /// Absolute Entry of this document
    public int DocEntry; // Schlüssel

    /// Cardcode of the business partner (supplier)
    public String CardCode; // Kunden nummer

    /// Display name of the business partner (supplier)
    public String CardName; // KundenName

    /// Document number, in case of a manual numbering
    public String DocNum;

    public String NumAtCard; // smallCobi
    public String Reference2; // bigCobi

    /// Date the document was posted.
    public Date DocDate;

    /// Date on which the invoice/payment is due.
    public Date DocDueDate;

    /// Remarks entered for the document
    public String Comments;

    /// Ship to address specified in the document.
    public String ShipToCode;

    /**
     * Primitive int, so it reads 0 when the document does not set it.
     */
    public int TransportationCode;

    /// Additional Expense
    public List<SlDocAdditionalExpense> DocumentAdditionalExpenses;

    /**
     * Marked for the WP01 profile and boxed, so it stays null when unset.
     */
    @ForProfile("WP01")
    public Integer U_WPREIHE;
}
