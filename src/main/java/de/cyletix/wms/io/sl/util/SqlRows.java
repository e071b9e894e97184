/*
 * A list of SqlRow results, one per row, with no added behaviour.
 */
package de.cyletix.wms.io.sl.util;

import java.util.ArrayList;

public class SqlRows extends ArrayList<SqlRow> {
}
