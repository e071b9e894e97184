/*
 * Data holder pairing a short code with a supplier lot and expiry date.
 */
package de.cyletix.wms.models.por;

import de.cyletix.wms.util.Model;

import java.util.Date;

public class AcreShortCode implements Model {
    public String shortCode;
    public String supplierLot;
    public Date expiryDate;
}
