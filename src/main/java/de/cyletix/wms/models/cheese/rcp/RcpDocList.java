/*
 * A list of RcpDoc entries given its own Model type, with no behavior added.
 */
package de.cyletix.wms.models.cheese.rcp;

import de.cyletix.wms.util.Model;

import java.util.ArrayList;

public class RcpDocList extends ArrayList<RcpDoc> implements Model {}
