/*
 * Holds one serial number on a document line, built from a Serial with its internal, system and
 * manufacturer numbers, lot, notes and a fixed quantity, plus three film dimension fields.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.io.sl.util.ForProfile;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.Model;

public class SlLineSerial implements Model {
    public Integer BaseLineNumber;
    public String InternalSerialNumber;
    public Integer SystemSerialNumber;
    public String ManufacturerSerialNumber;
    public Double Quantity;
    public String BatchID;
    public String Notes;

    @ForProfile("film")
    public String U_tr_Breite;
    @ForProfile("film")
    public String U_tr_Laenge;
    @ForProfile("film")
    public String U_tr_Hoehe;

    public SlLineSerial() {
    }

    public SlLineSerial(Serial serial) {
        InternalSerialNumber = serial.serialNumber;
        // A systemNumber of -1 leaves SystemSerialNumber null, so no system number is set for that
        // serial.
        if (serial.systemNumber != -1) {
            SystemSerialNumber = serial.systemNumber;
        }
        ManufacturerSerialNumber = serial.manufacturerNumber;

        BatchID = serial.lotNumber;
        Notes = serial.details;
        // Each serial line stands for a single unit, so Quantity is always 1.0 here.
        Quantity = 1.0;

        // todo: move these props to "addProperties"
        if (Profile.prof == Profile.FILM) {
            // The three film dimension fields are filled only when the global profile is FILM;
            // under any other profile they stay null.
            U_tr_Breite = serial.filmWidth;
            U_tr_Laenge = serial.filmLength;
            U_tr_Hoehe = serial.filmHeight;
        }
    }
}
