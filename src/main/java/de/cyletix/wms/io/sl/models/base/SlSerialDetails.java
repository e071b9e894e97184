/*
 * Holds a serial number's details for an item: lot, manufacturer number and system number, plus
 * three film-profile dimension fields that match those of SlLineSerial.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.util.Model;

public class SlSerialDetails implements Model {
    public int DocEntry;
    public String ItemCode;
    public String Details;
    public String SerialNumber;
    public String LotNumber;
    public String MfrSerialNo;
    public int SystemNumber;

    @ForProfile("film")
    public String U_tr_Breite;
    @ForProfile("film")
    public String U_tr_Laenge;
    @ForProfile("film")
    public String U_tr_Hoehe;
}
