/*
 * Describes a named event spanning a from date and a to date, with the end adjusted in the
 * constructor.
 */
package de.cyletix.wms.models.cheese.evts;

import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

import java.util.Date;

public class Event implements Model {
    public final String name;
    public final Date from;
    public final Date to;

    public Event(String name, Date from, Date to) {
        this.name = name;
        this.from = from;
        // to is passed through Util.endOfDay and rebuilt as a new Date, so the stored end differs
        // from the argument.
        this.to = new Date(Util.endOfDay(to));
    }
}
